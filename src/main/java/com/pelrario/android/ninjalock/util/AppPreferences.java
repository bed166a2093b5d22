/*
 * Reads and writes app settings through the NinjaLockApp preference accessors, with one static
 * method per setting. The simple getters check hasPref first, so an unset key gives a fixed
 * default. Several flags are stored inverted (Hide..., ...Disabled) so that an absent key reads as
 * on. Lists and sets of key IDs and per-key dates are packed into comma-separated strings and
 * parsed back. Parse failures are swallowed, so those getters return whatever was parsed before
 * the error, or an empty collection. One method writes to a separate shared_setting preference
 * file instead.
 */
package com.pelrario.android.ninjalock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.data.network.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * アプリケーション設定領域データ管理
 *
 */
public final class AppPreferences {

    ////////// ログイン設定

    /**
     * 最後のログイン時のversionCode取得
     *
     * @return 直前のログイン成功時のバージョンコード
     */
    public static int getLastLoginVersionCode() {
        // Returns 0 when this key has never been written.
        if (NinjaLockApp.getInstance().hasPref("LastLoginVersionCode")) {
            return NinjaLockApp.getInstance().getIntPref("LastLoginVersionCode");
        }
        return 0;
    }

    /**
     * ログインID 保存
     *
     * @param value 入力値
     */
    public static void setUserLoginId(String value) {
        NinjaLockApp.getInstance().setPref("UserLoginID", value);
    }

    /**
     * ログインID文字列取得
     *
     * @return ログインID文字列
     */
    public static String getUserLoginId() {
        // An absent login ID yields an empty string rather than null, so callers can use it
        // without a null check.
        if (NinjaLockApp.getInstance().hasPref("UserLoginID")) {
            return NinjaLockApp.getInstance().getPref("UserLoginID");
        }
        return "";
    }

    /**
     * 認証情報 保存
     *
     * @param value 入力値
     */
    public static void setUserPassword(String value) {
        NinjaLockApp.getInstance().setPref("UserPassword", value);
    }

    /**
     * 認証情報文字列取得
     *
     * @return 認証情報文字列
     */
    public static String getUserPassword() {
        // Same empty-string fallback as the login ID.
        if (NinjaLockApp.getInstance().hasPref("UserPassword")) {
            return NinjaLockApp.getInstance().getPref("UserPassword");
        }
        return "";
    }

    /**
     * 自動ログイン有効か
     *
     * @return 自動ログインON/OFF
     */
    public static boolean isAutoLoginEnabled() {
        // Auto-login is on by default; only a stored false turns it off.
        if (NinjaLockApp.getInstance().hasPref("AutoLoginEnabled")) {
            return NinjaLockApp.getInstance().getBoolPref("AutoLoginEnabled");
        }
        return true;
    }

    ////////// NinjaEntrance

    /**
     * NinjaEntrance表示設定
     *
     * @return NinjaEntranceのON/OFF
     */
    public static boolean isNinjaEntranceShown() {
        if (NinjaLockApp.getInstance().hasPref("HideNinjaEntrance")) {
            // 非表示フラグを反転
            return !NinjaLockApp.getInstance().getBoolPref("HideNinjaEntrance");
        }
        // No flag saved yet, so the entrance counts as shown.
        return true;
    }

    /**
     * NinjaEntrance自動オープン設定
     *
     * @return NinjaEntranceのON/OFF
     */
    public static boolean isNinjaEntranceAutoOpen() {
        if (NinjaLockApp.getInstance().hasPref("NinjaEntranceAutoOpenDisabled")) {
            // 自動オープン無効フラグを反転
            return !NinjaLockApp.getInstance().getBoolPref("NinjaEntranceAutoOpenDisabled");
        }
        return true;
    }

    /**
     * NinjaEntrance音声設定
     *
     * @return NinjaEntrance OPEN時の音声のON/OFF
     */
    public static boolean isNinjaEntranceSoundEnabled() {
        if (NinjaLockApp.getInstance().hasPref("NinjaEntranceSoundDisabled")) {
            // 音声無効フラグを反転
            return !NinjaLockApp.getInstance().getBoolPref("NinjaEntranceSoundDisabled");
        }
        return true;
    }

    ////////// アプリケーション設定

    /**
     * リストソート方式
     */
    public enum SortMode {
        /**
         * Codes 0 and 1 are what gets persisted under ListSortMode, so they must stay stable if
         * constants are reordered or added.
         */
        ByName(0),
        ByDate(1);

        /**
         * モード
         */
        final int code;

        SortMode(int code) {
            this.code = code;
        }

        /**
         * フラグに対応した{@link SortMode}を取得
         *
         * @param code int
         * @return {@link SortMode}
         */
        public static SortMode fromCode(int code) {
            // Linear scan over the constants; an unknown code returns null rather than throwing,
            // so callers must handle null.
            for (SortMode d : SortMode.values()) {
                if (d.code == code) {
                    return d;
                }
            }
            return null;
        }
    }

    /**
     * リストのソート順を設定
     *
     * @param sortMode ソート順
     */
    public static void setListSortMode(SortMode sortMode) {
        // sortMode must not be null, since its code is read directly; the code is stored, not the
        // ordinal or the name.
        NinjaLockApp.getInstance().setIntPref("ListSortMode", sortMode.code);
    }

    /**
     * リストのソート順を取得
     *
     * @return SortMode
     */
    public static SortMode getListSortMode() {
        // Any stored value other than 0 or 1, including whatever getIntPref yields for an unset
        // key, makes fromCode return null, and that falls back to ByName.
        final SortMode sortMode = SortMode.fromCode(NinjaLockApp.getInstance().getIntPref("ListSortMode"));
        return sortMode == null ? SortMode.ByName : sortMode;
    }

    /**
     * シンプル操作ボタンを使うか取得
     *
     * @return シンプル操作ボタンを使うか
     */
    public static boolean isUseSimpleOperationButtonEnabled() {
        if (NinjaLockApp.getInstance().hasPref("UseSimpleOperationButtonEnabled")) {
            return NinjaLockApp.getInstance().getBoolPref("UseSimpleOperationButtonEnabled");
        }
        // Simple operation buttons are on unless false was saved.
        return true;
    }

    /**
     * シンプル操作ボタンを使うか フラグ保存
     *
     * @param value 入力値
     */
    public static void setUseSimpleOperationButton(boolean value) {
        NinjaLockApp.getInstance().setBoolPref("UseSimpleOperationButtonEnabled", value);
    }

    /**
     * 前回使用した鍵の表示設定取得
     *
     * @return 前回使用した鍵を表示するか
     */
    public static boolean isLastKeyDisplayEnabled() {
        if (NinjaLockApp.getInstance().hasPref("LastKey_DisplayEnabled")) {
            return NinjaLockApp.getInstance().getBoolPref("LastKey_DisplayEnabled");
        }
        return true;
    }

    /**
     * 前回使用した鍵ID 保存
     *
     * @param keyId 入力値
     */
    public static void setLastKeyId(int keyId) {
        NinjaLockApp.getInstance().setIntPref("LastKey_ID", keyId);
    }

    /**
     * 最終OPEN表示用日時
     *
     * @return OPEN日時
     */
    public static Date getLastSelectDate(int keyId) {
        // Re-parses the whole preference string on every call and returns null when keyId has no
        // entry.
        return readLastSelectDates().get(keyId);
    }

    /**
     * 鍵IDごとの最終選択日時を読込
     *
     * @return 鍵IDと日時のマップ
     */
    private static Map<Integer, Date> readLastSelectDates() {
        Map<Integer, Date> dateMap = new HashMap<>();
        try {
            final String pref = NinjaLockApp.getInstance().getPref("LastSelectDates");
            if (pref != null) {
                // The expected format is id=millis pairs separated by commas; e.g. "5=1000,7=2000"
                // gives {5: Date(1000), 7: Date(2000)}. A malformed entry throws, the catch ends
                // the loop, and entries parsed before it are kept.
                final String[] split = pref.split(",");
                for (String s : split) {
                    final String[] l = s.split("=");
                    dateMap.put(Integer.parseInt(l[0]), new Date(Long.parseLong(l[1])));
                }
            }
        } catch (Exception ignored) {
        }
        return dateMap;
    }

    /**
     * お気に入りの表示用鍵ID
     */
    public static void setFavoriteKey(int keyId, boolean isFavorite) {
        // Read-modify-write of the whole set: adding an ID already present or removing an absent
        // one leaves the set unchanged, though the string is still rewritten.
        Set<Integer> keyIds = readFavoriteKeys();
        if (isFavorite) {
            keyIds.add(keyId);
        } else {
            keyIds.remove(keyId);
        }
        // Joins in HashSet iteration order, so the stored order is unspecified; an empty set is
        // stored as "".
        String strKeyIds = TextUtils.join(",", keyIds);
        NinjaLockApp.getInstance().setPref("Favorite_Keys", strKeyIds);
    }

    /**
     * お気に入りの表示用鍵ID
     *
     * @return お気に入りか
     */
    public static boolean isFavoriteKey(int keyId) {
        return readFavoriteKeys().contains(keyId);
    }

    /**
     * お気に入りに登録された鍵ID取得
     *
     * @return 鍵IDのセット
     */
    private static Set<Integer> readFavoriteKeys() {
        Set<Integer> keyIds = new HashSet<>();
        try {
            String pref = NinjaLockApp.getInstance().getPref("Favorite_Keys");
            if (pref != null) {
                // An empty stored string splits into a single "", which parseInt rejects, so an
                // emptied favorites list reads back as an empty set through the catch.
                final String[] split = pref.split(",");
                for (String s : split) {
                    keyIds.add(Integer.parseInt(s));
                }
            }
        } catch (Exception ignored) {
        }
        return keyIds;
    }

    /**
     * 画像ハッシュを読込みデバイスに設定
     *
     * @param device {@link Device}
     * @return ハッシュ文字列
     */
    public static String loadImageHash(Device device) {
        // Side effect: overwrites device.label with the hash stored under ninjalockImageHash_ plus
        // the device ID, and returns that same value.
        device.label = NinjaLockApp.getInstance().getPref("ninjalockImageHash_" + device.deviceId);
        return device.label;
    }

    ////////// ダブルキー設定

    /**
     * ダブルキー設定を記録
     *
     * @param keyId   鍵ID
     * @param enabled 有効か
     */
    public static void setDoubleKeyEnabled(int keyId, boolean enabled) {
        // The key is per lock; e.g. keyId 12 gives DoubleKeySetting_12_Enabled.
        NinjaLockApp.getInstance().setBoolPref("DoubleKeySetting_" + keyId + "_Enabled", enabled);

        // Disabling also clears the sub-key list by storing an empty string, so getDoubleKeyList
        // returns an empty list afterwards.
        if (!enabled) {
            setDoubleKeyList(keyId, new ArrayList<>());
        }
    }

    /**
     * ダブルキーリストを保存
     *
     * @param keyId   入力鍵ID
     * @param subKeys 鍵IDのリスト
     */
    public static void setDoubleKeyList(int keyId, ArrayList<Integer> subKeys) {
        // Comma-joined in list order; e.g. [3, 8] becomes "3,8" and an empty list becomes "".
        final String pref = TextUtils.join(",", subKeys);
        NinjaLockApp.getInstance().setPref("DoubleKeySetting_" + keyId + "_List", pref);
    }

    /**
     * ダブルキーの設定取得
     *
     * @param keyId 入力鍵ID
     * @return 鍵IDのリスト
     */
    public static ArrayList<Integer> getDoubleKeyList(int keyId) {
        ArrayList<Integer> keyIds = new ArrayList<>();
        try {
            final String pref = NinjaLockApp.getInstance().getPref("DoubleKeySetting_" + keyId + "_List");
            if (pref != null) {
                // For "", the split gives [""], parseInt throws and the empty list is returned.
                // For "4,x", the list [4] is returned, since the catch keeps what was already
                // parsed.
                final String[] split = pref.split(",");
                for (String s : split) {
                    keyIds.add(Integer.parseInt(s));
                }
                return keyIds;
            }
        } catch (Exception ignored) {
        }
        return keyIds;
    }

    /**
     * 共有設定に文字列を保存
     *
     * @param key   キー
     * @param value 値
     */
    public static void saveSharedSetting(String key, String value) {
        // Uses a separate private preference file named shared_setting rather than the
        // NinjaLockApp accessors.
        SharedPreferences preferences = NinjaLockApp.getInstance().getSharedPreferences("shared_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }
}
