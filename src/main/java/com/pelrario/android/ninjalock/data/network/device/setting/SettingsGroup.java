/*
 * Pairs a name and alias with three SettingFlags snapshots, saved, synced and working, each
 * created with the constructor defaults. hasChanges compares alias with name and working with
 * saved. copy duplicates all three snapshots, so edits to a copy's flags do not touch the
 * original.
 */
package com.pelrario.android.ninjalock.data.network.device.setting;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;

public final class SettingsGroup implements Cloneable
{
    // --------------------------------------------------------------------------- //
    // field
    // --------------------------------------------------------------------------- //

    public String name;
    public String alias;
    
    public SettingFlags saved;
    
    public SettingFlags synced;

    public SettingFlags working;
    
    // --------------------------------------------------------------------------- //
    // constructor
    // --------------------------------------------------------------------------- //

    public SettingsGroup() 
    {
        saved = new SettingFlags();
        synced = new SettingFlags();
        working = new SettingFlags();
    }
    
    // --------------------------------------------------------------------------- //
    // methods override
    // --------------------------------------------------------------------------- //

    public final boolean hasChanges()
    {
        // A group counts as changed when alias differs from name, or when the working flags
        // differ from the saved ones. synced plays no part in this check.
        boolean has = !AppUtils.areEqual(alias, name);
        // compareTo returns 0 or 2, and 2 & 6 is 2, so any flag difference sets has, while 0 & 6
        // leaves it as it was.
        has |= (working.compareTo(saved) & 6) != 0;
        return has;
    }
    
    @Override
    public final Object clone()
    {
        return copy();
    }
    public final SettingsGroup copy()
    {
        SettingsGroup cloned = null;
        try
        {
            // Object.clone carries name and alias across by reference. Strings cannot be modified,
            // so only the flag objects need new copies.
            cloned = (SettingsGroup)super.clone();
            cloned.saved = saved.copy();
            cloned.synced = synced.copy();
            cloned.working = working.copy();
        }
        catch(Exception e)
        {
            Guard.reset();
        }
        return cloned;
    }
}
