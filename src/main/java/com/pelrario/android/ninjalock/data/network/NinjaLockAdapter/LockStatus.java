/*
 * Mutable holder for a lock's version, address, battery percent, locked state and power.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

public final class LockStatus {
    public float  version;
    public String address;
    public int    batteryPercent;
    public boolean locked;
    public int    power;
}
