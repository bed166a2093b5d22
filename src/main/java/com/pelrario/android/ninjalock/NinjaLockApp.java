/*
 * Process-wide application object that holds shared app state and tracks whether the app is
 * visible. onCreate wraps the uncaught-exception handler, registers the activity tracker,
 * publishes the singleton, caches the scanner, initializes the HTTP client and starts
 * InformationService. The tracker counts started activities. On the first start it resumes the
 * scan and stops the entrance service. When the last activity stops it waits two seconds and
 * starts the entrance service unless an activity has started again. The preference helpers wrap
 * the default SharedPreferences.
 */
package com.pelrario.android.ninjalock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.pelrario.android.ninjalock.data.network.InformationService;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaEntranceService;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;

public class NinjaLockApp extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance returns null until onCreate has reached that point.
     */
    static NinjaLockApp instance;

    public static NinjaLockApp getInstance() {
        return instance;
    }

    public BleLockScanner lockManager;
    public Contact connection;
    public boolean active;

    public int lastResult;
    public String lastMessage;

    public int mode = Phase.ONE;

    public IntListener listener;
    public boolean ready = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Renders the stack trace of the first uncaught exception, then hands it on to the previous handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            // Set once and never cleared, and volatile so other threads see it once it is set.
            private volatile boolean handling = false;

            @Override
            public final void uncaughtException(Thread thread, Throwable throwable)
            {
                // The finally block passes each exception on to the previous handler, even if
                // rendering the trace throws.
                try
                {
                    if(!handling)
                    {
                        handling = true;
                        try
                        {
                            StringWriter stringWriter = new StringWriter();
                            throwable.printStackTrace(new PrintWriter(stringWriter));
                            String stackTrace = stringWriter.toString();

                        }
                        catch (Exception e) { try { new StringBuilder().append("### uncaughtException ###\n!!! stackTrace Fail !!!\n").append(e); } catch (Exception e1) {} }
                    }
                }
                finally { defaultHandler.uncaughtException(thread, throwable); }
            }
        });

        registerActivityLifecycleCallbacks(new ActivityTracker());

        // Assigned before any activity starts, which the tracker's callbacks rely on because they
        // call getInstance.
        instance = this;
        this.lockManager = BleLockScanner.getInstance();
        NinjaLockApi.initHttpClient();

        startService(new Intent(this, InformationService.class));
    }

    /**
     * Each helper opens the default SharedPreferences, and each setter uses commit, which writes
     * synchronously on the calling thread.
     */
    public final boolean hasPref(String key) { return PreferenceManager.getDefaultSharedPreferences(this).contains(key); }
    /**
     * Returns null when the key is absent.
     */
    public final String getPref(String key) { return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null); }
    public final void setPref(String key, String value) { SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit(); editor.putString(key, value); editor.commit(); }
    public final boolean getBoolPref(String key) { return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false); }
    public final void  setBoolPref(String key, boolean value) {SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit(); editor.putBoolean(key, value); editor.commit(); }

    public final void setIntPref(String key, int value) { SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit(); editor.putInt(key, value); editor.commit(); }
    /**
     * A missing key reads as 0, the same as a stored 0; use hasPref to tell them apart.
     */
    public final int getIntPref(String key) {return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, 0); }

    /**
     * A missing key gives Date(0), the epoch, not null; null is returned only if getLong throws,
     * for example when the key holds a non-long value.
     */
    public final java.util.Date getDatePref(String key){
        try {
            long millis = PreferenceManager.getDefaultSharedPreferences(this).getLong(key, 0L);
            return new java.util.Date(millis);
        } catch (Exception e){};
        return null;
    }

    public final void notifyListener(int status)
    {
        // Does nothing when no listener is set, and calls the listener on the caller's thread.
        if (listener != null) listener.onStatus(status);
    }

    /**
     * Sends a start intent with the extra StopFlag set to true, rather than calling stopService.
     */
    public final void stopEntranceService() { Intent i = new Intent(this, NinjaEntranceService.class); i.putExtra("StopFlag", true); startService(i);  }

    public interface IntListener { void onStatus(int status);}
    public interface BooleanListener { void onChanged(boolean status);}

    public static final class Phase
    {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        public static final int FIVE = 5;
        private static final int[] VALUES = {ONE, TWO, THREE, FOUR, FIVE};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() { return VALUES.clone(); }

        protected Phase() {}
    }

    public static final class Step
    {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        public static final int FIVE = 5;
        private static final int[] VALUES = {ONE, TWO, THREE, FOUR, FIVE};

        public static int[] values() { return VALUES.clone(); }

        protected Step() {}
    }

    /**
     * Starts as RUNNING, then the tracker updates it on every start that it counts and whenever
     * the last activity stops.
     */
    int appState = AppState.RUNNING;

    // Counts started activities to tell whether the app is in the foreground.
    final class ActivityTracker implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Number of activities currently between onActivityStarted and onActivityStopped.
         */
        private int startCount = 0;

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) { }

        @Override
        public final void onActivityDestroyed(Activity activity) { }

        @Override
        public final void onActivityPaused(Activity activity) {  }

        @Override
        public final void onActivityResumed(Activity activity) {  }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {  }

        @Override
        public final void onActivityStarted(Activity activity)
        {
            startCount++;
            // For example, launching the first activity moves the count from 0 to 1, so the state
            // becomes STARTED. Switching from A to B starts B before A stops, so the count goes 1
            // to 2 (RUNNING) and then back to 1, which changes nothing.
            if (startCount == 1)
            {
                appState = AppState.STARTED;
                BleLockScanner.getInstance().resumeScan();
                NinjaLockApp.getInstance().stopEntranceService();
            }
            else if (startCount > 1)
            {
                appState = AppState.RUNNING;
            }
        }

        @Override
        public final void onActivityStopped(Activity activity)
        {
            startCount--;
            // Zero means no activity is visible, so the app has gone to the background.
            if (startCount == 0)
            {
                appState = AppState.STOPPED;

                BleLockScanner.getInstance();
                if (!BleLockScanner.isBluetoothEnabled()) {
                    BleLockScanner.getInstance().pauseScan();
                }

                // After two seconds, start the entrance service unless an activity has been started again.
                new Timer().schedule(new TimerTask(){
                    @Override
                    public final void run() {
                        // STOPPED is the lowest value, so a larger state means an activity was
                        // started during the delay. For example, if the user returns after one
                        // second, the state is STARTED, which is 2, so the service is stopped
                        // again.
                        if(NinjaLockApp.getInstance().appState > AppState.STOPPED) {
                            NinjaLockApp.getInstance().stopEntranceService();
                        }
                        else {
                            NinjaLockApp app = NinjaLockApp.getInstance();
                            app.startService(new Intent(app, NinjaEntranceService.class));
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * The values are ordered so the timer in the tracker can compare states with greater-than.
     */
    static final class AppState
    {
        public static final int STOPPED = 1;
        public static final int STARTED = 2;
        public static final int RUNNING = 3;
        private static final int[] VALUES = {STOPPED, STARTED, RUNNING};
        protected AppState() {}
    }

    /**
     * Runnable form of stopEntranceService, bound to the app instance it was given.
     */
    public static final class StopEntranceServiceTask implements Runnable {
        final NinjaLockApp app;

        public StopEntranceServiceTask(NinjaLockApp app) {
            this.app = app;
        }

        @Override
        public final void run() {
            app.stopEntranceService();
        }
    }
}
