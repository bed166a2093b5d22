/*
 * Shows the splash screen while an auto-login attempt runs on a background HandlerThread, then
 * opens MainActivity on success or the login screen otherwise. The work is posted to the thread's
 * handler, and its result is kept in one-element arrays that both posted Runnables share. A
 * second, delayed Runnable does the navigation so the splash stays visible for at least 1.5
 * seconds. onDestroy removes anything still queued and stops the thread.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public class SplashActivity extends NavigationActivity {

    private HandlerThread splashThread;
    Handler splashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        splashThread = new HandlerThread("splashThread");
        splashThread.start();
        splashHandler = new Handler(splashThread.getLooper());
        Guard.isEnabled();
        // One-element arrays let the anonymous Runnables write results that a plain final local
        // could not hold.
        final boolean[] loggedIn = {false};
        final int[] errorCode = {0};
        splashHandler.post(new Runnable() {
            @Override
            public void run() {
                long st = System.currentTimeMillis();
                if (AppPreferences.isAutoLoginEnabled()) {
                    String autoId = AppPreferences.getUserLoginId();
                    String autoPw = AppPreferences.getUserPassword();
                    int ec;
                    String cellPhone = null;
                    // an id without letters is treated as a phone number
                    if (!autoId.matches(".*[a-zA-Z].*")) {
                        cellPhone = AppUtils.formatPhoneNumber(autoId);
                    }
                    // If formatting gives null or an empty string, the raw id is used; an id
                    // containing letters is always sent as typed.
                    if(cellPhone != null && cellPhone.length() > 0){
                        ec = NinjaLockApi.login(cellPhone, autoPw);
                    } else{
                        ec = NinjaLockApi.login(autoId, autoPw);
                    }
                    // A code of 0 means success. A code of -1 is not recorded and leaves errorCode
                    // at 0, and any other code is passed on to the login screen.
                    if (ec == 0)
                        loggedIn[0] = true;
                    else if (ec != -1)
                        errorCode[0] = ec;
                } else {
                    // With auto-login off, any session still logged in is logged out before the
                    // login screen opens.
                    if (NinjaLockApi.checkLoginStatus()) {
                        NinjaLockApi.logout();
                    }
                }

                // keep the splash screen up for at least 1.5 seconds
                long delayMillis = 1500 - (System.currentTimeMillis() - st);
                // A login taking 400 ms waits 1100 ms more; one taking 2000 ms gives -500, which
                // is clamped to 0 so navigation is posted at once.
                delayMillis = Math.max(delayMillis, 0);
                splashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loggedIn[0]) {
                            Intent intent = new Intent(getApplication(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(getApplication(), LoginNavigationActivity.class);
                            intent.putExtra("autoLoginErrorCode", errorCode[0]);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, delayMillis);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the pending navigation Runnable so it cannot start a new screen after this one is
        // destroyed, then lets the thread finish work already due.
        splashHandler.removeCallbacksAndMessages(null);
        splashThread.quitSafely();
        super.onDestroy();
    }

}
