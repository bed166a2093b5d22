package com.pelrario.android.ninjalock.data.network.device.setting;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;

import java.nio.ByteOrder;

public final class SettingFlags implements Cloneable
{
    // --------------------------------------------------------------------------- //
    // fields
    // --------------------------------------------------------------------------- //

    private final int version;

    public boolean autoLock;
    public boolean beep;
    public int pinLength;
    public boolean doorSensor;
    public boolean remoteUnlock;
    public boolean tamperAlarm;
    public boolean led;
    public boolean vibration;
    public boolean shortcut;
    public boolean lowBattery;
    
    public int volume;
    public int lockDelay;
    public int unlockDelay;
    
    public int retryCount;
    public boolean hiddenMode;
    public boolean sleepMode;
    public boolean privacyMode;
    public boolean autoRelock;

    public int flagValue;
    
    // --------------------------------------------------------------------------- //
    // constructor
    // --------------------------------------------------------------------------- //

    public SettingFlags()
    {
        // version is written as the first byte of toBytes, so it must fit in one byte.
        version = 1;
        flagValue = 0;

        autoLock = true;
        beep = true;
        pinLength = 2;
        doorSensor = true;
        remoteUnlock = false;
        tamperAlarm = false;
        led = true;
        vibration = false;
        shortcut = false;
        lowBattery = false;
        
        volume = 4;
        lockDelay = 10;
        unlockDelay = 0;
        
        retryCount = 0;
        hiddenMode = false;
        sleepMode = false;
        privacyMode = false;
        autoRelock = false;
    }
    
    // --------------------------------------------------------------------------- //
    // methods override
    // --------------------------------------------------------------------------- //

    @Override
    public final Object clone()
    {
        return copy();
    }
    public final SettingFlags copy()
    {
        SettingFlags cloned = null;
        try
        {
            cloned = (SettingFlags)super.clone();
        }
        catch(Exception e)
        {
            Guard.reset();
        }
        return cloned;
    }
    
    /**
     * Returns 0 when every listed field matches, otherwise 2. Callers mask the result, as
     * hasChanges does with & 6. version and flagValue are not compared.
     */
    public final int compareTo(final SettingFlags compare)
    {
        boolean equals = autoLock == compare.autoLock;
        equals &= beep == compare.beep;
        equals &= pinLength == compare.pinLength;
        equals &= doorSensor == compare.doorSensor;
        equals &= remoteUnlock == compare.remoteUnlock;
        equals &= tamperAlarm == compare.tamperAlarm;
        equals &= led == compare.led;
        equals &= vibration == compare.vibration;
        equals &= shortcut == compare.shortcut;
        equals &= lowBattery == compare.lowBattery;
        
        equals &= volume == compare.volume;
        equals &= lockDelay == compare.lockDelay;
        equals &= unlockDelay == compare.unlockDelay;
        
        equals &= retryCount == compare.retryCount;
        equals &= hiddenMode == compare.hiddenMode;
        equals &= sleepMode == compare.sleepMode;
        equals &= privacyMode == compare.privacyMode;
        equals &= autoRelock == compare.autoRelock;
        
        return equals ? 0 : 2;
    }
    
    /**
     * Emits 10 bytes in this order: version, flags1, flags2, lockDelay (1 byte), unlockDelay (2
     * bytes, little-endian), retryCount (2 bytes, little-endian), hiddenMode, flags, reserve1.
     * Moving or resizing any field shifts every field after it.
     */
    public final byte[] toBytes()
    {
        byte[] converted = null;
        try
        {
            final byte[] verBytes = new byte[] { (byte)version }; 
            final byte[] flags1Bytes = new byte[1];
            byte flags1Byte = 0;
            // With the constructor defaults, flags1 is 1 | 2 | (2 << 2) | 16 | 128 = 0x9B.
            flags1Byte |= (autoLock   ? 1 : 0) << 0; 
            flags1Byte |= (beep ? 1 : 0) << 1; 
            // Only the low 2 bits of pinLength fit here, so a value of 4 would be encoded as 0.
            flags1Byte |= ((pinLength & 0x03) << 2); // bit 2,3 2bits 
            flags1Byte |= (doorSensor ? 1 : 0) << 4; 
            flags1Byte |= (remoteUnlock ? 1 : 0) << 5; 
            flags1Byte |= (tamperAlarm ? 1 : 0) << 6; 
            flags1Byte |= (led ? 1 : 0) << 7; 
            flags1Bytes[0] = flags1Byte;
            
            final byte[] flags2Bytes = new byte[1];
            byte flags2Byte = 0;
            flags2Byte |= (vibration ? 1 : 0) << 0; 
            flags2Byte |= (shortcut ? 1 : 0) << 1; 
            flags2Byte |= (lowBattery ? 1 : 0) << 2; 
            // volume is masked to 4 bits. The default of 4 gives 0x40. Bit 3 of this byte is left
            // at 0.
            flags2Byte |= ((volume & 0x0F) << 4); // 4,5,6,7 4bits
            flags2Bytes[0] = flags2Byte;
            
            // lockDelay gets a single byte, while unlockDelay and retryCount each get two.
            final byte[] lockDelayBytes = AppUtils.intToBytes(lockDelay, ByteOrder.LITTLE_ENDIAN, 1); 
            final byte[] unlockDelayBytes = AppUtils.intToBytes(unlockDelay, ByteOrder.LITTLE_ENDIAN, 2); 
            final byte[] retryCountBytes = AppUtils.intToBytes(retryCount, ByteOrder.LITTLE_ENDIAN, 2); 
            // hiddenMode takes only the top bit (0x80) of its byte.
            final byte[] hiddenModeBytes = new byte[] { (byte)((hiddenMode ? 1 : 0) << 7) };
            
            final int flags;
            // While the app instance reports active, the flags byte is always 0x01 and flagValue
            // is ignored.
            if(NinjaLockApp.getInstance().active)
                flags = 0x01;
            else
                flags = flagValue;
            final byte[] flagBytes = AppUtils.intToBytes(flags, ByteOrder.LITTLE_ENDIAN, 1); 
            final byte[] reserve1Bytes = new byte[1];
            byte reserve1Byte = 0;
            // Bit 0 of this byte is left at 0. Only bits 1 to 3 carry modes.
            reserve1Byte |= (sleepMode ? 1 : 0) << 1; 
            reserve1Byte |= (privacyMode ? 1 : 0) << 2; 
            reserve1Byte |= (autoRelock ? 1 : 0) << 3; 
            reserve1Bytes[0] = reserve1Byte;
            
            converted = AppUtils.concatBytes(verBytes, flags1Bytes, flags2Bytes, lockDelayBytes, unlockDelayBytes, 
            		retryCountBytes, hiddenModeBytes, flagBytes, reserve1Bytes);
        }
        catch(Exception e)
        {
            // On any failure, null is returned instead of a partial array.
            Guard.reset();
        }
        return converted;
    }
}
