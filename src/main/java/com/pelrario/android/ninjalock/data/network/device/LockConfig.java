/*
 * Extends the shared lock settings with a turn angle and Wi-Fi options, which parseJson reads from
 * JSON after the superclass has read its own. parse is the entry point: it seeds defaults on a new
 * object and then lets parseJson overwrite them. reset restores fixed defaults after the
 * superclass reset, and clone and copy both go through cloneConfig. The nested enums map the
 * numeric codes used in the JSON to constants, and for the angle to localized labels.
 */
package com.pelrario.android.ninjalock.data.network.device;

import android.content.res.Resources;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import org.json.JSONObject;

public final class LockConfig extends LockSettings
{
    // --------------------------------------------------------------------------- //
    // constants
    // --------------------------------------------------------------------------- //

    public static enum TurnAngle
    {
        /**
         * Each constant carries a number from 1 to 8 in declaration order. fromDegrees matches
         * that number, not the angle in the name, and parseJson passes it the JSON turnAngle
         * value.
         */
        Deg75(1),
        Deg80(2),
        Deg90(3),
        Deg95(4),
        Deg105(5),
        Deg110(6),
        Deg120(7),
        Deg125(8);
        
        public final int degrees;
        TurnAngle(final int degrees_) { degrees = degrees_; }
        
        public static TurnAngle fromDegrees(final int degrees_)
        {
            for(final TurnAngle elem : TurnAngle.values())
            {
                // Linear scan over the eight constants. A number with no match, for example 0 or
                // 9, yields null rather than a default.
                if(elem.degrees == degrees_) 
                    return elem;
            }
            return null;
        }
        public final String getLabel()
        {
            // Labels are looked up from the app's resources on each call, so they follow the
            // current locale. The trailing empty string is reached only if a constant is added
            // without a case here; getLabelNoUnit works the same way with the _no_unit strings.
            final Resources res = NinjaLockApp.getInstance().getResources();
            switch(this)
            {
            case Deg75:  return res.getString(R.string.id_lang_degree_75);
            case Deg80:  return res.getString(R.string.id_lang_degree_80);
            case Deg90:  return res.getString(R.string.id_lang_degree_90);
            case Deg95:  return res.getString(R.string.id_lang_degree_95);
            case Deg105: return res.getString(R.string.id_lang_degree_105);
            case Deg110: return res.getString(R.string.id_lang_degree_110);
            case Deg120: return res.getString(R.string.id_lang_degree_120);
            case Deg125: return res.getString(R.string.id_lang_degree_125);
            }
            return "";
        }
        public final String getLabelNoUnit()
        {
            final Resources res = NinjaLockApp.getInstance().getResources();
            switch(this)
            {
            case Deg75:  return res.getString(R.string.id_lang_degree_75_no_unit);
            case Deg80:  return res.getString(R.string.id_lang_degree_80_no_unit);
            case Deg90:  return res.getString(R.string.id_lang_degree_90_no_unit);
            case Deg95:  return res.getString(R.string.id_lang_degree_95_no_unit);
            case Deg105: return res.getString(R.string.id_lang_degree_105_no_unit);
            case Deg110: return res.getString(R.string.id_lang_degree_110_no_unit);
            case Deg120: return res.getString(R.string.id_lang_degree_120_no_unit);
            case Deg125: return res.getString(R.string.id_lang_degree_125_no_unit);
            }
            return "";
        }
    }

    public static enum WifiEncryption {

        /**
         * Codes run from 1 to 6. fromCode returns null for any other value, including 0.
         */
        WPA2PSK_AES (0x01),
        WPA2PSK_TKIP(0x02),
        WPAPSK_AES  (0x03),
        WPAPSK_TKIP (0x04),
        WEP_ASCII   (0x05),
        WEP_HEX     (0x06),
        ;
        public final int code;
        WifiEncryption(final int code_) { code = code_; }

        public static WifiEncryption fromCode(final int code_)
        {
            for(final WifiEncryption enc : WifiEncryption.values())
            {
                if(enc.code == code_) 
                    return enc;
            }
            return null;
        }
    }

    // --------------------------------------------------------------------------- //
    // fields
    // --------------------------------------------------------------------------- //

    public TurnAngle turnAngle;
    public boolean wifiUse;
    public String wifiSsid;
    public WifiEncryption wifiEncryption;
    public String wifiPassword;
    
    // --------------------------------------------------------------------------- //
    // factory
    // --------------------------------------------------------------------------- //
    
    public static LockConfig parse(final JSONObject json)
    {
        final LockConfig config = new LockConfig();
        try
        {
            // Defaults are set before parsing, so if parseJson throws partway the config keeps
            // these values. A successful read of an unknown angle number still replaces Deg90 with
            // null.
            config.turnAngle = TurnAngle.Deg90;
            config.enabled = true;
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
        // Both enum lookups can return null, so turnAngle and wifiEncryption may be null after
        // parsing.
        turnAngle = TurnAngle.fromDegrees(JsonHelper.readInt(json, "turnAngle"));
        wifiSsid = JsonHelper.readString(json, "wifiSsid");
        wifiUse = JsonHelper.readBoolean(json, "wifiUse");
        wifiEncryption = WifiEncryption.fromCode(JsonHelper.readInt(json, "wifiEncryption"));
    }
    @Override
    public final void reset()
    {
        // reset gives wifiPassword a value, but parseJson never reads one, so a password set here
        // or by a caller survives a later parseJson.
        super.reset();
        turnAngle = TurnAngle.Deg90;
        wifiUse = false;
        wifiSsid = "";
        wifiEncryption = WifiEncryption.WPA2PSK_AES;
        wifiPassword = "";
    }
    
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
    private LockConfig cloneConfig()
    {
        LockConfig cloned = null;
        try
        {
            // The cast requires LockSettings.copy to return an instance of this class. If the cast
            // or the copy throws, the catch makes both clone and copy return null. Enum and String
            // fields are immutable, so they need no deep copy.
            cloned = (LockConfig)super.copy();
        }
        catch (Exception ex)
        {
            Guard.reset();
        }
        return cloned;
    }
}
