/*
 * Models one entry of a lock's operation history and turns it into display text. Entries come from
 * two paths: parseJson reads a server JSON object and maps its integer and hex-string codes onto
 * the nested enums, while ofOperation and ofInfo build an entry on the phone for something the app
 * just did. All three leave their data in the public fields. getDescription then reads those
 * fields, mostly operationType, success and afterArgs, to pick a localized string from the
 * application's resources. Each enum pairs its constants with a numeric code and has a static
 * fromCode that does a linear lookup and returns null when nothing matches.
 */
package com.pelrario.android.ninjalock.data.network.device;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.Date;

import org.json.JSONObject;

public final class OperationLog {
    /**
     * Numeric operation codes. parseJson matches them after reading a hex string, and ofOperation
     * copies some constant names verbatim into operationInfo via name(), so renaming a constant
     * changes the stored text.
     */
    public enum OperationType {
        // BLE Commands -------------------------------------------------------
        // Device operation
        LOCK(0x0010),
        UNLOCK(0x0011),
        TURN(0x0012),

        // Set Device parameter
        SET_LOCK_DEGREE(0x0020),
        SET_ORIENTATION(0x0021),
        SET_AUTOLOCK(0x0022),
        SET_AUTOLOCK_MODE(0x0024),
        SET_PASSWORD(0x0025),
        SET_CYCLED_PASSWORD(0x0026),
        SET_TIMED_PASSWORD(0x0027),
        SET_START_POSITION(0x0028),
        GET_CURRENT_POSITION(0x0029),
        BEEP(0x002A),
        SET_ADDITIONAL_DEGREE(0x002B),
        SET_NFC_ADDRESS(0x002C),
        SET_BUTTON_ONLY(0x002D),
        SET_OPTION_DEVICE(0x002E),

        // Timer settings
        SET_LOCK_ON_TIME(0x0030),
        SET_UNLOCK_ON_TIME(0x0031),
        SET_LOCK_ON_WEEKDAY(0x0032),
        SET_UNLOCK_ON_WEEKDAY(0x0033),
        SET_AUTOLOCK_ENABLE_ON_TIME(0x0034),
        SET_AUTOLOCK_DISABLE_ON_TIME(0x0035),
        SET_AUTOLOCK_ENABLE_ON_WEEKDAY(0x0036),
        SET_AUTOLOCK_DISABLE_ON_WEEKDAY(0x0037),

        READ_HISTORY(0x0040),

        // Wi-Fi settings
        SET_WIFI_ENABLE(0x00D0),
        SET_WIFI_SSID(0x00D1),
        SET_WIFI_PASSWORD(0x00D2),

        // Schedule settings (codes 0x0030-0x0037 are shared with the timer settings above)
        SET_SCHEDULE_LOCK_UNLOCK_ENABLE(0x0300),
        /**
         * fromCode never returns this entry, SET_SCHEDULE_UNLOCK, SET_SCHEDULE_LOCK_WEEK or
         * SET_SCHEDULE_UNLOCK_WEEK, because the timer entries with the same codes are declared
         * first. For example, a parsed 0x0031 yields SET_UNLOCK_ON_TIME, for which getDescription
         * reaches its default and returns null. These constants arise only when code passes them
         * directly, as to ofOperation.
         */
        SET_SCHEDULE_LOCK(0x0030),
        SET_SCHEDULE_UNLOCK(0x0031),
        SET_SCHEDULE_LOCK_WEEK(0x0032),
        SET_SCHEDULE_UNLOCK_WEEK(0x0033),
        SET_SCHEDULE_AUTOLOCK_ENABLE(0x0340),
        /**
         * Codes 0x0034 to 0x0037 work the same way: they resolve to the SET_AUTOLOCK_*_ON_TIME and
         * *_ON_WEEKDAY entries declared above, so these four constants are reached only by direct
         * use.
         */
        SET_SCHEDULE_AUTOLOCK_ON(0x0034),
        SET_SCHEDULE_AUTOLOCK_OFF(0x0035),
        SET_SCHEDULE_AUTOLOCK_ON_WEEK(0x0036),
        SET_SCHEDULE_AUTOLOCK_OFF_WEEK(0x0037),

        FACTORY_RESET(0x0044),

        // For NinjaEntrance
        ENTRANCE_OPEN(0x00E0),

        // Locked or Unlocked -------------------------------------------------
        MANUAL_LOCK(0x0001),
        MANUAL_UNLOCK(0x0002),
        AUTOLOCK(0x0101),
        SCHEDULED_LOCK(0x0201),
        SCHEDULED_UNLOCK(0x0202),
        SCHEDULED_LOCK_WEEK(0x0301),
        SCHEDULED_UNLOCK_WEEK(0x0302),
        SCHEDULED_AUTOLOCK_DISABLED(0x0400),
        SCHEDULED_AUTOLOCK_ENABLED(0x0401),
        SCHEDULED_AUTOLOCK_DISABLED_WEEK(0x0500),
        SCHEDULED_AUTOLOCK_ENABLED_WEEK(0x0501),
        LOCK_BY_OD_NO_PASS(0x1300),
        LOCK_BY_OD_FIXED_PWD(0x1301),
        LOCK_BY_OD_TIMED_PWD(0x1302),
        LOCK_BY_OD_NFC(0x1303),
        LOCK_BY_OD_FIXED_PWD_NFC(0x1304),
        LOCK_BY_OD_CYCLE_PWD(0x1305),
        UNLOCK_BY_OD_NO_PASS(0x1800),
        UNLOCK_BY_OD_FIXED_PWD(0x1801),
        UNLOCK_BY_OD_TIMED_PWD(0x1802),
        UNLOCK_BY_OD_NFC(0x1803),
        UNLOCK_BY_OD_FIXED_PWD_NFC(0x1804),
        UNLOCK_BY_OD_CYCLE_PWD(0x1805),

        // Others
        DFU(0xA001),
        APPLY_SETTING(0xA101),
        APPLY_SETTING_NFC_ADDRESS(0xA102),
        WRITE_COMMAND(0xAA01),
        ;

        public final int code;

        OperationType(int code) {
            this.code = code;
        }

        // Returns the first type declared with the code, so shared codes resolve to the earlier entry
        public static OperationType fromCode(int typeCode) {
            // Scans values() on every call. When no entry matches, the loop ends and null is
            // returned, so callers must handle a null type.
            for (OperationType type : OperationType.values()) {
                if (type.code == typeCode) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Renders the code in lowercase hex without zero padding, e.g. 0x0040 becomes "0x40" and
         * 0xA001 becomes "0xa001". The catch path calls Guard.reset() and returns an empty string.
         */
        private String getHexCode() {
            try {
                return "0x" + Integer.toString(code, 16);
            } catch (Exception e) {
                Guard.reset();
            }
            return "";
        }

        /**
         * A null type, such as fromCode's result for an unknown code, gives an empty string
         * instead of throwing.
         */
        public static String hexCodeOf(OperationType type) {
            return type == null ? "" : type.getHexCode();
        }

    }

    /**
     * Who recorded the entry. The app-side factories in this class set APP_FOREGROUND, while
     * parseJson maps the server integer and gets null for any value other than 1, 2 or 3.
     */
    public enum RegistrantType {
        APP_FOREGROUND(1),
        APP_BACKGROUND(2),
        SERVER(3);

        public final int code;

        RegistrantType(int code) {
            this.code = code;
        }

        public static RegistrantType fromCode(int typeCode) {
            for (RegistrantType type : values()) {
                if (type.code == typeCode) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * Source of the operation. The codes skip 6 to 8, so fromCode returns null for those just as
     * for any other unlisted value. Both factories in this class use APP.
     */
    public enum Trigger {
        APP(1),
        AUTOLOCK(2),
        MANUAL_OPERATION(3),
        BROWSER(4),
        TELEPHONE(5),
        APP_FORBIZ(9),
        KEYBOX(10),
        TIMER(11),
        KEYPAD(12);

        public final int code;

        Trigger(int code) {
            this.code = code;
        }

        public static Trigger fromCode(int typeCode) {
            for (Trigger type : Trigger.values()) {
                if (type.code == typeCode) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the other enums, its code is private, so outside OperationLog the only way from an
     * integer to a constant is fromCode. Nothing here maps a constant back to its code.
     */
    public enum HardwareType {
        NINJALOCK(1),

        NINJAENTRANCE(2),

        KEYPAD(3);

        private final int code;

        HardwareType(int code) {
            this.code = code;
        }

        public static HardwareType fromCode(int value) {
            for (HardwareType type : values()) {
                if (type.code == value) {
                    return type;
                }
            }
            return null;
        }
    }

    // Member fields
    public String userGroupName;
    public String optionDeviceBleName;
    public String forOptionDevicePassName;
    public String ninjaLockGroupName;
    /**
     * Set to the current time by the factories, or to AppUtils.parseDateTimeUtc's result for
     * server entries.
     */
    public Date operationDate;
    public String operationInfo;
    /**
     * Stays false unless parseJson reads isSuccess or ofOperation sets it. getDescription uses it
     * to choose between the success and failure texts for lock, unlock and entrance types.
     */
    public boolean success;
    public OperationType operationType;
    public RegistrantType registrantType;
    public Trigger trigger;
    public HardwareType hardwareType;
    /**
     * Hold the operation's parameter before and after the change, as strings. getDescription reads
     * only afterArgs: it parses it as an int for SET_LOCK_DEGREE and compares it with "0" for
     * SET_ORIENTATION.
     */
    public String beforeArgs;
    public String afterArgs;

    /**
     * Fills a new entry field by field. An exception at any step is caught by the outer handler,
     * including the NullPointerException thrown when jsonData is null. The entry is then still
     * returned with the fields read so far, and the rest stay null or false. Callers therefore
     * never get null back, but must expect partly filled entries.
     */
    public static OperationLog parseJson(JSONObject jsonData) {
        OperationLog log = new OperationLog();
        try {
            // The group objects are optional. isNull is true for an absent key or a JSON null, and
            // optString returns an empty string when displayName is missing, so each name ends up
            // either null (no group) or a string.
            if (!jsonData.isNull("UserGroup")) {
                log.userGroupName = jsonData.getJSONObject("UserGroup").optString("displayName");
            }
            log.optionDeviceBleName = JsonHelper.readString(jsonData, "optionDeviceBleName");
            log.forOptionDevicePassName = JsonHelper.readString(jsonData, "forOptionDevicePassName");
            if (!jsonData.isNull("NinjaLockGroup")) {
                log.ninjaLockGroupName = jsonData.getJSONObject("NinjaLockGroup").optString("displayName");
            }
            log.operationDate = AppUtils.parseDateTimeUtc(JsonHelper.readString(jsonData, "operationDate"));
            log.operationInfo = JsonHelper.readString(jsonData, "operationInfo");
            log.success = JsonHelper.readBoolean(jsonData, "isSuccess");
            // Unknown integers become null through fromCode rather than throwing, so parsing
            // continues with the next field.
            log.registrantType = RegistrantType.fromCode(JsonHelper.readInt(jsonData, "registrantType"));
            log.trigger = Trigger.fromCode(JsonHelper.readInt(jsonData, "trigger"));
            log.hardwareType = HardwareType.fromCode(JsonHelper.readInt(jsonData, "hardwareType"));

            // "0x0040" (Integer String Hex) => "0040"(Hex) => 64(Dec)
            String operTypeCode = JsonHelper.readString(jsonData, "operationType");
            // The inner try keeps a malformed type from aborting the outer block, so beforeArgs
            // and afterArgs are still read. replace strips every "0x", not just a leading one. An
            // upper-case "0X" is left in, so parseInt throws and operationType stays null. A
            // well-formed "0x0030" gives 48 and, by the first-match rule, SET_LOCK_ON_TIME.
            if (operTypeCode != null) {
                try {
                    log.operationType = OperationType.fromCode(Integer.parseInt(operTypeCode.replace("0x", ""), 16));
                } catch (Exception e) {
                    Guard.reset();
                }
            }
            log.beforeArgs = JsonHelper.readString(jsonData, "beforeArgs");
            log.afterArgs = JsonHelper.readString(jsonData, "afterArgs");
        } catch (Exception e) {
            Guard.reset();
        }
        return log;
    }

    /**
     * Builds the entry for an operation the app has just completed: current time, APP trigger,
     * foreground registrant and success set to true. Null arguments are stored as empty strings.
     * type must be non-null, because switching on a null enum throws a NullPointerException.
     */
    public static OperationLog ofOperation(OperationType type, String beforeArgs, String afterArgs) {
        OperationLog log = new OperationLog();
        log.operationDate = new Date();
        log.trigger = Trigger.APP;
        log.registrantType = RegistrantType.APP_FOREGROUND;
        log.operationType = type;
        log.beforeArgs = beforeArgs == null ? "" : beforeArgs;
        log.afterArgs = afterArgs == null ? "" : afterArgs;
        log.success = true;

        // operationInfo is a short upper-case label. Settings that carry a value get a prefix plus
        // the afterArgs parameter, e.g. SET_LOCK_DEGREE with "90" gives "DEGREE 90". Password, NFC
        // and option-device settings record only the constant name, and schedule types get a fixed
        // phrase. Any type not listed, such as LOCK or UNLOCK, falls to default and keeps the
        // empty string.
        String info = "";
        switch (type) {
            case SET_LOCK_DEGREE:
                info = "DEGREE " + afterArgs;
                break;
            case SET_ORIENTATION:
                info = "ORIENTATION " + afterArgs;
                break;
            case SET_AUTOLOCK:
                info = "AUTOLOCK " + afterArgs;
                break;
            case SET_PASSWORD:
                info = type.name();
                break;
            case SET_CYCLED_PASSWORD:
                info = type.name();
                break;
            case SET_TIMED_PASSWORD:
                info = type.name();
                break;
            case SET_NFC_ADDRESS:
                info = type.name();
                break;
            case SET_OPTION_DEVICE:
                info = type.name();
                break;
            case SET_WIFI_ENABLE:
                info = "WIFI " + afterArgs;
                break;
            case SET_WIFI_SSID:
                info = "WIFI SSID " + afterArgs;
                break;
            case SET_WIFI_PASSWORD:
                info = "WIFI PASSWORD " + afterArgs;
                break;
            case SET_SCHEDULE_LOCK_UNLOCK_ENABLE:
                info = "OPERATION TIMER " + afterArgs;
                break;
            case SET_SCHEDULE_LOCK:
                info = "LOCK SCHEDULE";
                break;
            case SET_SCHEDULE_UNLOCK:
                info = "UNLOCK SCHEDULE";
                break;
            case SET_SCHEDULE_LOCK_WEEK:
                info = "LOCK SCHEDULE WEEK";
                break;
            case SET_SCHEDULE_UNLOCK_WEEK:
                info = "UNLOCK SCHEDULE WEEK";
                break;
            case SET_SCHEDULE_AUTOLOCK_ENABLE:
                info = "AUTOLOCK TIMER " + afterArgs;
                break;
            case SET_SCHEDULE_AUTOLOCK_ON:
                info = "AUTOLOCK ON TIMER SCHEDULE";
                break;
            case SET_SCHEDULE_AUTOLOCK_OFF:
                info = "AUTOLOCK OFF TIMER SCHEDULE";
                break;
            case SET_SCHEDULE_AUTOLOCK_ON_WEEK:
                info = "AUTOLOCK ON TIMER SCHEDULE WEEK";
                break;
            case SET_SCHEDULE_AUTOLOCK_OFF_WEEK:
                info = "AUTOLOCK OFF TIMER SCHEDULE WEEK";
                break;
            // Scheduled execution results reuse the labels of the matching schedule-setting cases
            // above. operationInfo alone therefore cannot tell a setting change from an execution.
            case SCHEDULED_LOCK:
                info = "LOCK SCHEDULE";
                break;
            case SCHEDULED_UNLOCK:
                info = "UNLOCK SCHEDULE";
                break;
            case SCHEDULED_LOCK_WEEK:
                info = "LOCK SCHEDULE WEEK";
                break;
            case SCHEDULED_UNLOCK_WEEK:
                info = "UNLOCK SCHEDULE WEEK";
                break;
            case SCHEDULED_AUTOLOCK_DISABLED:
                info = "AUTOLOCK OFF TIMER SCHEDULE";
                break;
            case SCHEDULED_AUTOLOCK_ENABLED:
                info = "AUTOLOCK ON TIMER SCHEDULE";
                break;
            case SCHEDULED_AUTOLOCK_DISABLED_WEEK:
                info = "AUTOLOCK OFF TIMER SCHEDULE WEEK";
                break;
            case SCHEDULED_AUTOLOCK_ENABLED_WEEK:
                info = "AUTOLOCK ON TIMER SCHEDULE WEEK";
                break;
            default:
                break;
        }
        log.operationInfo = info;
        return log;
    }

    /**
     * Entry that carries free text only. operationType stays null, so getDescription returns an
     * empty string for it, and success keeps its default false.
     */
    public static OperationLog ofInfo(String info) {
        OperationLog log = new OperationLog();
        log.operationDate = new Date();
        log.trigger = Trigger.APP;
        log.registrantType = RegistrantType.APP_FOREGROUND;
        log.beforeArgs = "";
        log.afterArgs = "";
        log.operationType = null;
        log.operationInfo = info;
        return log;
    }

    /**
     * Maps the entry to a localized sentence using the app instance's resources. A null
     * operationType yields an empty string, while a known type with no text yields null: TURN, the
     * weekday schedule settings and every type that reaches default. Callers must check for both.
     * Types that read afterArgs need it non-null, and SET_LOCK_DEGREE also needs it to be an
     * integer, or the call throws.
     */
    public final String getDescription() {
        NinjaLockApp app = NinjaLockApp.getInstance();
        if (operationType == null) {
            return "";
        }
        switch (operationType) {
            // Every lock result shares one text chosen by success, whether it came from the app,
            // manual turning, the autolock timer, a schedule or an option device. This AUTOLOCK is
            // the operation type 0x0101, not the Trigger constant.
            case LOCK:
            case MANUAL_LOCK:
            case AUTOLOCK:
            case SCHEDULED_LOCK:
            case SCHEDULED_LOCK_WEEK:
            case LOCK_BY_OD_NO_PASS:
            case LOCK_BY_OD_FIXED_PWD:
            case LOCK_BY_OD_TIMED_PWD:
            case LOCK_BY_OD_NFC:
            case LOCK_BY_OD_FIXED_PWD_NFC:
            case LOCK_BY_OD_CYCLE_PWD:
                return app.getString(success ? R.string.id_lang_history_locked : R.string.id_lang_history_locked_failed);

            case TURN:
                return null;

            case UNLOCK:
            case MANUAL_UNLOCK:
            case SCHEDULED_UNLOCK:
            case SCHEDULED_UNLOCK_WEEK:
            case UNLOCK_BY_OD_NO_PASS:
            case UNLOCK_BY_OD_FIXED_PWD:
            case UNLOCK_BY_OD_TIMED_PWD:
            case UNLOCK_BY_OD_NFC:
            case UNLOCK_BY_OD_FIXED_PWD_NFC:
            case UNLOCK_BY_OD_CYCLE_PWD:
                return app.getString(success ? R.string.id_lang_history_unlocked : R.string.id_lang_history_unlocked_failed);

            // Only an afterArgs of exactly "0" is reported as left-handed; any other value, e.g.
            // "1" or "", is reported as right-handed.
            case SET_ORIENTATION: {
                // 利き手変更完了
                String side =
                        afterArgs.equals("0") ? app.getString(R.string.id_lang_common_left_handed) : app.getString(R.string.id_lang_common_right_handed);
                return String.format(app.getString(R.string.id_lang_log_orientation), side);
            }

            // afterArgs is parsed as a decimal int and passed through id_lang_degree_fmt before it
            // goes into the log sentence, e.g. "90" feeds 90 into the degree format. A non-numeric
            // value throws NumberFormatException out of this method.
            case SET_LOCK_DEGREE: {
                // 施錠角度変更
                String degreeStr =
                        String.format(app.getString(R.string.id_lang_degree_fmt), Integer.parseInt(afterArgs));
                return String.format(app.getString(R.string.id_lang_log_degree), degreeStr);
            }

            case SET_AUTOLOCK: {
                // オートロック変更  ON/OFF (秒)
                StringBuilder autolockStr = new StringBuilder();
                autolockStr.append(app.getString(R.string.id_lang_common_autolock)).append(" ");
                // When JsonHelper.isNonZeroFlag accepts afterArgs, the raw value is shown in
                // seconds, e.g. "30" appends the ON text followed by "(30 sec)". Otherwise only
                // the OFF text follows the autolock label.
                if (JsonHelper.isNonZeroFlag(afterArgs)) {
                    autolockStr.append(app.getString(R.string.id_lang_common_on)).append("(" + afterArgs + " sec)");
                } else {
                    autolockStr.append(app.getString(R.string.id_lang_common_off));
                }
                return String.format(app.getString(R.string.id_lang_log_autolock), autolockStr.toString());
            }

            // The three password types share the changed-setting format and differ only in the
            // qualifier in parentheses: no limit, cycle password, or limited period.
            case SET_PASSWORD: {
                // 暗証番号設定の変更
                String pinStr = app.getString(R.string.id_lang_keypad_pin_setting) + "("
                        + app.getString(R.string.id_lang_common_no_limit) + ")";
                return String.format(app.getString(R.string.id_lang_log_common_changed_fmt), pinStr);
            }

            case SET_CYCLED_PASSWORD: {
                // 暗証番号設定の変更
                String pinStr = app.getString(R.string.id_lang_keypad_pin_setting) + "("
                        + app.getString(R.string.id_lang_keypad_pin_cycle_password) + ")";
                return String.format(app.getString(R.string.id_lang_log_common_changed_fmt), pinStr);
            }

            case SET_TIMED_PASSWORD: {
                // 暗証番号設定の変更
                String pinStr = app.getString(R.string.id_lang_keypad_pin_setting) + "("
                        + app.getString(R.string.id_lang_common_limit_period) + ")";
                return String.format(app.getString(R.string.id_lang_log_common_changed_fmt), pinStr);
            }

            case SET_NFC_ADDRESS: {
                // ICカード設定の変更
                return String.format(app.getString(R.string.id_lang_log_common_changed_fmt),
                        app.getString(R.string.id_lang_keypad_nfc_setting));
            }

            case SET_OPTION_DEVICE: {
                // 接続機器設定の変更
                String deviceStr =
                        app.getString(R.string.id_lang_keypad_setting) + "(" + app.getString(R.string.id_lang_keypad_other_settings) + ")";
                return String.format(app.getString(R.string.id_lang_log_common_changed_fmt), deviceStr);
            }

            // This case and the two schedule-enable cases below reduce afterArgs to ON or OFF
            // through JsonHelper.isNonZeroFlag before formatting.
            case SET_WIFI_ENABLE: {
                // 無線LANの変更 ON/OFF
                String wifiStr =
                        JsonHelper.isNonZeroFlag(afterArgs) ? app.getString(R.string.id_lang_common_on) : app.getString(R.string.id_lang_common_off);
                return String.format(app.getString(R.string.id_lang_log_wifi), wifiStr);
            }

            case SET_WIFI_SSID: {
                // 無線LAN ssid の変更
                return String.format(app.getString(R.string.id_lang_log_wifi_ssid), afterArgs);
            }

            // Returns a fixed text; afterArgs is not shown for this type.
            case SET_WIFI_PASSWORD: {
                // 無線LAN password の変更
                return app.getString(R.string.id_lang_log_wifi_password);
            }

            case SET_SCHEDULE_LOCK_UNLOCK_ENABLE: {
                // スケジュール運用 の変更
                String onOff =
                        JsonHelper.isNonZeroFlag(afterArgs) ? app.getString(R.string.id_lang_common_on) : app.getString(R.string.id_lang_common_off);
                return String.format(app.getString(R.string.id_lang_log_timer_operation_enable), onOff);
            }

            case SET_SCHEDULE_LOCK: {
                // スケジュール運用 施錠 の変更
                return app.getString(R.string.id_lang_log_timer_operation_lock);
            }

            case SET_SCHEDULE_UNLOCK: {
                // スケジュール運用 開錠 の変更
                return app.getString(R.string.id_lang_log_timer_operation_unlock);
            }

            // Weekday schedule settings have no text, so both return null.
            case SET_SCHEDULE_LOCK_WEEK:
                return null; // "スケジュール運用 施錠(曜日)の変更"

            case SET_SCHEDULE_UNLOCK_WEEK:
                return null; // "スケジュール運用 開錠(曜日)の変更"

            case SET_SCHEDULE_AUTOLOCK_ENABLE: {
                // オートロックタイマー変更  ON/OFF
                String autolockEnable =
                        JsonHelper.isNonZeroFlag(afterArgs) ? app.getString(R.string.id_lang_common_on) : app.getString(R.string.id_lang_common_off);
                return String.format(app.getString(R.string.id_lang_log_autolock_timer_enable), autolockEnable);
            }

            case SET_SCHEDULE_AUTOLOCK_ON:
                // オートロックON スケジュールの変更
                return app.getString(R.string.id_lang_log_autolock_on_timer);
            case SET_SCHEDULE_AUTOLOCK_OFF:
                // オートロックOFF スケジュールの変更
                return app.getString(R.string.id_lang_log_autolock_off_timer);
            case SET_SCHEDULE_AUTOLOCK_ON_WEEK:
                return null; // "オートロックON スケジュールの変更(曜日)"
            case SET_SCHEDULE_AUTOLOCK_OFF_WEEK:
                return null; // "オートロックOFF スケジュールの変更(曜日)"

            // Schedule-driven autolock changes join the autolock label and ON or OFF with a space
            // instead of using a format resource. Daily and weekday variants give the same text.
            case SCHEDULED_AUTOLOCK_DISABLED:
            case SCHEDULED_AUTOLOCK_DISABLED_WEEK: {
                // オートロック終了
                String autolockOffStr = app.getString(R.string.id_lang_common_autolock) + " "
                        + app.getString(R.string.id_lang_common_off);
                return autolockOffStr;
            }

            case SCHEDULED_AUTOLOCK_ENABLED:
            case SCHEDULED_AUTOLOCK_ENABLED_WEEK: {
                // オートロック開始
                String autolockOnStr = app.getString(R.string.id_lang_common_autolock) + " "
                        + app.getString(R.string.id_lang_common_on);
                return autolockOnStr;
            }

            // Entrance opening has its own success and failure strings, separate from the lock and
            // unlock texts.
            case ENTRANCE_OPEN: {
                return app.getString(success ? R.string.id_lang_history_ninjaentrance_open : R.string.id_lang_history_ninjaentrance_open_failed);
            }
            // Every type not listed gives null, for example BEEP, READ_HISTORY, FACTORY_RESET,
            // DFU, APPLY_SETTING, WRITE_COMMAND and the timer settings that fromCode returns for
            // codes 0x0030 to 0x0037.
            default:
                return null;
        }
    }
}
