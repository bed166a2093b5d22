/*
 * Models a lock or lock group read from server JSON, with comparators for ordering device lists
 * and methods that compare two copies of a device. parseJson clears every field and then fills
 * them. The settings subclass is chosen from the integer part of version, and double-key state
 * comes from app preferences keyed by deviceId. copy gives a deep copy. diffAgainst and
 * diffCommands compare this device with another, the first as yes/no answers and the second as a
 * list of OperationLog entries. The comparators read AppPreferences favorite and last-select data
 * on every comparison.
 */
package com.pelrario.android.ninjalock.data.network.device;

import android.graphics.Bitmap;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.OperationLog.OperationType;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.device.setting.SettingFlags;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Device implements Cloneable {
    public int deviceId;
    public boolean isGroup;
    /**
     * The integer part is the settings type returned by getType; e.g. 1.5 gives type 1 and a
     * LockConfig.
     */
    public double version;
    public String displayName;
    public String serialNumber;
    public String bleName;
    /**
     * Null when getType is not 0, 1 or 2; for types 1 and 2 it holds the LockConfig or TimerConfig
     * subclass that diffAgainst and diffCommands cast to.
     */
    public LockSettings settings;
    public AuthRelation info;
    /**
     * parseJson leaves this null; copy deep-copies it when set.
     */
    public ArrayList<Device> members;
    /**
     * A parse that gets this far leaves it a list, empty when the JSON has no Keypads array;
     * diffCommands looks only at its first entry.
     */
    public ArrayList<NinjaLockDevice> keypads;
    public boolean entrance;
    public boolean inhibitRemote;
    public double entranceDistance;
    public NinjaLockConnection status;
    public String label = "";
    public Bitmap thumbnail;
    public boolean selected;
    public String timeZone;

    /**
     * Orders devices by ascending deviceId; the other comparators use compareById as their last
     * tie-break, so distinct ids never compare equal there.
     */
    public static final class IdComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            return compareById((Device) obj, (Device) obj2);
        }

        public static int compareById(Device device, Device device2) {
            return Integer.valueOf(device.deviceId).compareTo(Integer.valueOf(device2.deviceId));
        }
    }

    /**
     * Sorts favorites first, then devices that have a stored last-select date ahead of those
     * without, then by id. Each comparison reads two dates from AppPreferences.
     */
    public static final class DateComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            Device device = (Device) obj;
            Device device2 = (Device) obj2;
            int compareGrouped = GroupFirstComparator.compareGrouped(device, device2);
            if (compareGrouped != 0) {
                return compareGrouped;
            }
            Date lastSelectDate = AppPreferences.getLastSelectDate(device.deviceId);
            Date lastSelectDate2 = AppPreferences.getLastSelectDate(device2.deviceId);
            if (lastSelectDate == null && lastSelectDate2 == null) {
                compareGrouped = 0;
            } else if (lastSelectDate == null) {
                compareGrouped = 1;
            } else if (lastSelectDate2 == null) {
                compareGrouped = -1;
            } else {
                // Descending order, so the most recently selected device comes first among dated
                // devices.
                compareGrouped = lastSelectDate2.compareTo(lastSelectDate);
            }
            if (compareGrouped != 0) {
                return compareGrouped;
            }
            compareGrouped = IdComparator.compareById(device, device2);
            return compareGrouped;
        }
    }

    /**
     * Puts favorite keys before other devices and returns 0 for two favorites or two
     * non-favorites, so the other comparators fall through to their own ordering.
     */
    public static final class GroupFirstComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            return compareGrouped((Device) obj, (Device) obj2);
        }

        public static int compareGrouped(Device device, Device device2) {
            int i = 0;
            boolean isFavoriteKey = AppPreferences.isFavoriteKey(device.deviceId);
            boolean isFavoriteKey2 = AppPreferences.isFavoriteKey(device2.deviceId);
            if (isFavoriteKey == isFavoriteKey2) {
                return 0;
            }
            // Exactly one of the two is a favorite here; e.g. favorite first and plain second
            // gives -1, placing the favorite earlier.
            if (isFavoriteKey && !isFavoriteKey2) {
                i = -1;
            } else if (!isFavoriteKey && isFavoriteKey2) {
                i = 1;
            }
            return i;
        }
    }

    /**
     * Favorites first, then displayName in String.compareTo order, which is case-sensitive
     * (uppercase sorts before lowercase), then id.
     */
    public static final class NameComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj2) {
            Device device = (Device) obj;
            Device device2 = (Device) obj2;
            int compareGrouped = GroupFirstComparator.compareGrouped(device, device2);
            if (compareGrouped != 0) {
                return compareGrouped;
            }
            // Both devices need a non-null displayName.
            compareGrouped = device.displayName.compareTo(device2.displayName);
            if (compareGrouped != 0) {
                return compareGrouped;
            }
            compareGrouped = IdComparator.compareById(device, device2);
            return compareGrouped;
        }
    }

    /**
     * Returns a Device even when parsing throws: the exception goes to Guard.reset(), fields read
     * before the failure keep their values, and the rest stay at the defaults set at the start of
     * parseJson.
     */
    public static Device fromJson(JSONObject jsonObject) {
        Device device = new Device();
        try {
            device.parseJson(jsonObject);
        } catch (Exception e) {
            Guard.reset();
        }
        return device;
    }

    /**
     * Clears every field first, so reusing an instance keeps nothing from an earlier parse;
     * deviceId and version must be read before settings, which depend on both.
     */
    public final void parseJson(JSONObject jsonObject) {
        this.deviceId = 0;
        this.isGroup = false;
        this.version = 0.0d;
        this.displayName = null;
        this.serialNumber = null;
        this.bleName = null;
        this.settings = null;
        this.members = null;
        this.thumbnail = null;
        this.label = "";
        this.timeZone = null;
        this.status = null;
        this.entrance = false;
        this.inhibitRemote = false;
        this.entranceDistance = 0.0d;
        this.selected = false;
        this.info = null;
        this.keypads = null;
        this.deviceId = JsonHelper.readInt(jsonObject, "id");
        this.isGroup = JsonHelper.readBoolean(jsonObject, "isGroup");
        // A missing version gives 0.0, which selects the base LockSettings.
        this.version = jsonObject.optDouble("version", 0.0d);
        this.displayName = JsonHelper.readString(jsonObject, "displayName");
        this.serialNumber = JsonHelper.readString(jsonObject, "serialNumber");
        this.bleName = JsonHelper.readString(jsonObject, "bleName");
        // the integer part of the version selects the settings type
        LockSettings parse = getType() == 0 ? LockSettings.fromJson(jsonObject) : getType() == 1 ? LockConfig.parse(jsonObject) : getType() == 2 ? TimerConfig.parse(jsonObject) : null;
        // Double-key state comes from app preferences rather than the JSON, e.g. key
        // DoubleKeySetting_42_Enabled for device 42; the id list is loaded only when that flag is
        // on, otherwise doubleKeyIds stays null.
        if (parse != null) {
            parse.doubleKeyEnabled = NinjaLockApp.getInstance().getBoolPref("DoubleKeySetting_" + this.deviceId + "_Enabled");
            if (parse.doubleKeyEnabled) {
                parse.doubleKeyIds = AppPreferences.getDoubleKeyList(this.deviceId);
            }
        }
        this.settings = parse;
        this.timeZone = JsonHelper.readString(jsonObject, "timeZoneInfo");
        // An empty time zone string is stored as null.
        if (this.timeZone.length() == 0) {
            this.timeZone = null;
        }
        this.info = AuthRelation.fromJson(jsonObject);
        this.entrance = JsonHelper.readBoolean(jsonObject, "isEntrance");
        this.inhibitRemote = JsonHelper.readBoolean(jsonObject, "inhibitRemoteOperation");
        // Unlike version, no default is passed, so a missing key yields NaN from org.json.
        this.entranceDistance = jsonObject.optDouble("entranceDistance");
        // Each element of the Keypads array becomes a NinjaLockDevice; an absent array leaves an
        // empty list, not null.
        this.keypads = new ArrayList<>();
        JSONArray optJSONArray = jsonObject.optJSONArray("Keypads");
        if (optJSONArray != null) {
            for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                NinjaLockDevice ninjaLockDevice = new NinjaLockDevice(optJSONArray.optJSONObject(i2));
                this.keypads.add(ninjaLockDevice);
            }
        }
    }

    /**
     * Starts from Object.clone, which copies fields shallowly, then replaces settings, members,
     * info and keypads with their own copies, so edits to the result do not reach this device;
     * thumbnail, status and other references stay shared. On an exception the result is the clone
     * with whatever was replaced so far, or null if clone itself threw.
     */
    public final Device copy() {
        Device device = null;
        try {
            device = (Device) super.clone();
            if (this.settings != null) {
                device.settings = this.settings.copy();
            }
            if (this.members != null) {
                device.members = new ArrayList<>();
                for (Device member : this.members) {
                    // Members are copied recursively through this same method.
                    device.members.add(member.copy());
                }
            }
            // Unlike settings and keypads, info gets no null check; a null info throws here, and
            // the keypads copy is then skipped.
            device.info = this.info.copy();
            if (this.keypads != null) {
                device.keypads = new ArrayList<>();
                for (NinjaLockDevice ninjaLockDevice : this.keypads) {
                    device.keypads.add(ninjaLockDevice.copy());
                }
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return device;
    }

    @Override
    protected final Object clone() {
        return copy();
    }

    /**
     * Checks only displayName, entranceDistance, thumbnail, fixedPassword and keyboxEnable, and
     * needs non-null displayName and settings on both devices; diffAgainst also covers lock and
     * timer settings.
     */
    public final boolean differsFrom(Device device) {
        return !this.displayName.equals(device.displayName)
                || !AppUtils.areEqual(Double.valueOf(this.entranceDistance), Double.valueOf(device.entranceDistance))
                || !AppUtils.areEqual(this.thumbnail, device.thumbnail)
                || !AppUtils.areEqual(this.settings.fixedPassword, device.settings.fixedPassword)
                || this.settings.keyboxEnable != device.settings.keyboxEnable;
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal to anything.
     */
    private static boolean equalStrings(String str, String str2) {
        if (str == null && str2 == null) {
            return true;
        }
        if (str != null) {
            return str.equals(str2);
        }
        return false;
    }

    /**
     * Returns whether anything differs from the given device; the flag is set when
     * the difference concerns settings held by the lock itself.
     */
    public final boolean diffAgainst(Device device, Flag flag) {
        // Cleared only when neither device has settings or both have matching base fields; if only
        // one side has settings, the flag reports a lock-level change.
        boolean deviceChanged = true;
        boolean changed = !this.displayName.equals(device.displayName) || !AppUtils.areEqual(this.thumbnail, device.thumbnail);
        // Fixed password and keybox are compared only when both sides have settings; a difference
        // marks a change but never the flag.
        if (this.settings != null && device.settings != null && (!AppUtils.areEqual(this.settings.fixedPassword, device.settings.fixedPassword) || this.settings.keyboxEnable != device.settings.keyboxEnable)) {
            changed = true;
        }
        LockSettings lockSettings = this.settings;
        LockSettings lockSettings2 = device.settings;
        if (this.settings == null) {
            if (device.settings == null) {
                deviceChanged = false;
            } else {
                changed = true;
            }
        } else if (device.settings != null) {
            // The time counts only while auto-lock is on: e.g. autoLock off with time 30 against
            // off with 60 both reduce to 0 and match.
            int autoLockTime2 = lockSettings2.autoLock ? lockSettings2.autoLockTime : 0;
            int autoLockTime = lockSettings.autoLock ? lockSettings.autoLockTime : 0;
            if (lockSettings.autoLock == lockSettings2.autoLock && autoLockTime == autoLockTime2 && lockSettings.autoOpen == lockSettings2.autoOpen && lockSettings.turnMode == lockSettings2.turnMode) {
                deviceChanged = false;
            } else {
                changed = true;
                deviceChanged = true;
            }
            // The type comes from this device's version only; the casts below assume the other
            // device holds the same settings subclass.
            int type = getType();
            if (type == 1) {
                LockConfig lockConfig = (LockConfig) lockSettings;
                LockConfig lockConfig2 = (LockConfig) lockSettings2;
                if (lockConfig.turnAngle != lockConfig2.turnAngle || lockConfig.wifiUse != lockConfig2.wifiUse || !equalStrings(lockConfig.wifiSsid, lockConfig2.wifiSsid) || lockConfig.wifiEncryption != lockConfig2.wifiEncryption || !equalStrings(lockConfig.wifiPassword, lockConfig2.wifiPassword)) {
                    changed = true;
                    deviceChanged = true;
                }
            } else if (type == 2) {
                TimerConfig timerConfig = (TimerConfig) lockSettings;
                TimerConfig timerConfig2 = (TimerConfig) lockSettings2;
                if (timerConfig.autoLockTime != timerConfig2.autoLockTime) {
                    changed = true;
                    deviceChanged = true;
                }
                // True when both enable flags match and each enabled timer's schedules match. A
                // disabled timer's schedules may still differ, which sets changed without the
                // flag. E.g. both with operation timers off but different lockSchedules gives
                // changed only.
                if (timerConfig.autoOperationTimerEnable == timerConfig2.autoOperationTimerEnable
                        && timerConfig.autolockTimerEnabled == timerConfig2.autolockTimerEnabled
                        && (!timerConfig.autoOperationTimerEnable || timerConfig.lockSchedules.equals(timerConfig2.lockSchedules) && timerConfig.unlockSchedules.equals(timerConfig2.unlockSchedules))
                        && (!timerConfig2.autolockTimerEnabled || timerConfig.autolockOnSchedules.equals(timerConfig2.autolockOnSchedules) && timerConfig.autolockOffSchedules.equals(timerConfig2.autolockOffSchedules))) {
                    if (!timerConfig.lockSchedules.equals(timerConfig2.lockSchedules) || !timerConfig.unlockSchedules.equals(timerConfig2.unlockSchedules) || !timerConfig.autolockOnSchedules.equals(timerConfig2.autolockOnSchedules) || !timerConfig.autolockOffSchedules.equals(timerConfig2.autolockOffSchedules)) {
                        changed = true;
                    }
                } else {
                    changed = true;
                    deviceChanged = true;
                }
                GroupOptions groupOptions = timerConfig.optionDevice;
                GroupOptions groupOptions2 = timerConfig2.optionDevice;
                // Builds a bit mask: 1 for a different group id, 2 for differing enable flags,
                // then whatever bits diff and diffPasses add. E.g. mask 5 (group id plus 4) sets
                // only changed, and a group id change alone (mask 1) changes nothing.
                int optionDiff = groupOptions.groupId == groupOptions2.groupId ? 0 : 1;
                if (!(groupOptions.pinNoLimitEnabled == groupOptions2.pinNoLimitEnabled && groupOptions.pinPeriodEnabled == groupOptions2.pinPeriodEnabled && groupOptions.nfcEnabled == groupOptions2.nfcEnabled)) {
                    optionDiff |= 2;
                }
                optionDiff |= groupOptions.diff(groupOptions2) | GroupOptions.diffPasses(groupOptions.pinNoLimitPasses, groupOptions2.pinNoLimitPasses) | GroupOptions.diffPasses(groupOptions.pinPeriodPasses, groupOptions2.pinPeriodPasses);
                optionDiff |= GroupOptions.diffPasses(groupOptions.nfcPasses, groupOptions2.nfcPasses);
                // only bits 2 and 4 of the difference mask count; bit 2 also marks the device
                if ((optionDiff & 2) != 0) {
                    changed = true;
                    deviceChanged = true;
                } else if ((optionDiff & 4) != 0) {
                    changed = true;
                }
            }
            // Unequal id lists count as a change; when they are equal and both present, the
            // enabled state and the id sets are checked as well.
            if (AppUtils.areEqual(lockSettings.doubleKeyIds, lockSettings2.doubleKeyIds)) {
                if (lockSettings.doubleKeyIds != null && lockSettings2.doubleKeyIds != null) {
                    // A double key counts only when enabled with at least one id, so an enabled
                    // but empty list equals a disabled one.
                    boolean hasDoubleKeys = lockSettings.doubleKeyEnabled && lockSettings.doubleKeyIds.size() > 0;
                    boolean hasDoubleKeys2 = lockSettings2.doubleKeyEnabled && lockSettings2.doubleKeyIds.size() > 0;
                    if (hasDoubleKeys != hasDoubleKeys2) {
                        changed = true;
                    }
                    if (hasDoubleKeys && hasDoubleKeys2) {
                        // Collects the symmetric difference: the union of both lists minus ids
                        // found in both. E.g. {1,2} against {2,3} leaves {1,3}, so changed is set.
                        Set<Integer> hashSet = new HashSet<>();
                        hashSet.addAll(lockSettings.doubleKeyIds);
                        hashSet.addAll(lockSettings2.doubleKeyIds);
                        for (Integer num : lockSettings.doubleKeyIds) {
                            if (lockSettings2.doubleKeyIds.contains(num)) {
                                hashSet.remove(num);
                            }
                        }
                        if (hashSet.size() > 0) {
                            changed = true;
                        }
                    }
                }
            } else {
                changed = true;
            }
            // Entrance distance and the enabled flag are compared only when both sides have
            // settings, and they never set the flag.
            if (!AppUtils.areEqual(Double.valueOf(this.entranceDistance), Double.valueOf(device.entranceDistance))) {
                changed = true;
            }
            if (lockSettings.enabled != lockSettings2.enabled) {
                changed = true;
            }
        } else {
            changed = true;
        }
        // The flag is always overwritten, so its value before the call is ignored.
        flag.enabled = deviceChanged;
        return changed;
    }

    /**
     * Adds one OperationLog per differing setting, passing this device's value first and the
     * argument's second, or null for both where no value is logged. Entries follow check order:
     * auto-lock, orientation, then type-specific ones. Both devices need settings; a null argument
     * returns null, not an empty list.
     */
    public final List<OperationLog> diffCommands(Device device) {
        if (device == null) {
            return null;
        }
        List<OperationLog> arrayList = new ArrayList<>();
        LockSettings lockSettings = this.settings;
        LockSettings lockSettings2 = device.settings;
        int i;
        if (lockSettings.autoLock != lockSettings2.autoLock) {
            if (lockSettings2.autoLock) {
                // Turning auto-lock on logs both times. Locale.ENGLISH keeps the digits ASCII
                // whatever the phone's locale.
                arrayList.add(OperationLog.ofOperation(OperationType.SET_AUTOLOCK, String.format(Locale.ENGLISH, "%d", lockSettings.autoLockTime), String.format(Locale.ENGLISH, "%d", lockSettings2.autoLockTime)));
            } else {
                // Turning auto-lock off logs the fixed pair "1" and "0" instead of times.
                arrayList.add(OperationLog.ofOperation(OperationType.SET_AUTOLOCK, "1", "0"));
            }
        } else if (lockSettings.autoLock && lockSettings2.autoLock && lockSettings.autoLockTime != lockSettings2.autoLockTime) {
            arrayList.add(OperationLog.ofOperation(OperationType.SET_AUTOLOCK, String.format(Locale.ENGLISH, "%d", lockSettings.autoLockTime), String.format(Locale.ENGLISH, "%d", lockSettings2.autoLockTime)));
        }
        if (lockSettings.turnMode != lockSettings2.turnMode) {
            // Orientation is logged as TurnMode.value, 0 for LEFT and 1 for RIGHT.
            arrayList.add(OperationLog.ofOperation(OperationType.SET_ORIENTATION, String.format(Locale.ENGLISH, "%d", lockSettings.turnMode.value), String.format(Locale.ENGLISH, "%d", lockSettings2.turnMode.value)));
        }
        if (getType() == 1) {
            LockConfig lockConfig = (LockConfig) lockSettings;
            LockConfig lockConfig2 = (LockConfig) lockSettings2;
            if (lockConfig.turnAngle != lockConfig2.turnAngle) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_LOCK_DEGREE, String.valueOf(lockConfig.turnAngle.degrees), String.valueOf(lockConfig2.turnAngle.degrees)));
            }
            if (lockConfig.wifiUse != lockConfig2.wifiUse) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_WIFI_ENABLE, JsonHelper.toFlagString(Boolean.valueOf(lockConfig.wifiUse)), JsonHelper.toFlagString(Boolean.valueOf(lockConfig2.wifiUse))));
            }
            if (!equalStrings(lockConfig.wifiSsid, lockConfig2.wifiSsid)) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_WIFI_SSID, lockConfig.wifiSsid, lockConfig2.wifiSsid));
            }
            if (!equalStrings(lockConfig.wifiPassword, lockConfig2.wifiPassword)) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_WIFI_PASSWORD, lockConfig.wifiPassword, lockConfig2.wifiPassword));
            }
        } else if (getType() == 2) {
            TimerConfig timerConfig = (TimerConfig) lockSettings;
            TimerConfig timerConfig2 = (TimerConfig) lockSettings2;
            if (timerConfig.autoOperationTimerEnable != timerConfig2.autoOperationTimerEnable) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_LOCK_UNLOCK_ENABLE, JsonHelper.toFlagString(Boolean.valueOf(timerConfig.autoOperationTimerEnable)), JsonHelper.toFlagString(Boolean.valueOf(timerConfig2.autoOperationTimerEnable))));
            }
            if (!timerConfig.lockSchedules.equals(timerConfig2.lockSchedules)) {
                // Schedule changes are logged without values, only as the fact of a change.
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_LOCK, null, null));
            }
            if (!timerConfig.unlockSchedules.equals(timerConfig2.unlockSchedules)) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_UNLOCK, null, null));
            }
            if (timerConfig.autolockTimerEnabled != timerConfig2.autolockTimerEnabled) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_AUTOLOCK_ENABLE, JsonHelper.toFlagString(Boolean.valueOf(timerConfig.autolockTimerEnabled)), JsonHelper.toFlagString(Boolean.valueOf(timerConfig2.autolockTimerEnabled))));
            }
            if (!timerConfig.autolockOnSchedules.equals(timerConfig2.autolockOnSchedules)) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_AUTOLOCK_ON, null, null));
            }
            if (!timerConfig.autolockOffSchedules.equals(timerConfig2.autolockOffSchedules)) {
                arrayList.add(OperationLog.ofOperation(OperationType.SET_SCHEDULE_AUTOLOCK_OFF, null, null));
            }
            // An exception here goes to Guard.reset(). Entries added before it stay, the rest of
            // this block is skipped, and the keypad check below still runs.
            try {
                GroupOptions groupOptions = timerConfig.optionDevice;
                GroupOptions groupOptions2 = timerConfig2.optionDevice;
                int pinNoLimitDiff = GroupOptions.diffPasses(groupOptions.pinNoLimitPasses, groupOptions2.pinNoLimitPasses);
                // A pass list counts as changed when its diffPasses mask has bit 2 or 4 set (mask
                // & 6), or its enabled flag differs; e.g. a mask of 1 alone logs nothing.
                if (groupOptions.pinNoLimitEnabled != groupOptions2.pinNoLimitEnabled || (pinNoLimitDiff & 6) != 0) {
                    arrayList.add(OperationLog.ofOperation(OperationType.SET_PASSWORD, null, null));
                }
                int pinPeriodDiff = GroupOptions.diffPasses(groupOptions.pinPeriodPasses, groupOptions2.pinPeriodPasses);
                if (groupOptions.pinPeriodEnabled != groupOptions2.pinPeriodEnabled || (pinPeriodDiff & 6) != 0) {
                    arrayList.add(OperationLog.ofOperation(OperationType.SET_TIMED_PASSWORD, null, null));
                }
                int nfcDiff = GroupOptions.diffPasses(groupOptions.nfcPasses, groupOptions2.nfcPasses);
                if (groupOptions.nfcEnabled != groupOptions2.nfcEnabled || (nfcDiff & 6) != 0) {
                    arrayList.add(OperationLog.ofOperation(OperationType.SET_NFC_ADDRESS, null, null));
                }
                if ((groupOptions.diff(groupOptions2) & 6) != 0) {
                    arrayList.add(OperationLog.ofOperation(OperationType.SET_CYCLED_PASSWORD, null, null));
                }
            } catch (Exception e) {
                Guard.reset();
            }
            try {
                // Only the first keypad is checked, and only for type-2 devices.
                if (this.keypads.size() > 0) {
                    NinjaLockDevice ninjaLockDevice = this.keypads.get(0);
                    SettingFlags settingFlags = ninjaLockDevice.settings.saved;
                    SettingFlags settingFlags2 = ninjaLockDevice.settings.working;
                    // Unchanged (i = 1) means saved and working are the same reference, or working
                    // is non-null and compares equal to saved.
                    i = (settingFlags2 == settingFlags || (settingFlags2 != null && settingFlags.compareTo(settingFlags2) == 0)) ? 1 : 0;
                    if (i == 0) {
                        arrayList.add(OperationLog.ofOperation(OperationType.SET_OPTION_DEVICE, null, null));
                    }
                }
            } catch (Exception e2) {
                Guard.reset();
            }
        }
        return arrayList;
    }

    /**
     * Copies name, thumbnail reference, label, entrance distance and a deep copy of settings from
     * another device, leaving id, version, info, keypads and status as they are. When the source
     * has no settings, this device keeps its own.
     */
    public final void copyFrom(Device device) {
        this.displayName = device.displayName;
        this.thumbnail = device.thumbnail;
        this.label = device.label;
        if (device.settings != null) {
            this.settings = device.settings.copy();
        }
        this.entranceDistance = device.entranceDistance;
    }

    /**
     * Floor of version: e.g. 2.7 gives 2 (TimerConfig) and 0.9 gives 0 (LockSettings); parseJson
     * and both diff methods branch on this value.
     */
    public final int getType() {
        return (int) Math.floor(this.version);
    }

    /**
     * Returns the scanner's nearby locks whose ids are in doubleKeyIds. Returns null, not an empty
     * list, when there are no settings or double key is off.
     */
    public final List<Device> findMembers() {
        if (this.settings == null) {
            return null;
        }
        if (this.settings.doubleKeyEnabled) {
            List<Device> arrayList = new ArrayList<>();
            for (Device device : BleLockScanner.getInstance().nearbyLocks) {
                // deviceId is boxed to Integer, so contains matches by value against the list.
                if (this.settings.doubleKeyIds.contains(device.deviceId)) {
                    arrayList.add(device);
                }
            }
            return arrayList;
        }
        return null;
    }

    /**
     * True only when the given DeviceInfo's version equals this device's firmwareVersion; any
     * exception, such as missing settings or a null version, goes to Guard.reset() and yields
     * false.
     */
    public final boolean matchesName(DeviceInfo deviceInfo) {
        try {
            if (deviceInfo.version.equals(this.settings.firmwareVersion)) {
                return true;
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return false;
    }
}
