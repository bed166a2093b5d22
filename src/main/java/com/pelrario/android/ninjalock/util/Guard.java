/*
 * Static stubs: isEnabled always returns false, reset does nothing, and lock is one shared monitor
 * object.
 */
package com.pelrario.android.ninjalock.util;

/**
 * <pre>
 * 何もしない補助処理
 *
 */
public final class Guard {

    /**
     * 常にfalse
     * @return boolean 
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * 何もしない
     */
    public static void reset() {
    }

    public static final Object lock = new Object();

}
