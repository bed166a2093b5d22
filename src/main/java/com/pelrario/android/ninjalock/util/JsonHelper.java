package com.pelrario.android.ninjalock.util;

import org.json.JSONObject;

/**
 * <pre>
 * JSONの値を型に合わせて取得
 *
 */
public final class JsonHelper {

    /**
     * Booleanとして取得
     *
     * @param json {@link JSONObject}
     * @param key String
     * @return boolean デフォルトfalse
     */
    public static boolean readBoolean(JSONObject json, String key) {
        boolean value = false;
        try {
            // When the value is not a boolean, its string form is used instead: anything but "0"
            // counts as true, and a missing key gives false.
            value = json.getBoolean(key);
        } catch (Exception e) {
            try {
                String s = json.getString(key);
                value = isNonZeroFlag(s);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Integerとして取得
     *
     * @param json {@link JSONObject}
     * @param key String
     * @return int デフォルト0
     */
    public static int readInt(JSONObject json, String key) {
        int n = 0;
        try {
            // Falls back to parsing the string form; a missing or unparsable value yields 0.
            n = json.getInt(key);
        } catch (Exception e) {
            try {
                String s = json.getString(key);
                n = Integer.parseInt(s);
            } catch (Exception ignored) {
            }
        }
        return n;
    }

    /**
     * Doubleとして取得
     *
     * @param json {@link JSONObject}
     * @param key String
     * @return double デフォルト0.0
     */
    public static double readDouble(JSONObject json, String key) {
        double d = 0.0;
        try {
            d = json.getDouble(key);
        } catch (Exception e) {
            try {
                String s = json.getString(key);
                d = Double.parseDouble(s);
            } catch (Exception ignored) {
            }
        }
        return d;
    }

    /**
     * Booleanとして取得
     *
     * @param json {@link JSONObject}
     * @param key String 
     * @param defaultValue デフォルト値 
     * @return boolean デフォルト値
     */
    public static boolean readBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        try {
            // has() only guards against a missing key; a present but unreadable value gets
            // readBoolean's false, not defaultValue.
            if(json.has(key)){
                return readBoolean(json, key);
            }
        } catch (Exception e) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Integerとして取得
     *
     * @param json {@link JSONObject}
     * @param key String
     * @param defaultValue デフォルト値
     * @return int デフォルト値
     */
    public static int readIntOrDefault(JSONObject json, String key, int defaultValue) {
        try {
            // Same rule: a present but unparsable value returns 0 rather than defaultValue.
            if(json.has(key)){
                return readInt(json, key);
            }
        } catch (Exception e) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * String として取得
     *
     * @param json {@link JSONObject}
     * @param key String
     * @return {@link String} 
     */
    public static String readString(JSONObject json, String key) {
        try {
            // 「key」:null or 「key」がない場合
            if (json.isNull(key)) {
                return null;
            }
            // isNull is true for an explicit JSON null and for a missing key, so both return null
            // above.
            return json.optString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 「1」か「0」として文字列化
     *
     * @param obj 入力値
     * @return String
     */
    public static String toFlagString(Object obj) {
        try {
            if (obj instanceof Boolean) {
                if ((boolean) obj) {
                    return "1";
                } else {
                    return "0";
                }
            } else {
                // Anything that is not a Boolean goes through String.valueOf, so null becomes
                // "null".
                return String.valueOf(obj);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * フラグ文字列が0以外か
     *
     * @param value フラグ文字列
     * @return boolean
     */
    public static boolean isNonZeroFlag(String value) {
        try {
            // A null value throws here and is reported as false.
            return ! value.equals("0");
        } catch (Exception e) {
            return false;
        }
    }
}
