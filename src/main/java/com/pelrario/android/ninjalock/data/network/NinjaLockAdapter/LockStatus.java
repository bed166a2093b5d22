package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

/**
 * Plain value holder with public mutable fields and no checks.
 */
public final class LockStatus {
    public float  score;
    public String label;
    public int    mode;
    public boolean enabled;
    public int    count;
}
