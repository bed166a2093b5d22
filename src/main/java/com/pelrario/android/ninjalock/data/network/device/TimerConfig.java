/*
 * Extends the shared lock settings with timer data: an integer turn angle, two enable flags, four
 * schedule lists and option-device settings. parseJson reads the flags, then sorts the single
 * NinjaLockTimerSchedules array into one JSON array per ScheduleType and turns each into a
 * TimerSchedules, so each list field is assigned even when that array is absent. cloneConfig backs
 * both clone and copy and replaces the nested objects with their own copies. getSchedules lets
 * callers pick a list by ScheduleType.
 */
package com.pelrario.android.ninjalock.data.network.device;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimerConfig extends LockSettings
{

    // --------------------------------------------------------------------------- //
    // constants
    // --------------------------------------------------------------------------- //

    public static enum AngleOption
    {
        /**
         * Constants carry 0 to 5 in declaration order.
         */
        Deg0 (0),
        Deg5 (1),
        Deg10(2),
        Deg15(3),
        Deg20(4),
        Deg25(5);

        public final int degrees;
        AngleOption(final int degrees_) { degrees = degrees_; }
    }


    public static enum ScheduleType
    {
        /**
         * Codes 1 to 4 are the values of each schedule's type key. fromCode returns null for
         * anything else, and parseJson uses that null to drop unknown schedules.
         */
        LOCK        (1),
        UNLOCK      (2),
        AUTOLOCK_ON (3),
        AUTOLOCK_OFF(4);

        private final int code;
        ScheduleType(final int code_) { code = code_; }

        public static ScheduleType fromCode(final int code_)
        {
            for(final ScheduleType elem : ScheduleType.values())
            {
                if(elem.code == code_) 
                    return elem;
            }
            return null;
        }
        public final String getLabel()
        {
            // Labels come from the app's common lock, unlock, on and off strings, so AUTOLOCK_ON
            // and AUTOLOCK_OFF show only on or off.
            switch(this)
            {
            case LOCK:         return NinjaLockApp.getInstance().getString(R.string.id_lang_common_lock);   
            case UNLOCK:       return NinjaLockApp.getInstance().getString(R.string.id_lang_common_unlock);
            case AUTOLOCK_ON:  return NinjaLockApp.getInstance().getString(R.string.id_lang_common_on);
            case AUTOLOCK_OFF: return NinjaLockApp.getInstance().getString(R.string.id_lang_common_off);
            }
            return "";
        }
    }

    // --------------------------------------------------------------------------- //
    // fields
    // --------------------------------------------------------------------------- //

    public int turnAngle = 90;
    
    public boolean autoOperationTimerEnable;          // 自動施解錠機能についての設定（する／しない）
    public TimerSchedules unlockSchedules;            // 解錠スケジュール
    public TimerSchedules lockSchedules;              // 施錠スケジュール
    public boolean autolockTimerEnabled;              // 自動施錠機能の使用可否
    public TimerSchedules autolockOnSchedules;        // 自動施錠オンのスケジュール
    public TimerSchedules autolockOffSchedules;       // 自動施錠オフのスケジュール
    public GroupOptions optionDevice;                 // オプションデバイスの機能設定

    // --------------------------------------------------------------------------- //
    // factory
    // --------------------------------------------------------------------------- //
    
    public static TimerConfig parse(final JSONObject json)
    {
        final TimerConfig config = new TimerConfig();
        try
        {
            // turnAngle is already 90 from its initializer. parseJson then overwrites it with
            // whatever readInt returns for the key.
            config.turnAngle = 90;
            
            config.parseJson(json);
        }
        catch (final Exception ex)
        { 
            Guard.reset();
        }
        return config;
    }
    
    // --------------------------------------------------------------------------- //
    // methods override
    // --------------------------------------------------------------------------- //

    @Override
    public final void parseJson(final JSONObject json)
    {
        super.parseJson(json);
        
        // 基本機能の設定
        turnAngle           = JsonHelper.readInt    (json, "turnAngle"); 
        autoOperationTimerEnable = JsonHelper.readBoolean(json, "autoOperationTimerEnable");
        // The JSON key is autolockTimerEnable, without the trailing d of the field name.
        autolockTimerEnabled     = JsonHelper.readBoolean(json, "autolockTimerEnable");
        
        // スケジュールの取得
        JSONArray timerSchedules = json != null ? json.optJSONArray("NinjaLockTimerSchedules") : null; // タイマー施錠・解錠設定
        // One bucket is made per schedule type, even when the source array is missing, so each
        // TimerSchedules below is built from at least an empty array. Example: entries with types
        // 1, 2, 1 and 9 put two entries in lock and one in unlock, and the type-9 entry is
        // skipped.
        final JSONArray unlock = new JSONArray(); 
        final JSONArray lock   = new JSONArray();
        final JSONArray aon    = new JSONArray();
        final JSONArray aoff   = new JSONArray();
        if(timerSchedules != null)
        {
            for(int i = 0; i < timerSchedules.length(); i++)
            {
                final JSONObject schedule = timerSchedules.optJSONObject(i);
                final ScheduleType type = ScheduleType.fromCode(JsonHelper.readInt(schedule, "type"));
                if(type != null)
                {
                    switch(type)
                    {
                    case LOCK:         lock.put(schedule); break;
                    case UNLOCK:     unlock.put(schedule); break;
                    case AUTOLOCK_ON:  aon.put(schedule);  break;
                    case AUTOLOCK_OFF: aoff.put(schedule); break;
                    }
                }
            }
        }
        // Each field gets what TimerSchedules.fromJson makes of its bucket. Within a bucket,
        // entries keep their order from the source array.
        unlockSchedules    = TimerSchedules.fromJson(unlock);
        lockSchedules      = TimerSchedules.fromJson(lock);
        autolockOnSchedules  = TimerSchedules.fromJson(aon);
        autolockOffSchedules = TimerSchedules.fromJson(aoff);

        // オプションデバイスの設定
        optionDevice = GroupOptions.fromJson(json != null ? json.optJSONObject("NinjaLockForOptionDevice") : null);
    }
    public final TimerConfig cloneConfig()
    {
        TimerConfig cloned = null;
        try
        {
            // The cast requires LockSettings.copy to return a TimerConfig. Each non-null nested
            // object is then swapped for the result of its own copy(), and null ones stay as copy
            // returned them. On any exception the catch makes this method return null.
            cloned = (TimerConfig)super.copy(); 
            if(unlockSchedules != null)
                cloned.unlockSchedules = unlockSchedules.copy();
            if(lockSchedules != null) 
                cloned.lockSchedules = lockSchedules.copy();
            if(autolockOnSchedules != null) 
                cloned.autolockOnSchedules = autolockOnSchedules.copy();
            if(autolockOffSchedules != null) 
                cloned.autolockOffSchedules = autolockOffSchedules.copy();
            if(optionDevice != null) 
                cloned.optionDevice  = optionDevice.copy();
        }
        catch (Exception ex)
        {
            Guard.reset();
        }
        return cloned;
    }
    @Override
    public final void reset()
    {
        // Only the superclass state is reset. turnAngle, the flags, the schedules and optionDevice
        // keep their values.
        super.reset();
    }
    
    public final TimerSchedules getSchedules(final ScheduleType type_)
    {
        // Returns the field itself, not a copy, so changes the caller makes go into this config.
        // On a new config it is null until parseJson or a caller sets it.
        switch(type_)
        {
        case LOCK:         return lockSchedules;
        case UNLOCK:     return unlockSchedules;
        case AUTOLOCK_ON:  return autolockOnSchedules;
        case AUTOLOCK_OFF: return autolockOffSchedules;
        }
        return null;
    }
    
    
    // --------------------------------------------------------------------------- //
    // methods override
    // --------------------------------------------------------------------------- //
    
    @Override
    public final Object clone()
    {
        return cloneConfig();
    }
    @Override
    public final LockSettings copy()
    {
        return cloneConfig();
    }
}
