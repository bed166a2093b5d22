package com.pelrario.android.ninjalock;

public final class NinjaLockApp$2 implements Runnable {
    /**
     * Keeps the app reference so that stopEntranceService can run later on whatever thread
     * executes this Runnable.
     */
    final NinjaLockApp app;

    public NinjaLockApp$2(NinjaLockApp paramNinjaLockApp) {
        app = paramNinjaLockApp;
    }

    @Override
    public final void run() {
        app.stopEntranceService();
    }
}
