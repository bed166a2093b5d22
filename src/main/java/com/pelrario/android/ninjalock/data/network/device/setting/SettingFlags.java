/*
 * Holds one set of lock settings as primitive fields, with defaults set in the constructor, and
 * packs them into the byte layout built by toBytes. compareTo reports only equal or not equal, as
 * 0 or 2. copy relies on Object.clone, which gives a full copy here because every field is a
 * primitive. The version byte is fixed at 1, and flagValue reaches the output only when the app is
 * not active.
 */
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

    public boolean beepEnable;
    public boolean lightingEnable;
    public int lightingBrightness;
    public boolean nfcEnable;
    public boolean iBeaconEnable;
    public boolean fakePasswordEnable;
    public boolean passwordEnable;
    public boolean advertiseOnUnlockLockEnable;
    public boolean advertiseStatusReportEnable;
    public boolean sendStatusReportEnable;
    
    public int fakePasswordNumberOfDigits;
    public int inputTimeoutSecond;
    public int statusReportIntervalMinute;
    
    public int reKeyIntervalHour;
    public boolean nfcUnlockNeedsUnlockButtonEnable;
    public boolean keepWakeUpEnable;
    public boolean keepLedOnEnable;
    public boolean nfcSwingWakeUpEnable;

    /**
     * Written as the flags byte only when NinjaLockApp reports active as false; otherwise toBytes
     * writes 0x01. compareTo does not look at it.
     */
    public int flagValue;
    
    // --------------------------------------------------------------------------- //
    // constructor
    // --------------------------------------------------------------------------- //

    public SettingFlags()
    {
        // version is final and set only here, so every instance serializes 1 as its first byte.
        version = 1;
        flagValue = 0;

        beepEnable = true;
        lightingEnable = true;
        // Only the low two bits are serialized, so values from 0 to 3 survive toBytes unchanged.
        lightingBrightness = 2;
        nfcEnable = true;
        iBeaconEnable = false;
        fakePasswordEnable = false;
        passwordEnable = true;
        advertiseOnUnlockLockEnable = false;
        advertiseStatusReportEnable = false;
        sendStatusReportEnable = false;
        
        fakePasswordNumberOfDigits = 4;
        inputTimeoutSecond = 10;
        statusReportIntervalMinute = 0;
        
        reKeyIntervalHour = 0;
        nfcUnlockNeedsUnlockButtonEnable = false;
        keepWakeUpEnable = false;
        keepLedOnEnable = false;
        nfcSwingWakeUpEnable = false;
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
            // Object.clone copies every field, and all of them, including the final version, are
            // primitives, so the clone shares no state. Only the catch path returns null.
            cloned = (SettingFlags)super.clone();
        }
        catch(Exception e)
        {
            Guard.reset();
        }
        return cloned;
    }
    
    /**
     * This is not an ordering. It returns 0 when every listed field matches and 2 otherwise, never
     * a negative value. version and flagValue are left out, so two instances that differ only in
     * those compare as 0. compare must not be null, because its fields are read directly.
     */
    public final int compareTo(final SettingFlags compare)
    {
        boolean equals = beepEnable == compare.beepEnable;
        equals &= lightingEnable == compare.lightingEnable;
        equals &= lightingBrightness == compare.lightingBrightness;
        equals &= nfcEnable == compare.nfcEnable;
        equals &= iBeaconEnable == compare.iBeaconEnable;
        equals &= fakePasswordEnable == compare.fakePasswordEnable;
        equals &= passwordEnable == compare.passwordEnable;
        equals &= advertiseOnUnlockLockEnable == compare.advertiseOnUnlockLockEnable;
        equals &= advertiseStatusReportEnable == compare.advertiseStatusReportEnable;
        equals &= sendStatusReportEnable == compare.sendStatusReportEnable;
        
        equals &= fakePasswordNumberOfDigits == compare.fakePasswordNumberOfDigits;
        equals &= inputTimeoutSecond == compare.inputTimeoutSecond;
        equals &= statusReportIntervalMinute == compare.statusReportIntervalMinute;
        
        equals &= reKeyIntervalHour == compare.reKeyIntervalHour;
        equals &= nfcUnlockNeedsUnlockButtonEnable == compare.nfcUnlockNeedsUnlockButtonEnable;
        equals &= keepWakeUpEnable == compare.keepWakeUpEnable;
        equals &= keepLedOnEnable == compare.keepLedOnEnable;
        equals &= nfcSwingWakeUpEnable == compare.nfcSwingWakeUpEnable;
        
        return equals ? 0 : 2;
    }
    
    /**
     * Emits 10 bytes in this order: version, flags1, flags2, inputTimeoutSecond (1 byte),
     * statusReportIntervalMinute (2 bytes, little-endian), reKeyIntervalHour (2 bytes,
     * little-endian), nfcUnlockNeedsUnlockButtonEnable, flags, reserve1.
     * Moving or resizing any field shifts every field after it.
     */
    public final byte[] toBytes()
    {
        byte[] converted = null;
        try
        {
            final byte[] verBytes = new byte[] { (byte)version }; 
            final byte[] flags1Bytes = new byte[1];
            // Worked example with the constructor defaults: flags1 is 1 (beep) + 2 (lighting) + 8
            // (brightness 2 << 2) + 16 (nfc) + 128 (password) = 0x9B, which is -101 as a signed
            // Java byte.
            byte flags1Byte = 0;
            flags1Byte |= (beepEnable   ? 1 : 0) << 0; 
            flags1Byte |= (lightingEnable ? 1 : 0) << 1; 
            // Only the low 2 bits of lightingBrightness fit here, so a value of 4 would be encoded
            // as 0.
            flags1Byte |= ((lightingBrightness & 0x03) << 2); // bit 2,3 2bits 
            flags1Byte |= (nfcEnable ? 1 : 0) << 4; 
            flags1Byte |= (iBeaconEnable ? 1 : 0) << 5; 
            flags1Byte |= (fakePasswordEnable ? 1 : 0) << 6; 
            // Bit 7 makes the value negative as a Java byte, and the compound |= narrows the int
            // result back to byte without an explicit cast.
            flags1Byte |= (passwordEnable ? 1 : 0) << 7; 
            flags1Bytes[0] = flags1Byte;
            
            final byte[] flags2Bytes = new byte[1];
            byte flags2Byte = 0;
            // With all three flags on and the default 4 digits, this byte is 0x07 | 0x40 = 0x47.
            flags2Byte |= (advertiseOnUnlockLockEnable ? 1 : 0) << 0; 
            flags2Byte |= (advertiseStatusReportEnable ? 1 : 0) << 1; 
            flags2Byte |= (sendStatusReportEnable ? 1 : 0) << 2; 
            // fakePasswordNumberOfDigits is masked to 4 bits. The default of 4 gives 0x40. Bit 3 of
            // this byte is left at 0.
            flags2Byte |= ((fakePasswordNumberOfDigits & 0x0F) << 4); // 4,5,6,7 4bits
            flags2Bytes[0] = flags2Byte;
            
            // inputTimeoutSecond gets a single byte, while statusReportIntervalMinute and
            // reKeyIntervalHour each get two.
            final byte[] inputTimeoutSecondBytes = AppUtils.intToBytes(inputTimeoutSecond, ByteOrder.LITTLE_ENDIAN, 1); 
            final byte[] statusReportIntervalMinuteBytes = AppUtils.intToBytes(statusReportIntervalMinute, ByteOrder.LITTLE_ENDIAN, 2); 
            final byte[] reKeyIntervalHourBytes = AppUtils.intToBytes(reKeyIntervalHour, ByteOrder.LITTLE_ENDIAN, 2); 
            // nfcUnlockNeedsUnlockButtonEnable takes only the top bit (0x80) of its byte.
            final byte[] nfcUnlockNeedsUnlockButtonEnableBytes = new byte[] { (byte)((nfcUnlockNeedsUnlockButtonEnable ? 1 : 0) << 7) };
            
            final int flags;
            // The active check runs on every call, so the same object can serialize different flag
            // bytes depending on app state.
            if(NinjaLockApp.getInstance().active)
                flags = 0x01;
            else
                flags = flagValue;
            final byte[] flagBytes = AppUtils.intToBytes(flags, ByteOrder.LITTLE_ENDIAN, 1); 
            final byte[] reserve1Bytes = new byte[1];
            // Bit 0 of this byte stays 0. The three flags use bits 1 to 3, so all three on gives
            // 0x0E.
            byte reserve1Byte = 0;
            reserve1Byte |= (keepWakeUpEnable ? 1 : 0) << 1; 
            reserve1Byte |= (keepLedOnEnable ? 1 : 0) << 2; 
            reserve1Byte |= (nfcSwingWakeUpEnable ? 1 : 0) << 3; 
            reserve1Bytes[0] = reserve1Byte;
            
            converted = AppUtils.concatBytes(verBytes, flags1Bytes, flags2Bytes, inputTimeoutSecondBytes, statusReportIntervalMinuteBytes, 
            		reKeyIntervalHourBytes, nfcUnlockNeedsUnlockButtonEnableBytes, flagBytes, reserve1Bytes);
        }
        catch(Exception e)
        {
            // Any exception, for instance from AppUtils or NinjaLockApp.getInstance(), leaves
            // converted null, so callers must handle a null result.
            Guard.reset();
        }
        return converted;
    }
}
