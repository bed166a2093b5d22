/*
 * Represents one pass, a PIN or NFC entry code with its type, slot index, validity period and
 * availability, plus display data such as name, note and image. fromJson decodes the server's
 * camelCase JSON, and toFormMap encodes the pass as indexed form parameters, which
 * GroupOptions.toMap merges. copy gives an independent copy used when GroupOptions is deep-copied.
 * Static helpers validate a candidate name or code for a given type, and PassNameComparator sorts
 * passes by name.
 */
package com.pelrario.android.ninjalock.data.network.pass;

import android.graphics.Bitmap;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * パス構造体:
 * 各パスの情報を扱う
 */
public final class Pass implements Cloneable {

    /**
     * パスタイプ
     */
    public enum PassType {
        PIN_NO_LIMIT(1),
        PIN_PERIOD(2),
        NFC_ID(3);

        final int value;

        PassType(int value) {
            this.value = value;
        }

        /**
         * Returns null for any number outside 1–3, so a decoded pass may have no type.
         */
        public static PassType fromValue(int value) {
            for (PassType passType : PassType.values()) {
                if (passType.value == value) {
                    return passType;
                }
            }
            return null;
        }
    }

    /** パスID */
    public int passId;

    /** パスインデックス */
    public int passIndex;

    /** パス名 */
    public String name = "";

    /** パスタイプ */
    public PassType passType;

    /** ピンコード */
    public String pinCode = "";

    /** NFCシリアル */
    public String nfcSerial = "";

    /** 期間開始 */
    public Date periodStart;

    /** 期間終了 */
    public Date periodEnd;

    /** 利用可否 */
    public boolean available = true;

    /** メモ */
    public String note;

    /** 画像 */
    public Bitmap image;

    // -- Overrides -------------------------------------------------------------------------------

    /**
     * インスタンス生成・複製
     *
     * @return 生成インスタンス
     */
    @Override
    public final Object clone() {
        // Delegates to copy, so period dates are cloned rather than shared.
        return copy();
    }

    // -- decodable -------------------------------------------------------------------------------

    /**
     * 復元
     *
     * @param json     JSON
     *
     * @return 復元後の構造体
     */
    public static Pass fromJson(JSONObject json) {

        // Created first so that a failure at any step returns the fields read so far, with
        // defaults for the rest: empty strings, available true and null dates.
        Pass obj = new Pass();

        try {
            // パスID
            obj.passId = JsonHelper.readInt(json, "passId");

            // パス名
            obj.name = JsonHelper.readString(json, "name");

            // パスタイプ
            obj.passType = PassType.fromValue(JsonHelper.readInt(json, "passType"));

            // パスインデックス
            obj.passIndex = JsonHelper.readInt(json, "passIndex");

            // ピンコード
            obj.pinCode = JsonHelper.readString(json, "pinCode");

            // NFC
            JSONObject nfcObj = json.optJSONObject("NFC");
            // The serial lives in a nested NFC object; without it, nfcSerial stays the empty
            // string.
            if (nfcObj != null) {
                // NFCシリアル
                obj.nfcSerial = JsonHelper.readString(nfcObj, "serial");
            }

            // 期間開始
            obj.periodStart = AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "periodStart"));

            // 期間終了
            obj.periodEnd = AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "periodEnd"));

            // 利用可否
            obj.available = JsonHelper.readBoolean(json, "isAvailable");

        } catch (Exception e) {
            // Exceptions are swallowed, including the one a null json raises by optJSONObject at
            // the latest, so the caller always gets a non-null Pass.
            Guard.reset();
        }

        return obj;
    }

    /**
     * インスタンス生成・複製
     *
     * @return 生成インスタンス
     */
    public final Pass copy() {

        Pass obj = null;

        try {
            // Shallow copy first: strings are immutable and the Bitmap image stays shared between
            // copies, while the mutable dates are replaced below; obj stays null if this clone
            // fails.
            obj = (Pass)super.clone();

            // 期間
            if (periodStart != null) {
                obj.periodStart = (Date)periodStart.clone();
            }
            if (periodEnd != null) {
                obj.periodEnd = (Date)periodEnd.clone();
            }

        } catch (Exception e) {
            Guard.reset();
        }

        return obj;
    }

    /**
     * フォームパラメータに変換
     *
     * @param frontPath パラメータキーのフロントパス
     * @param index     インデックス
     *
     * @return map
     */
    public final Map<String, Object> toFormMap(String frontPath, int index) {
        Map<String, Object> map = new HashMap<>();
        // Keys take the form frontPath[index][field], for example passes[2][pin_code] for
        // frontPath passes and index 2; Locale.ENGLISH keeps the index in ASCII digits whatever
        // the device locale.
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "id"), passId);
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "name"), name);
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "pass_type"), passType.value);
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "pass_index"), passIndex);
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "pin_code"), pinCode);
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "nfc_serial"), nfcSerial);
        // Dates go through AppUtils.formatDateTimeUtc even when null, so that helper's result for
        // null decides what is sent.
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "period_start"), AppUtils.formatDateTimeUtc(periodStart));
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "period_end"), AppUtils.formatDateTimeUtc(periodEnd));
        map.put(String.format(Locale.ENGLISH, "%s[%d][%s]", frontPath, index, "is_available"), available);
        return map;
    }

    /**
     * パス名の検証
     *
     * @param name パス名
     *
     * @return valid 正:OK/負:NG
     */
    public static boolean isValidName(String name) {
        // Accepts 1 to 20 UTF-16 chars; null or empty fails.
        return (name != null && name.length() > 0 && name.length() <= 20);
    }

    /**
     * パスコードの検証
     *
     * @param code     パスコード
     * @param passType パスタイプ
     *
     * @return valid 正:OK/負:NG
     */
    public static boolean isValidCode(String code, PassType passType) {

        boolean valid = false;

        switch (passType) {
            case PIN_NO_LIMIT:
            case PIN_PERIOD:
                // PIN:4～8桁の数字
                if (code != null) {
                    // A PIN must be 4 to 8 characters, all digits: 0123 passes, while 123 and 12a4
                    // fail. matches tests the whole string, so the * still rejects any non-digit.
                    valid = code.length() >= 4 & code.length() <= 8;
                    valid &= code.matches("[0-9]*");
                }
                break;
            case NFC_ID:
                // NFC:HEX文字列
                if (code != null) {
                    // Must be non-empty and accepted by AppUtils.hexToBytes; the non-short-circuit
                    // & calls hexToBytes even for an empty string, but the length check alone
                    // still makes the result false.
                    valid = code.length() > 0 & AppUtils.hexToBytes(code) != null;
                }
                break;
        }

        return valid;
    }

    /**
     * パスコードサイズの取得
     *
     * @param passType パスタイプ
     *
     * @return パスコードサイズ
     */
    public static int getMaxLength(PassType passType) {

        int size = 0;

        // Returns 50 for both PIN types and 200 for NFC.
        switch (passType) {
            case PIN_NO_LIMIT:
            case PIN_PERIOD:
                // PIN コード（入退室コード）：50
                size = 50;
                break;
            case NFC_ID:
                // NFC（入退室コード）：200
                size = 200;
                break;
        }

        return size;
    }

    /***
     * 名前を比較するComparator
     */
    public final static class PassNameComparator implements Comparator<Object> {

        @Override
        public final int compare(Object o1, Object o2) {
            // Both arguments are cast to Pass, and names are compared with String.compareTo, so
            // the order is case-sensitive by UTF-16 code unit; for example, B sorts before a.
            Pass ninjalock1 = (Pass)o1;
            Pass ninjalock2 = (Pass)o2;
            return ninjalock1.name.compareTo(ninjalock2.name);
        }
    }
}
