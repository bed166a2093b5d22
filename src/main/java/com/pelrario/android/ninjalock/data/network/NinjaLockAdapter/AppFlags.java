package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

/**
 * Process-wide switches read by the type-2 lock and keypad links and by the lock settings screen.
 */
public final class AppFlags {
    /**
     * When set, lock and keypad frames are written and read as plain payloads, without the
     * NinjaLockApi encryption, and a reply carries the same id byte as its command.
     */
    public static boolean rawMode;
    /**
     * Shows the keypad (option device) tab in the settings of type-2 locks.
     */
    public static boolean optionTabEnabled = true;
}
