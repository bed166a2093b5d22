/*
 * Holds the base lock settings read from device JSON, such as auto-lock, turn direction, firmware
 * version and keybox password, plus double-key state that Device fills in from app preferences.
 * fromJson reads the JSON, copy gives a copy whose id list changes apart from the source, and
 * reset restores default auto-lock and turn values.
 */
package com.pelrario.android.ninjalock.data.network.device;

import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockSettings implements Cloneable {
    public boolean autoLock;
    public TurnMode turnMode;
    public int autoLockTime;
    public boolean autoOpen;
    public boolean doubleKeyEnabled;
    public ArrayList<Integer> doubleKeyIds;
    public boolean enabled;
    public String firmwareVersion;
    public boolean keyboxEnable;
    public String fixedPassword;

    /**
     * The numeric values match the JSON turnMode field.
     */
    public enum TurnMode {
        LEFT(0), RIGHT(1);
        
        public final int value;

        private TurnMode(int value) {
            this.value = value;
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Returns the settings even when parsing throws, with the fields read before the failure
     * filled in.
     */
    public static LockSettings fromJson(JSONObject jsonObject) {
        LockSettings lockSettings = new LockSettings();
        try {
            lockSettings.parseJson(jsonObject);
        } catch (Exception e) {
            Guard.reset();
        }
        return lockSettings;
    }

    public void parseJson(JSONObject jsonObject) {
        JSONObject keyboxSetting = null;
        this.autoLock = JsonHelper.readBoolean(jsonObject, "autoLock");
        this.autoLockTime = JsonHelper.readInt(jsonObject, "autoLockTime");
        this.autoOpen = JsonHelper.readBoolean(jsonObject, "autoOpen");
        // Only 0 maps to LEFT; any other number maps to RIGHT.
        this.turnMode = JsonHelper.readInt(jsonObject, "turnMode") == TurnMode.LEFT.value ? TurnMode.LEFT : TurnMode.RIGHT;
        this.firmwareVersion = JsonHelper.readString(jsonObject, "firmwareVersion");
        this.keyboxEnable = JsonHelper.readBoolean(jsonObject, "keyboxEnable");
        // Prefers the first element of a KeyboxSettings array and falls back to a single
        // KeyboxSetting object; with neither, fixedPassword keeps its prior value.
        if (jsonObject != null) {
            JSONArray optJSONArray = jsonObject.optJSONArray("KeyboxSettings");
            if (optJSONArray == null) {
                keyboxSetting = jsonObject.optJSONObject("KeyboxSetting");
            } else {
                keyboxSetting = optJSONArray.optJSONObject(0);
            }
        }
        if (keyboxSetting != null) {
            // org.json optString gives an empty string when the key is missing.
            this.fixedPassword = keyboxSetting.optString("fixedPassword");
        }
    }

    /**
     * Shallow clone plus a fresh doubleKeyIds list, so adding or removing ids on the copy leaves
     * this list untouched; returns null only if clone throws.
     */
    public LockSettings copy() {
        LockSettings lockSettings = null;
        try {
            lockSettings = (LockSettings) super.clone();
            if (this.doubleKeyIds != null) {
                lockSettings.doubleKeyIds = new ArrayList<>();
                for (Integer num : this.doubleKeyIds) {
                    lockSettings.doubleKeyIds.add(num);
                }
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return lockSettings;
    }

    /**
     * Restores auto-lock off with a time of 10, auto-open off and LEFT turn mode; double-key,
     * firmware and keybox fields are left as they are.
     */
    public void reset() {
        this.autoLock = false;
        this.autoLockTime = 10;
        this.autoOpen = false;
        this.turnMode = TurnMode.LEFT;
    }
}
