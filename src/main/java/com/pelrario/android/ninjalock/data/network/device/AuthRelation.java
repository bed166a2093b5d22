package com.pelrario.android.ninjalock.data.network.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ユーザーグループと端末操作の認証条件
 */
public final class AuthRelation implements Cloneable {

    /**
     * Enum representing the limit type of authorization.
     */
    public enum LimitType {

        /**
         * 無制限
         * no limit
         */
        NO_LIMIT(0),

        /**
         * 有効期限あり
         * limit period
         */
        LIMIT_PERIOD(1),

        /**
         * 制限付き有効制限（曜日指定）
         * limit per weekday
         */
        LIMIT_PER_WEEKDAY(2);

        /**
         * Integer value of this type.
         */
        private final int code;

        LimitType(int code) {

            this.code = code;
        }

    }

    //region public fields

    /**
     * ユーザーグループ識別子
     */
    public int userGroupId;

    /**
     * NinjaLockグループ識別子
     */
    public int ninjalockGroupId;

    /**
     * ユーザーグループ表示名
     */
    public String userGroupName;

    /**
     * NinjaLockグループ表示名
     */
    public String ninjalockGroupName;

    /**
     * NinjaLockグループのオーナー
     */
    public boolean ninjalockGroupOwner;

    /**
     * 端末操作をする
     */
    public boolean operationEnabled;

    /**
     * 端末設定をする
     */
    public boolean settingEnabled;

    /**
     * NinjaLockを初期化する
     */
    public boolean initializeEnabled;

    /**
     * 端末への認証設定をする
     */
    public boolean authRelationMaster;

    /**
     * 端末認証クライアントへの参照をする
     */
    public boolean authRelationObserver;

    /**
     * ログレベル
     */
    public int logLevel;

    /**
     * Indicates whether date limit is enabled.
     * If this property is true, the authorization is allowed within date limit.
     */
    public boolean limitPeriod;

    /**
     * 利用開始年月日
     */
    public Date limitDateFrom;

    /**
     * 利用終了年月日
     */
    public Date limitDateTo;

    /**
     * 利用可能状態
     */
    public boolean available;

    /**
     * 任意のコマンドを送る
     */
    public boolean rawCommandEnabled;

    /**
     * Indicates whether week day limit is enabled.
     */
    public boolean additionalAuthPeriodEnabled;

    public List<AuthPeriod> additionalAuthPeriods;

    //endregion public fields

    //region Overrides

    @NonNull
    @Override
    public Object clone() {

        // Delegates to copy(), so clone() returns a deep copy and gets the same null result when
        // cloning fails.
        return copy();
    }

    /**
     * インスタンスの複製
     * copy of the instance
     *
     * @return 複製
     */
    @NonNull
    public AuthRelation copy() {

        // Stays null if super.clone() or a nested copy throws, so the @NonNull return can still
        // hand back null after Guard.reset().
        AuthRelation cloned = null;
        try {
            cloned = (AuthRelation) super.clone();

            // Date is mutable, so the copy gets its own instances; otherwise editing a limit date
            // on the copy would change the original.
            if (limitDateFrom != null) cloned.limitDateFrom = (Date) limitDateFrom.clone();
            if (limitDateTo != null) cloned.limitDateTo = (Date) limitDateTo.clone();

            // additional auth periods
            if (additionalAuthPeriods != null) {
                // The list is rebuilt with copied elements so that edits to the copy's periods
                // leave this instance unchanged. A null list stays null in the copy.
                cloned.additionalAuthPeriods = new ArrayList<>();
                for (AuthPeriod period : additionalAuthPeriods) {
                    cloned.additionalAuthPeriods.add(period.copy());
                }
            }
        } catch (Exception ignored) {
            Guard.reset();
        }

        return cloned;
    }

    /**
     * 同値比較
     * Compare with other object
     *
     * @param other 比較対象
     * @return 結果
     */
    @Override
    public boolean equals(@Nullable Object other) {

        boolean match = false;
        if (other != null && other instanceof AuthRelation) {
            AuthRelation correctOther = (AuthRelation) other;

            // The nested checks cover every scalar and date field. additionalAuthPeriods is left
            // out here and compared separately below, without regard to order.
            if (AppUtils.areEqual(userGroupId, correctOther.userGroupId))
                if (AppUtils.areEqual(ninjalockGroupId, correctOther.ninjalockGroupId))
                    if (AppUtils.areEqual(userGroupName, correctOther.userGroupName))
                        if (AppUtils.areEqual(ninjalockGroupName, correctOther.ninjalockGroupName))
                            if (AppUtils.areEqual(ninjalockGroupOwner, correctOther.ninjalockGroupOwner))
                                if (AppUtils.areEqual(operationEnabled, correctOther.operationEnabled))
                                    if (AppUtils.areEqual(settingEnabled, correctOther.settingEnabled))
                                        if (AppUtils.areEqual(initializeEnabled, correctOther.initializeEnabled))
                                            if (AppUtils.areEqual(authRelationMaster, correctOther.authRelationMaster))
                                                if (AppUtils.areEqual(authRelationObserver, correctOther.authRelationObserver))
                                                    if (AppUtils.areEqual(logLevel, correctOther.logLevel))
                                                        if (AppUtils.areEqual(limitPeriod, correctOther.limitPeriod))
                                                            if (AppUtils.areEqual(limitDateFrom, correctOther.limitDateFrom))
                                                                if (AppUtils.areEqual(limitDateTo, correctOther.limitDateTo))
                                                                    if (AppUtils.areEqual(available, correctOther.available))
                                                                        if (AppUtils.areEqual(rawCommandEnabled, correctOther.rawCommandEnabled))
                                                                            if (AppUtils.areEqual(additionalAuthPeriodEnabled, correctOther.additionalAuthPeriodEnabled))
                                                                                match = true;

            // Special handling for AllEnabled property which is derived
            if (match)
                if (isAllEnabled() != correctOther.isAllEnabled())
                    match = false;

            // All of AuthPeriod object must be equal depending on no order.
            if (match)
                if (additionalAuthPeriods != null) {
                    // A non-null list here compared with a null list in the other object does
                    // not match.
                    if (correctOther.additionalAuthPeriods != null
                            && Integer.valueOf(additionalAuthPeriods.size()).equals(correctOther.additionalAuthPeriods.size())) {
                        for (AuthPeriod period : additionalAuthPeriods) {
                            boolean periodMatched = false;
                            for (AuthPeriod otherPeriod : correctOther.additionalAuthPeriods) {
                                // Each period only needs some equal element in the other list, and
                                // matches are not used up. With equal sizes, [A, A] against [A, B]
                                // still counts as equal.
                                if (AppUtils.areEqual(period, otherPeriod)) {
                                    periodMatched = true;
                                }
                            }
                            if (!periodMatched) {
                                match = false;
                                break;
                            }
                        }
                    } else {
                        match = false;
                    }
                } else {
                    // Null and an empty list are treated as different, so a parsed relation
                    // (always given a list) never equals a bare new AuthRelation().
                    if (correctOther.additionalAuthPeriods != null) {
                        match = false;
                    }
                }
        }

        return match;
    }

    //endregion Overrides

    //region Public static data converter

    /**
     * NinjaLock の AuthRelation の Json からインスタンスを作成します。
     * Convert json to instance.
     *
     * @param json JsonObject json が入っているはずの JSONObject
     * @return インスタンス
     */
    @NonNull
    public static AuthRelation fromJson(@NonNull JSONObject json) {

        // Fields that could not be read keep their Java defaults: 0, false or null.
        AuthRelation authRelation = new AuthRelation();

        try {
            // Accepts either a bare relation object or one wrapped under "NinjaLockAuthRelation".
            if (json.optJSONObject("NinjaLockAuthRelation") != null) {
                json = json.getJSONObject("NinjaLockAuthRelation");
            }

            JSONObject userGroupJson = json.optJSONObject("UserGroup");
            if (userGroupJson != null) {
                String name = userGroupJson.optString("displayName", null);

                if (userGroupJson.has("isRegistered")) {
                    // For unregistered users the server's marker text is removed and the localized
                    // label is put in front. For example, "未登録ユーザ Taro" becomes "<label>  Taro".
                    if (!JsonHelper.readBoolean(userGroupJson, "isRegistered")) {
                        // name is null when displayName is missing. The resulting
                        // NullPointerException is caught below, and every field after this point
                        // then keeps its default.
                        name = name.replace("未登録ユーザ", "");
                        name = NinjaLockApp.getInstance().getString(R.string.id_lang_unregistered_user) + " " + name;
                    }
                }

                authRelation.userGroupName = name;
            }

            JSONObject ngJson = json.optJSONObject("NinjaLockGroup");
            if (ngJson != null) {
                authRelation.ninjalockGroupName = ngJson.optString("displayName");
            }

            // Public properties
            authRelation.userGroupId = JsonHelper.readInt(json, "userGroupID");
            // The order of the reads matters: the first one that throws stops all later
            // assignments, leaving a partly filled instance.
            authRelation.ninjalockGroupId = JsonHelper.readInt(json, "ninjalockGroupID");
            authRelation.ninjalockGroupOwner = JsonHelper.readBoolean(json, "ninjalockGroupOwner");
            authRelation.operationEnabled = JsonHelper.readBoolean(json, "ninjalockOperationEnable");
            authRelation.settingEnabled = JsonHelper.readBoolean(json, "ninjalockSettingEnable");
            authRelation.initializeEnabled = JsonHelper.readBoolean(json, "initializeEnable");
            authRelation.authRelationMaster = JsonHelper.readBoolean(json, "authRelationMaster");
            authRelation.authRelationObserver = JsonHelper.readBoolean(json, "authRelationObserver");
            authRelation.logLevel = JsonHelper.readInt(json, "logLevel");
            authRelation.limitPeriod = JsonHelper.readBoolean(json, "limitPeriod");
            authRelation.limitDateFrom = AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "limitDateFrom"));
            authRelation.limitDateTo = AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "limitDateTo"));
            authRelation.available = JsonHelper.readBoolean(json, "isAvailable");
            authRelation.rawCommandEnabled = JsonHelper.readBoolean(json, "rawCommandEnable");
            authRelation.additionalAuthPeriodEnabled = JsonHelper.readBoolean(json, "enableAdditionalAuthPeriod");
            // Set before the array is read, so that after a successful parse this list is never
            // null even when "AdditionalAuthPeriods" is absent.
            authRelation.additionalAuthPeriods = new ArrayList<>();
            JSONArray additionalAuthPeriodsJson = json.optJSONArray("AdditionalAuthPeriods");
            if (additionalAuthPeriodsJson != null)
                for (int i = 0; i < additionalAuthPeriodsJson.length(); i++) {
                    JSONObject periodJson = additionalAuthPeriodsJson.getJSONObject(i);
                    AuthPeriod period = AuthPeriod.fromJson(periodJson);
                    authRelation.additionalAuthPeriods.add(period);
                }

        } catch (Exception exception) {
            // Parsing errors are swallowed. Callers get whatever was filled in before the failure
            // instead of an exception.
            Guard.reset();
        }

        return authRelation;
    }

    //endregion Public static data converter

    //region Public static default generator

    /**
     * デフォルトのインスタンスを作成します。
     * Create default settings instance.
     *
     * @param groupRelation when true, all permissions are granted.
     * @return インスタンス
     */
    @NonNull
    public static AuthRelation createDefault(boolean groupRelation) {

        AuthRelation authRelation = new AuthRelation();

        try {
            // Operation is always granted. The other permissions are granted only for a group
            // relation.
            authRelation.operationEnabled = true;

            if (groupRelation) {
                authRelation.settingEnabled = true;
                authRelation.ninjalockGroupOwner = true;
                authRelation.authRelationMaster = true;
                authRelation.authRelationObserver = true;
                authRelation.initializeEnabled = true;
                authRelation.limitPeriod = false;
                // 10 is the same log level that setAllEnabled(true) uses.
                authRelation.logLevel = 10;
            }

            // Both limit dates start at the same rounded instant, so a freshly enabled period
            // begins as an empty range until the user edits it.
            authRelation.limitDateFrom = AppUtils.roundToTenMinutes(new Date(), -1);
            authRelation.limitDateTo = AppUtils.roundToTenMinutes(new Date(), -1);

            authRelation.additionalAuthPeriods = new ArrayList<>();
        } catch (Exception exception) {
            /* Swallow this exception */
        }

        return authRelation;
    }

    //endregion Public static default generator

    //region Public sorters

    /**
     * 表示名での昇順ソート
     * Sort comparator by display name with ascending order
     */
    public final static class DisplayNameComparator implements Comparator {

        /**
         * Raw Comparator: any element that is not an AuthRelation throws ClassCastException.
         */
        @Override
        public int compare(@NonNull Object obj1, @NonNull Object obj2) {

            AuthRelation relation1 = (AuthRelation) obj1;
            AuthRelation relation2 = (AuthRelation) obj2;

            // A null userGroupName throws here. Ties on the name fall back to ascending
            // userGroupId.
            int ret = relation1.userGroupName.compareTo(relation2.userGroupName);
            if (ret != 0) return ret;

            ret = new UserGroupIdComparator().compare(relation1, relation2);
            if (ret != 0) return ret;

            return ret;
        }
    }

    /**
     * ユーザグループIdでの昇順ソート
     * Sort comparator by User group id with ascending order
     */
    public final static class UserGroupIdComparator implements Comparator {

        @Override
        public int compare(@NonNull Object obj1, @NonNull Object obj2) {

            return compareIds((AuthRelation) obj1, (AuthRelation) obj2);
        }

        /**
         * Compares two relations by user group id.
         */
        public static int compareIds(AuthRelation relation1, AuthRelation relation2) {

            // Integer.compareTo avoids the overflow that subtracting two ids could cause.
            return Integer.valueOf(relation1.userGroupId).compareTo(relation2.userGroupId);
        }
    }

    //endregion Public sorters

    //region Public non-json data converter

    /**
     * Setting でまとめてチェックをするための状態を設定
     */
    public void setAllEnabled(boolean on) {
        // operationEnabled is not changed here, so isAllEnabled() can still be false right after
        // setAllEnabled(true).
        settingEnabled = on;
        ninjalockGroupOwner = on;
        authRelationMaster = on;
        authRelationObserver = on;
        initializeEnabled = on;
        // Always cleared, even when on is false. This drops any date limit, but leaves
        // additionalAuthPeriodEnabled as it is.
        limitPeriod = false;
        logLevel = on ? 10 : 0;
    }

    /**
     * Setting でまとめてチェックをするための状態を取得
     */
    public boolean isAllEnabled() {
        // Also requires operationEnabled, which setAllEnabled never sets.
        return settingEnabled &&
                ninjalockGroupOwner &&
                operationEnabled &&
                initializeEnabled &&
                authRelationMaster &&
                authRelationObserver;
    }

    /**
     * Get formatted period string for the specific week day.
     *
     * @param tz      for converting to specific time zone.
     * @param weekday for building string with day of short name.
     */
    private String formatScheduleForDay(TimeZone tz, AppUtils.Weekday weekday) {

        // Returns null for a null time zone or weekday. formatWeekSchedule would then append the
        // text "null".
        if ((tz != null) && (weekday != null)) {

            String tzName = "";
            // The zone name is shown only when it differs from the device default.
            if (!TimeZone.getDefault().equals(tz)) {
                tzName = AppUtils.getTimeZoneDisplayName(tz) + " ";
            }

            String dayString = weekday.getShortName();
            String timeString = NinjaLockApp.getInstance().getString(R.string.id_lang_common_not_available);
            // additionalAuthPeriods must not be null here. If no period matches, the "not
            // available" text is used.
            for (AuthPeriod ap : additionalAuthPeriods) {
                if (ap.tag.equals("Sunday") && (weekday == AppUtils.Weekday.Sunday)
                        || ap.tag.equals("Monday") && (weekday == AppUtils.Weekday.Monday)
                        || ap.tag.equals("Tuesday") && (weekday == AppUtils.Weekday.Tuesday)
                        || ap.tag.equals("Wednesday") && (weekday == AppUtils.Weekday.Wednesday)
                        || ap.tag.equals("Thursday") && (weekday == AppUtils.Weekday.Thursday)
                        || ap.tag.equals("Friday") && (weekday == AppUtils.Weekday.Friday)
                        || ap.tag.equals("Saturday") && (weekday == AppUtils.Weekday.Saturday)) {
                    // Period times are stored as UTC time-of-day values, so they are formatted in
                    // UTC to show the stored wall-clock time.
                    String from = AppUtils.formatUtc(ap.localTimeFrom, "HH:mm");
                    String to = AppUtils.formatUtc(ap.localTimeTo, "HH:mm");
                    // An end of midnight means the end of the day. For example, 09:00 to 00:00 is
                    // shown as 09:00–24:00.
                    if (to.equals("00:00")) to = "24:00";
                    timeString = from +
                            NinjaLockApp.getInstance().getString(R.string.id_lang_common_daterange_separator) +
                            to;

                    break;
                }
            }

            return tzName + dayString + ":" + timeString;
        }

        return null;
    }

    /**
     * Format a week schedule.
     *
     * @param tzId specify the time zone id if you want to adjust into other than default.
     */
    public String formatWeekSchedule(String tzId) {

        // TimeZone.getTimeZone returns GMT for an unknown id, and throws on null.
        TimeZone tz = TimeZone.getTimeZone(tzId);

        StringBuilder builder = new StringBuilder();
        // One line per weekday, in the order of AppUtils.Weekday.values().
        for (AppUtils.Weekday wd : AppUtils.Weekday.values()) {
            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(formatScheduleForDay(tz, wd));
        }

        return builder.toString();
    }

    /**
     * Format a today's schedule.
     *
     * @param tzId specify the time zone id if you want to adjust into other than default.
     */
    public String formatTodaySchedule(String tzId) {

        TimeZone tz = TimeZone.getTimeZone(tzId);

        Calendar cal = Calendar.getInstance(tz);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        return formatScheduleForDay(tz, AppUtils.Weekday.fromCalendarDay(dayOfWeek));
    }

    /**
     * Check allowed now with locale time setting.
     *
     * @param timeZoneId Timezone identifier. Specify the time zone id you want to adjust into.
     */
    public boolean isAllowedNow(String timeZoneId) {

        // With no weekday limit, or no periods defined, access is not restricted and always
        // returns true. limitPeriod and the limit dates are not checked in this method.
        if (!additionalAuthPeriodEnabled || additionalAuthPeriods == null || additionalAuthPeriods.size() == 0) {
            return true;
        }

        // The weekday is taken from the clock in the requested zone, so the current day can differ
        // from the device's local day.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        for (AuthPeriod ap : additionalAuthPeriods) {
            if (ap.tag.equals("Sunday") && (dayOfWeek == Calendar.SUNDAY)
                    || ap.tag.equals("Monday") && (dayOfWeek == Calendar.MONDAY)
                    || ap.tag.equals("Tuesday") && (dayOfWeek == Calendar.TUESDAY)
                    || ap.tag.equals("Wednesday") && (dayOfWeek == Calendar.WEDNESDAY)
                    || ap.tag.equals("Thursday") && (dayOfWeek == Calendar.THURSDAY)
                    || ap.tag.equals("Friday") && (dayOfWeek == Calendar.FRIDAY)
                    || ap.tag.equals("Saturday") && (dayOfWeek == Calendar.SATURDAY)) {
                // Any one matching period for today is enough. A day without a period denies
                // access.
                if (AppUtils.isWithinTimeWindow(calendar, ap.localTimeFrom, ap.localTimeTo)) {
                    return true;
                }
            }
        }

        return false;
    }

    //endregion Public non-json data converter

    //region Public limit type converter

    /**
     * Find the limit type from combined calculation.
     */
    public LimitType getLimitType() {

        // The weekday limit takes priority if both flags are set, because the two flags are
        // treated as mutually exclusive.
        if (additionalAuthPeriodEnabled) {
            return LimitType.LIMIT_PER_WEEKDAY;
        } else if (limitPeriod) {
            return LimitType.LIMIT_PERIOD;
        } else {
            return LimitType.NO_LIMIT;
        }
    }

    /**
     * 制限方式を設定します。
     * Sets the limit type of the authorize. Be careful that the date limit is separated with
     * week day limit.
     *
     * @param limitType 制限方式
     */
    public void setLimitType(LimitType limitType) {

        // A null limitType throws NullPointerException at the switch.
        switch (limitType) {
            case NO_LIMIT:
                limitPeriod = false;
                additionalAuthPeriodEnabled = false;
                break;
            case LIMIT_PERIOD:
                limitPeriod = true;
                additionalAuthPeriodEnabled = false;
                break;
            case LIMIT_PER_WEEKDAY:
                limitPeriod = false;
                additionalAuthPeriodEnabled = true;
                break;
        }
    }

    //endregion Public limit type converter

    //region Public day of the week methods

    /**
     * Find the period type of week day limitation.
     * Returns combined result for all period.
     */
    @NonNull
    public AuthPeriod.PeriodType getPeriodType() {

        // The result is ONCE when every period shares the first period's from/to times, including
        // when the list is empty. It is PERDAY as soon as one period differs. A null list throws.
        AuthPeriod.PeriodType result = AuthPeriod.PeriodType.ONCE;

        List<AuthPeriod> list = additionalAuthPeriods;
        if (list.size() != 0) {
            Date from = list.get(0).localTimeFrom;
            Date to = list.get(0).localTimeTo;
            for (AuthPeriod ap : list) {
                if (!AppUtils.areEqual(ap.localTimeFrom, from) || !AppUtils.areEqual(ap.localTimeTo, to)) {
                    result = AuthPeriod.PeriodType.PERDAY;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets specific week day limitation entity.
     *
     * @param tag day of the week with English string identifier.
     */
    @Nullable
    public AuthPeriod getPeriodForTag(@NonNull String tag) {

        AuthPeriod result = null;

        // Returns the first match by tag, not a copy, so changes to the result affect this
        // relation.
        for (AuthPeriod period : additionalAuthPeriods) {
            if (period.tag.equals(tag)) {
                result = period;
                break;
            }
        }

        return result;
    }

    //endregion Public day of the week methods
}
