package com.pelrario.android.ninjalock.data.network.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 曜日ごとの認証時間帯
 * Time window of authorization for a day of the week.
 */
public final class AuthPeriod implements Cloneable {

    /**
     * Enum representing the period type of authorization.
     */
    public enum PeriodType {

        /**
         * 一度だけ、期間の許可を行います。
         */
        ONCE(0),

        /**
         * 1日の許可を行います。
         */
        PERDAY(1);

        /**
         * Integer value of this type.
         */
        final int code;

        /**
         * code is the value stored in AuthPeriod.type, for example in fillDefaults.
         */
        PeriodType(int code) {
            this.code = code;
        }
    }

    //region public fields

    /**
     * PeriodType の値
     */
    public int type;

    /**
     * Day of the week name (e.g. Sunday).
     */
    public String tag;

    /**
     * 認証開始時刻
     */
    public Date localTimeFrom;

    /**
     * 認証終了時刻
     */
    public Date localTimeTo;

    /**
     * 補完時に元のリストが存在したかどうか
     */
    public boolean overridden;

    //endregion public fields

    //region Overrides

    @NonNull
    @Override
    public Object clone() {

        return copy();
    }

    /**
     * インスタンスの複製
     * copy of the instance
     *
     * @return 複製
     */
    @NonNull
    public AuthPeriod copy() {

        // If either time is null, clone() throws and the copy stays null despite @NonNull. A copy
        // with a null time would make later copies and equals calls fail.
        AuthPeriod cloned = null;
        try {
            cloned = (AuthPeriod) super.clone();
            cloned.localTimeFrom = (Date) this.localTimeFrom.clone();
            cloned.localTimeTo = (Date) this.localTimeTo.clone();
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

        if (other != null && other instanceof AuthPeriod) {
            AuthPeriod correctOther = (AuthPeriod) other;

            if (AppUtils.areEqual(type, correctOther.type)) {
                if (AppUtils.areEqual(tag, correctOther.tag)) {
                    if (AppUtils.areEqual(localTimeFrom, correctOther.localTimeFrom)) {
                        if (AppUtils.areEqual(localTimeTo, correctOther.localTimeTo)) {
                            if (AppUtils.areEqual(overridden, correctOther.overridden)) {
                                match = true;
                            }
                        }
                    }
                }
            }
        }

        return match;
    }

    //endregion Overrides

    //region Public static data converter

    /**
     * NinjaLock の AuthPeriod の Json からインスタンスを作成します。
     * Convert json to instance.
     *
     * @param json JsonObject json が入っているはずの JSONObject
     * @return インスタンス
     */
    @NonNull
    public static AuthPeriod fromJson(@NonNull JSONObject json) {

        AuthPeriod authPeriod = new AuthPeriod();

        try {
            // Without a "type" key the whole entry is skipped, leaving tag and the times null.
            // Consumers that call tag.equals would then throw.
            if (json.opt("type") != null) {
                authPeriod.type = JsonHelper.readInt(json, "type");

                authPeriod.tag = JsonHelper.readString(json, "tag");

                // Times of day are parsed as UTC on an arbitrary base date, so only the hour,
                // minute and second are meaningful.
                authPeriod.localTimeFrom = AppUtils.parseUtc(JsonHelper.readString(json, "localTimeFrom"), "HH:mm:ss");
                authPeriod.localTimeTo = AppUtils.parseUtc(JsonHelper.readString(json, "localTimeTo"), "HH:mm:ss");
            }
        } catch (Exception exception) {
            /* Swallow this exception */
        }

        return authPeriod;
    }

    //endregion Public static data converter

    //region Private static safe access

    /**
     * Returns a copy of the list item for its day of the week.
     *
     * @param list items of the week days that exist.
     * @param tag  matches with the week day.
     */
    @Nullable
    private static AuthPeriod findByTag(@NonNull List<AuthPeriod> list, @NonNull String tag) {

        AuthPeriod result = null;

        for (AuthPeriod item : list) {
            if (tag.equals(item.tag)) {
                // A copy is returned, so changing the result cannot alter the caller's list.
                result = item.copy();
                break;
            }
        }

        return result;
    }

    //endregion Private static safe access

    //region Public static data converter

    /**
     * フリーフォーマットの AuthPeriod のリストを入力して、
     * その複製に欠けている曜日の要素を補ったリストを生成します。
     *
     * @param list フリーフォーマットの AuthPeriod のリスト。 null も入力の対象になります。
     * @return list の複製と、欠けていた曜日のデフォルト要素。
     */
    @NonNull
    public static List<AuthPeriod> fillDefaults(@Nullable List<AuthPeriod> list) {

        List<AuthPeriod> fullness = new ArrayList<>();

        if (list != null) {
            for (AuthPeriod item : list) {
                fullness.add(item.copy());
            }
        }

        // Fill remain fulfillment.
        for (AppUtils.Weekday wd : AppUtils.Weekday.values()) {

            // Days are matched against the Weekday enum constant names, so tags must spell the
            // English weekday name exactly as written there.
            AuthPeriod found = list != null ? AuthPeriod.findByTag(list, wd.name()) : null;
            if (found == null) {
                found = new AuthPeriod();
                found.type = PeriodType.PERDAY.code;
                found.tag = wd.name();
                // A 00:00 to 00:00 period is the default for a filled-in day. formatScheduleForDay
                // shows it as 00:00–24:00.
                found.localTimeFrom = AppUtils.parseUtc("00:00:00", "HH:mm:ss");
                found.localTimeTo = AppUtils.parseUtc("00:00:00", "HH:mm:ss");
                // Marks days added to an existing list. When the list was null, every day is a
                // default and none is flagged.
                found.overridden = list != null;
                // Existing entries come first in their original order, and the added days follow
                // in Weekday order.
                fullness.add(found);
            }
        }

        return fullness;
    }

    //endregion Public static data converter
}
