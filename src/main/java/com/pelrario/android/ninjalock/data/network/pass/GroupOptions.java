/*
 * Holds a group's pass settings: three on/off switches, three maps of passes split by pass type
 * and keyed by pass index, and the periodic PIN change settings. fromJson builds an instance from
 * a server JSON object and routes each decoded Pass into the map for its type. toMap flattens the
 * instance back into form parameters with snake_case keys and one shared passes[n] index across
 * all three maps. copy, also reached through clone, deep-copies the maps, their passes and the
 * dates, so an edited copy can be compared against the original with diff and diffPasses, and the
 * dirty flag forces diff to report a change.
 */
package com.pelrario.android.ninjalock.data.network.pass;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * グループオプション情報
 */
public final class GroupOptions implements Cloneable {

    /**
     * 時間間隔タイプ
     */
    public enum IntervalType {
        /** 時間 */
        HOUR(1),
        /** 日 */
        DAY(2),
        /** 週 */
        WEEK(3),
        /** 月 */
        MONTH(4);

        public final int value;

        /**
         * Constructor
         *
         * @param value 列挙値
         */
        IntervalType(int value) {
            this.value = value;
        }

        /**
         * 列挙値をセットして列挙型を返す
         *
         * @param value 列挙値
         *
         * @return 列挙型
         */
        public static IntervalType fromValue(int value) {

            // Linear scan over the four constants; a value outside 1–4, such as 0 or 5, returns
            // null, which fromJson replaces with HOUR.
            for (IntervalType item: IntervalType.values()) {
                if (item.value == value) {
                    return item;
                }
            }

            return null;
        }
    }

    /** グループ ID */
    public int groupId;

    /** ピンコード（入室コード）無制限機能の有効化 */
    public boolean pinNoLimitEnabled;

    /** ピンコード（入室コード）期間指定機能の有効化 */
    public boolean pinPeriodEnabled;

    /** ピンコード（入室コード）NFC機能の有効化 */
    public boolean nfcEnabled;

    /** ピンコード（入退室コード）無制限リスト */
    public Map<Integer, Pass> pinNoLimitPasses = new HashMap<>();

    /** ピンコード（入退室コード）期間指定リスト */
    public Map<Integer, Pass> pinPeriodPasses = new HashMap<>();

    /** ピンコード（入退室コード）NFCリスト */
    public Map<Integer, Pass> nfcPasses = new HashMap<>();

    /** PIN コード自動変更機能の有効化 */
    public boolean pinCycleEnabled;

    /** PIN コード自動変更機能のタイプ */
    public IntervalType pinCycleIntervalType = IntervalType.HOUR;

    /** PIN コード自動変更時間のオフセット */
    public int pinCycleOffset;

    /** PIN コード自動変更の許容範囲 */
    public int pinCycleTolerance;

    /** PIN コード自動変更の期間開始 */
    public Date pinCycleLimitDateFrom;

    /** PIN コード自動変更の期間終了 */
    public Date pinCycleLimitDateTo;

    /** PIN コードの桁数 */
    public int pinCycleNumberOfDigits;

    /** 変更状態 */
    public boolean dirty;

    // -- Cloneable -------------------------------------------------------------------------------

    /**
     * インスタンス生成・複製
     *
     * @return 生成インスタンス
     */
    @Override
    public final Object clone() {
        // Delegates to copy, so a clone gets its own pass maps, Pass objects and Date instances
        // instead of sharing them with this object.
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
    public static GroupOptions fromJson(JSONObject json) {

        // Created before any parsing so that a null json, or an exception midway, still yields an
        // instance: fields read before the failure keep their parsed values and the rest keep
        // their field defaults, such as empty maps and HOUR.
        GroupOptions obj = new GroupOptions();

        if (json == null) {
            return obj;
        }

        try {
            // グループ ID
            obj.groupId = JsonHelper.readInt(json, "ninjalockGroupID");

            // ピンコード（入室コード）無制限機能の有効化
            obj.pinNoLimitEnabled = JsonHelper.readBoolean(json, "pinNoLimitEnable");

            // ピンコード（入室コード）期間指定機能の有効化
            obj.pinPeriodEnabled = JsonHelper.readBoolean(json, "pinPeriodEnable");

            // ピンコード（入室コード）NFC機能の有効化
            obj.nfcEnabled = JsonHelper.readBoolean(json, "nfcEnable");

            // ピンコード（入退室コード）
            JSONArray passArray = (json != null ? json.optJSONArray("NinjaLockForOptionDevicePasses") : null);
            // A missing or non-array pass list leaves all three maps empty.
            if (passArray != null) {
                for (int i = 0; i < passArray.length(); i++) {
                    // Each element is decoded on its own; passes that share a type and passIndex
                    // overwrite one another, so the later array element wins.
                    Pass pass = Pass.fromJson(passArray.optJSONObject(i));
                    switch (pass.passType) {
                        case PIN_NO_LIMIT: {
                            obj.pinNoLimitPasses.put(pass.passIndex, pass);
                            break;
                        }
                        case PIN_PERIOD: {
                            obj.pinPeriodPasses.put(pass.passIndex, pass);
                            break;
                        }
                        case NFC_ID: {
                            obj.nfcPasses.put(pass.passIndex, pass);
                            break;
                        }
                    }
                }
            }

            // （参考）PIN コード自動変更機能の有効化
            obj.pinCycleEnabled = JsonHelper.readBoolean(json, "pinCycleEnable");

            // （参考）PIN コード自動変更機能のタイプ
            obj.pinCycleIntervalType = IntervalType.fromValue(JsonHelper.readInt(json, "pinCycleIntervalType"));
            // fromValue returns null for any number outside 1–4; replacing it with HOUR keeps the
            // field non-null after parsing, matching the field default.
            if (null == obj.pinCycleIntervalType)
                obj.pinCycleIntervalType = IntervalType.HOUR;

            // （参考）PIN コード自動変更時間のオフセット
            obj.pinCycleOffset = JsonHelper.readInt(json, "pinCycleOffset");

            // （参考）PIN コード自動変更の許容範囲
            obj.pinCycleTolerance = JsonHelper.readInt(json, "pinCycleTolerance");

            // （参考）PIN コード自動変更の期間開始
            obj.pinCycleLimitDateFrom =
                AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "pinCycleLimitDateFrom"));

            // （参考）PIN コード自動変更の期間終了
            obj.pinCycleLimitDateTo =
                AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "pinCycleLimitDateTo"));

            // （参考）PIN コードの桁数
            obj.pinCycleNumberOfDigits = JsonHelper.readInt(json, "pinCycleNumberOfDigits");

        } catch (Exception e) {
            // Any exception ends parsing early, and the partly filled object is still returned
            // below instead of the error propagating.
            Guard.reset();
        }

        return obj;
    }

    /**
     * インスタンス生成・複製
     *
     * @return 生成インスタンス
     */
    public final GroupOptions copy() {

        GroupOptions obj = null;

        try {
            // Object.clone copies every field shallowly, so primitives, the enum and the dirty
            // flag are already carried over; the steps below replace the mutable references that
            // would otherwise be shared.
            obj = (GroupOptions)super.clone();

            // ピンコード（入室コード）無制限
            if (this.pinNoLimitPasses != null) {
                // A fresh map filled with Pass.copy results, so adding, removing or editing passes
                // in the copy leaves this object's map untouched; a null map stays null in the
                // copy.
                obj.pinNoLimitPasses = new HashMap<>();
                for (Map.Entry<Integer, Pass> entry: this.pinNoLimitPasses.entrySet()) {
                    obj.pinNoLimitPasses.put(entry.getKey(), entry.getValue().copy());
                }
            }

            // ピンコード（入室コード）期間指定
            if (this.pinPeriodPasses != null) {
                obj.pinPeriodPasses = new HashMap<>();
                for (Map.Entry<Integer, Pass> entry : this.pinPeriodPasses.entrySet()) {
                    obj.pinPeriodPasses.put(entry.getKey(), entry.getValue().copy());
                }
            }

            // ピンコード（入室コード）NFC
            if (this.nfcPasses != null) {
                obj.nfcPasses = new HashMap<>();
                for (Map.Entry<Integer, Pass> entry : this.nfcPasses.entrySet()) {
                    obj.nfcPasses.put(entry.getKey(), entry.getValue().copy());
                }
            }

            // PIN コード自動変更の期間開始
            if (pinCycleLimitDateFrom != null) {
                // Date is mutable, so each bound is cloned; a null bound is already null in the
                // shallow copy.
                obj.pinCycleLimitDateFrom = (Date)pinCycleLimitDateFrom.clone();
            }

            // PIN コード自動変更の期間終了
            if (pinCycleLimitDateTo != null) {
                obj.pinCycleLimitDateTo = (Date)pinCycleLimitDateTo.clone();
            }

        } catch (Exception e) {
            Guard.reset();
        }

        // obj is null only if super.clone itself failed; a failure while copying passes returns a
        // copy whose later maps and dates are still shared with this object.
        return obj;
    }

    /**
     * mapに変換
     *
     * @return map
     */
    public final Map<String, Object> toMap() {
        // Keys are snake_case form names, unlike the camelCase keys fromJson reads.
        Map<String, Object> map = new HashMap<>();

        // グループ ID
        map.put("ninjalock_group_id", groupId);

        // ピンコード（入室コード）無制限機能の有効化
        map.put("pin_no_limit_enable", pinNoLimitEnabled);

        // ピンコード（入室コード）期間指定機能の有効化
        map.put("pin_period_enable", pinPeriodEnabled);

        // ピンコード（入室コード）NFC機能の有効化
        map.put("nfc_enable", nfcEnabled);

        // ピンコード（入退室コード）無制限リスト
        int i = 0;
        // i is shared by all three loops, so indices run on across types: with two no-limit passes
        // and one NFC pass the keys are passes[0]…, passes[1]… and passes[2]…. Order within one
        // map follows HashMap iteration, not passIndex.
        for (Pass pass: pinNoLimitPasses.values()) {
            map.putAll(pass.toFormMap("passes", i++));
        }

        // ピンコード（入退室コード）期間指定リスト
        for (Pass pass: pinPeriodPasses.values()) {
            map.putAll(pass.toFormMap("passes", i++));
        }

        // ピンコード（入退室コード）NFCリスト
        for (Pass pass: nfcPasses.values()) {
            map.putAll(pass.toFormMap("passes", i++));
        }

        // （参考）PIN コード自動変更機能の有効化
        map.put("pin_cycle_enable", pinCycleEnabled);

        // （参考）PIN コード自動変更機能のタイプ
        if (pinCycleIntervalType != null)
            map.put("pin_cycle_interval_type", pinCycleIntervalType.value);

        // （参考）PIN コード自動変更時間のオフセット
        map.put("pin_cycle_offset", pinCycleOffset);

        // （参考）PIN コード自動変更の許容範囲
        map.put("pin_cycle_tolerance", pinCycleTolerance);

        // （参考）PIN コード自動変更の期間開始
        if (pinCycleLimitDateFrom != null)
            map.put("pin_cycle_limit_date_from", AppUtils.formatDateTimeUtc(pinCycleLimitDateFrom));

        // （参考）PIN コード自動変更の期間終了
        if (pinCycleLimitDateTo != null)
            map.put("pin_cycle_limit_date_to", AppUtils.formatDateTimeUtc(pinCycleLimitDateTo));

        // （参考）PIN コードの桁数
        map.put("pin_cycle_number_of_digits", pinCycleNumberOfDigits);

        return map;
    }

    /**
     * グループオプションの差分比較
     *
     * @param other 比較対象のグループオプション
     *
     * @return 差分フラグ
     */
    public final int diff(GroupOptions other) {

        // 自動変更関連の差分有無を取得
        boolean isEqual =
            pinCycleEnabled == other.pinCycleEnabled &&
            pinCycleIntervalType == other.pinCycleIntervalType &&
            pinCycleOffset == other.pinCycleOffset &&
            pinCycleTolerance == other.pinCycleTolerance &&
            AppUtils.areEqual(pinCycleLimitDateFrom, other.pinCycleLimitDateFrom) &&
            AppUtils.areEqual(pinCycleLimitDateTo, other.pinCycleLimitDateTo) &&
            pinCycleNumberOfDigits == other.pinCycleNumberOfDigits;

        // Only the periodic PIN change settings are compared here; passes and the three switches
        // are not, and any difference among the compared fields sets 0x2.
        int flags = 0;
        flags |= isEqual ? 0 : 0x2;

        // ダーティフラグがある場合は差分ありにする
        if (this.dirty || other.dirty) {
            // dirty on either side forces 0x2 even when every compared field matches, so a pending
            // local edit is never reported as unchanged.
            flags |= 0x2;
        }

        return flags;
    }

    /**
     * パスリストの差分比較
     *
     * 0x1: パスID の差分, 0x2: パス内容の差分または追加・削除, 0x4: 名称等の差分または追加・削除
     *
     * @param map1 パスマップ
     * @param map2 比較対象のパスマップ
     *
     * @return 差分フラグ
     */
    public static int diffPasses(Map<Integer, Pass> map1, Map<Integer, Pass> map2) {
        boolean hasNewOrOld = false;
        boolean compared = false;
        boolean hasPassChanges = false;
        boolean hasMetaChanges = false;
        int flags = 0;

        // Both maps empty gives 0. map1 empty with map2 non-empty counts as added passes and, not
        // being compared, returns 0x2 | 0x4 = 0x6.
        if (map1.size() == 0) {
            hasNewOrOld = map2.size() > 0;
            compared = !hasNewOrOld;
        } else if (map2.size() == 0 || map1.size() != map2.size()) {
            // Differing sizes, or map2 empty while map1 is not, skip the per-key walk and likewise
            // return 0x6.
            hasNewOrOld = true;
        } else {
            compared = true;
            // Same size: walks map1's keys, and 0x1 accumulates across keys. A key absent from
            // map2 stops the walk and turns the result into at least 0x6.
            for (int key: map1.keySet()) {
                Pass pass1 = map1.get(key);
                Pass pass2 = map2.get(key);
                if (pass1 == null || pass2 == null) {
                    hasNewOrOld = true;
                    compared = false;
                    break;
                }
                // パスIDに差分があるか
                if (pass1.passId != pass2.passId) {
                    flags |= 0x1;
                }
                // パスの状態に差分があるか
                hasPassChanges = !(
                    pass1.passType == pass2.passType &&
                    pass1.passIndex == pass2.passIndex &&
                    AppUtils.areEqual(pass1.pinCode, pass2.pinCode) &&
                    AppUtils.areEqual(pass1.nfcSerial, pass2.nfcSerial) &&
                    AppUtils.areEqual(pass1.periodStart, pass2.periodStart) &&
                    AppUtils.areEqual(pass1.periodEnd, pass2.periodEnd) &&
                    pass1.available == pass2.available
                );
                // Name, image and note changes set 0x4 rather than 0x2; for example, renaming a
                // pass that keeps the same PIN code yields 0x4 only.
                hasMetaChanges = !(
                    AppUtils.areEqual(pass1.name, pass2.name) &&
                    AppUtils.areEqual(pass1.image, pass2.image) &&
                    AppUtils.areEqual(pass1.note, pass2.note)
                );
                if (hasPassChanges) {
                    flags |= 0x2;
                }
                if (hasMetaChanges) {
                    flags |= 0x4;
                }
                // Once both 0x2 and 0x4 are set the walk stops, so 0x1 reflects only the keys
                // visited before that point.
                if ((flags & 0x2) != 0 && (flags & 0x4) != 0) {
                    break;
                }
            }
        }

        // compared is false only when the maps could not be matched key by key; hasNewOrOld is
        // then also true, so this 0x2 always comes together with 0x4.
        if (!compared) {
            flags |= 0x2;
        }

        if (hasNewOrOld) {
            flags |= 0x4;
        }

        return flags;
    }

    /**
     * キーが指定パスタイプに該当するパスマップを返却
     *
     * @param passType パスタイプ
     *
     * @return パスマップ
     */
    public final Map<Integer, Pass> getPassMap(Pass.PassType passType) {
        Map<Integer, Pass> passMap = null;

        // Each type maps to its field; the returned map is the live field, not a copy, so changes
        // made through it change this object.
        switch (passType) {
            case PIN_NO_LIMIT:
                passMap = pinNoLimitPasses;
                break;
            case PIN_PERIOD:
                passMap = pinPeriodPasses;
                break;
            case NFC_ID:
                passMap = nfcPasses;
                break;
        }

        return passMap;
    }

    /**
     * キーが指定パスタイプに該当するパスリストを作成して返却
     *
     * @param passType パスタイプ
     *
     * @return パスリスト
     */
    public final List<Pass> getPassList(Pass.PassType passType) {
        // キーが指定パスタイプに該当するパスリストの作成
        Map<Integer, Pass> passMap = getPassMap(passType);
        // Copies the map's values into a new list, so the list can be sorted or altered without
        // touching the map; the Pass objects themselves are shared.
        List<Pass> passList = new ArrayList<>(passMap.values());

        return passList;
    }
}
