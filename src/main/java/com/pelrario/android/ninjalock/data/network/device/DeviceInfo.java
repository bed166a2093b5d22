package com.pelrario.android.ninjalock.data.network.device;

/**
 * The latest firmware of one device type, as the server gives it; NinjaLockApi fills the fields.
 */
public final class DeviceInfo {
    public enum DeviceType { NINJALOCK2, KEYPAD }

    /**
     * The version is kept as the server's string; nothing here checks its format.
     */
    public String version;
    public String url;
}
