/*
 * Holds version strings, two dates, a battery level and an end hour. copy clones the Date objects,
 * so the copy's dates can be changed without affecting this object. toPercent is a standalone
 * conversion from a raw reading to a percentage in steps of five, clamped to the range 5 to 100.
 */
package com.pelrario.android.ninjalock.data.network.device.setting;

import com.pelrario.android.ninjalock.util.Guard;

import java.util.Date;

public final class ValidityPeriod implements Cloneable 
{
    // --------------------------------------------------------------------------- //
    // fields
    // --------------------------------------------------------------------------- //
    
    public String version = "";
    public String receivedVersion = "";

    public Date lastUpdated;
    public Date endDate;
    public int batteryLevel;
    public int endHour;

    // --------------------------------------------------------------------------- //
    // method override
    // --------------------------------------------------------------------------- //
    
    @Override
    public final Object clone()
    {
        return copy();
    }
    public final ValidityPeriod copy()
    {
        ValidityPeriod clone = null;
        try
        {
            clone = (ValidityPeriod)super.clone();
            if(lastUpdated != null)
                clone.lastUpdated = (Date)lastUpdated.clone();
            if(endDate != null) 
                clone.endDate = (Date)endDate.clone();
        }
        catch(Exception ex)
        {
            Guard.reset();
        }
        return clone;
    }

    public static int toPercent(final int rawValue)
    {
        final int base = 2200;
        final int divide = 8;
        final int stepValue = 5;
        // Integer division truncates, so the Math.floor below has no effect. Example: 2600 gives
        // (400 / 8) / 5 = 10 and then 50 percent, 3000 gives 100, and 2200 or lower gives 0 or
        // less, which is raised to 5.
        final int val = (rawValue - base) / divide / stepValue;
        int percent = (int)Math.floor(val) * stepValue;
        if(percent > 100) percent = 100;
        else if(percent < stepValue) percent = stepValue;
        final String log = "rawValue=" + rawValue + ", stepValue=" + stepValue + ", percent=" + percent;
        return percent;
    }
}
