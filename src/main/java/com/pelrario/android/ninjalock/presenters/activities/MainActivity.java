/*
 * Runs the main screen in one of two ways. A VIEW intent whose URI scheme is ninja_station is a
 * deep link: the activity takes a login token and a mode from the URI query, marks the app active,
 * and starts BLE scanning. It then shows the one screen that mode names, or finishes with
 * RESULT_CANCELED if the mode or the lock is unknown. Any other launch marks the app inactive,
 * shows HomeFragment and, while in the foreground, polls for new information every 30 seconds on
 * its own HandlerThread. The active flag set in onCreate later decides whether pause, resume and
 * finish touch scanning or polling.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.direct.AuthUserListFragment;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.KeypadPairingFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.PairingGuideFragment;
import com.pelrario.android.ninjalock.presenters.autolock.AgendaFragment;
import com.pelrario.android.ninjalock.presenters.autolock.RssiCheckFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Iterator;
import java.util.List;

public class MainActivity extends NavigationActivity {

    /**
     * Cleared by onResume just before popToRootIfNeeded is called.
     */
    public boolean resumeCheckEnabled = true;
    /**
     * One-shot flag: when true, the next onResume resets it and skips the jump back to the root
     * screen.
     */
    public boolean skipResumeCheck = false;
    /**
     * Background thread and handler for the information poll; onResume creates them only when the
     * app is not active, and onPause stops them.
     */
    private HandlerThread foregroundThread;
    private Handler foregroundHandler;
    /**
     * Records that onPause stopped BLE scanning, so onResume restarts scanning only in that case.
     */
    private boolean scanningStopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        attachLayoutListener();

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            String action = intent.getAction();
            // Only a VIEW intent with data under the ninja_station scheme takes the deep-link
            // path; any other launch falls through to the home screen.
            if (action != null && action.equals(Intent.ACTION_VIEW) &&
                    data != null && data.getScheme().equals("ninja_station")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                String loginToken = data.getQueryParameter("loginToken");
                // Stores the link's token in the shared TokenHolder singleton; if the parameter is
                // missing, it stores null.
                TokenHolder.getInstance().token = loginToken;
                // A missing mode becomes the empty string, which matches no branch below, so the
                // activity is cancelled.
                String mode = data.getQueryParameter("mode") != null ? data.getQueryParameter("mode") : "";
                AppPreferences.setUseSimpleOperationButton(false);
                // Marks deep-link mode; finish, onPause and onResume all check this flag.
                NinjaLockApp.getInstance().active = true;
                updateBarButtons();
                BleLockScanner.getInstance().refreshLockList();
                NinjaLockApp.getInstance().connection = NinjaLockApi.getUser();
                BleLockScanner.getInstance().startScanning();
                // Each mode records its own Step value in lastResult before choosing a screen.
                // register_ninjalock needs no lock lookup and passes the room name through
                // lastMessage.
                if (mode.equals("register_ninjalock")) {
                    NinjaLockApp.getInstance().lastResult = NinjaLockApp.Step.ONE;
                    String roomName = data.getQueryParameter("roomName");
                    AgendaFragment fragment = new AgendaFragment();
                    NinjaLockApp.getInstance().lastMessage = roomName;
                    pushFragmentTitled(fragment);
                } else if (mode.equals("ninjalock_setting")) {
                    NinjaLockApp.getInstance().lastResult = NinjaLockApp.Step.TWO;
                    String bleName = data.getQueryParameter("bleName");
                    boolean found = false;
                    // Refreshes the lock list again before the search; the first nearby lock whose
                    // bleName equals the link's bleName is used.
                    BleLockScanner.getInstance().refreshLockList();
                    List<Device> deviceList = BleLockScanner.getInstance().nearbyLocks;
                    Iterator iterator = deviceList.iterator();
                    while (iterator.hasNext()) {
                        Device device = (Device)iterator.next();
                        if (device.bleName.equals(bleName)) {
                            // Loads the lock's fixed password from NinjaLockApi before the
                            // settings screen opens.
                            device.settings.fixedPassword = NinjaLockApi.getFixedPassword(device.deviceId);
                            found = true;
                            SettingTopFragment fragment = new SettingTopFragment();
                            fragment.dataSource = device;
                            fragment.editedLock = device.copy();
                            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.ONE;
                            pushFragmentTitled(fragment);
                            break;
                        }
                    }
                    // If no nearby lock has that name, the caller gets RESULT_CANCELED and the
                    // activity closes.
                    if (!found) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else if (mode.equals("rssi_check")) {
                    NinjaLockApp.getInstance().lastResult = NinjaLockApp.Step.THREE;
                    String bleName = data.getQueryParameter("bleName");
                    boolean found = false;
                    BleLockScanner.getInstance().refreshLockList();
                    List<Device> deviceList = BleLockScanner.getInstance().nearbyLocks;
                    Iterator iterator = deviceList.iterator();
                    while (iterator.hasNext()) {
                        Device device = (Device)iterator.next();
                        if (device.bleName.equals(bleName)) {
                            RssiCheckFragment fragment = new RssiCheckFragment();
                            fragment.dataSource = device;
                            // Unlike the other modes, this screen is pushed with the explicit tag
                            // NSRssiCheckFragment instead of through pushFragmentTitled.
                            pushFragment(fragment, "NSRssiCheckFragment");
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else if (mode.equals("user_invite")) {
                    NinjaLockApp.getInstance().lastResult = NinjaLockApp.Step.FOUR;
                    String bleName = data.getQueryParameter("bleName");
                    boolean found = false;
                    BleLockScanner.getInstance().refreshLockList();
                    List<Device> deviceList = BleLockScanner.getInstance().nearbyLocks;
                    Iterator iterator = deviceList.iterator();
                    while (iterator.hasNext()) {
                        Device device = (Device)iterator.next();
                        if (device.bleName.equals(bleName)) {
                            AuthUserListFragment fragment = new AuthUserListFragment();
                            fragment.dataSource = device;
                            pushFragmentTitled(fragment);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else if (mode.equals("pair_entrance_and_keypad")) {
                    NinjaLockApp.getInstance().lastResult = NinjaLockApp.Step.FIVE;
                    boolean found = false;
                    BleLockScanner.getInstance().refreshLockList();
                    // This mode searches the saved locks, not the nearby ones, and needs no
                    // bleName from the link.
                    List<Device> deviceList = BleLockScanner.getInstance().savedLocks;
                    Iterator iterator = deviceList.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Device device = (Device) iterator.next();
                        // the first saved entrance lock is used
                        if (device.entrance) {
                            boolean isKeypadPaired = false;
                            // A lock counts as paired only if its first keypad reports
                            // keypadPaired. A null or empty keypad list means unpaired, and so
                            // does one keypad with keypadPaired false; both lead to the pairing
                            // guide.
                            if (device.keypads != null && device.keypads.size() > 0) {
                                isKeypadPaired = device.keypads.get(0).keypadPaired;
                            }
                            if (!isKeypadPaired) {
                                PairingGuideFragment fragment = new PairingGuideFragment();
                                fragment.dataSource = device;
                                pushFragmentTitled(fragment);
                            } else {
                                // Already paired: the pairing screen opens on the existing first
                                // keypad with paired set.
                                KeypadPairingFragment fragment = new KeypadPairingFragment();
                                fragment.paired = true;
                                fragment.dataSource = device;
                                fragment.device = device.keypads.get(0);
                                pushFragmentTitled(fragment);
                            }
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Returning here stops the deep-link path from also pushing HomeFragment.
                return;
            }
        }
        // Normal launch: marking the app inactive is what lets onResume start the foreground
        // information poll.
        NinjaLockApp.getInstance().active = false;
        pushFragmentTitled(new HomeFragment());
    }

    /**
     * Stops BLE scanning on close, but only in deep-link mode, where onCreate started it.
     */
    @Override
    public void finish() {
        if (NinjaLockApp.getInstance().active)
            BleLockScanner.getInstance().stopScanning();
        super.finish();
    }

    /**
     * On each resume this decides whether to drop back to the root screen, restarts scanning if
     * onPause stopped it, and in normal mode starts the 30 second information poll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean jumpToRoot;
        // Consumes the skip flag here, so it affects exactly one resume.
        if (skipResumeCheck) {
            skipResumeCheck = false;
            jumpToRoot = false;
        } else {
            // Otherwise it returns to root only when a LockPresenter is showing and the last-key
            // display preference is off.
            jumpToRoot = currentFragment() instanceof LockPresenter && !AppPreferences.isLastKeyDisplayEnabled();
        }
        if (jumpToRoot) {
            resumeCheckEnabled = false;
            popToRootIfNeeded();
        }
        // Scanning restarts only if onPause stopped it, which happens only in deep-link mode.
        if (scanningStopped) {
            scanningStopped = false;
            BleLockScanner.getInstance().startScanning();
        }
        if (!NinjaLockApp.getInstance().active) {
            // Creates a fresh thread on each resume; onPause quits it, so each foreground period
            // has its own poll loop.
            foregroundThread = new HandlerThread("ForegroundInfoCheckHandlerThread");
            foregroundThread.start();
            foregroundHandler = new Handler(foregroundThread.getLooper());
            // polls for new informations every 30 seconds while in the foreground
            foregroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sets ready to true on every run; onPause resets it to false.
                    NinjaLockApp.getInstance().ready = true;
                    // No information is fetched while a LockPresenter is on screen, but the loop
                    // still reschedules itself.
                    if (!(currentFragment() instanceof LockPresenter)) {
                        List<EventLog> logs = NinjaLockApi.getInformations();
                        // A null result skips both the notifications and the count update;
                        // otherwise each returned log becomes its own notification.
                        if (logs != null) {
                            for (EventLog log : logs) {
                                AppUtils.showNotification(NinjaLockApp.getInstance(), getString(R.string.id_lang_ninjalock), log.message, true);
                            }
                            int count = NinjaLockApi.getInformationCount();
                            // Treats -1 from getInformationCount as no value, so the listener is
                            // not told.
                            if (count != -1)
                                NinjaLockApp.getInstance().notifyListener(count);
                        }
                    }
                    // Each run re-posts itself 30000 ms later, so runs happen at 0 s, 30 s, 60 s
                    // and so on until onPause removes the pending callback.
                    foregroundHandler.postDelayed(this, 30000);
                }
            }, 0);
        }
    }

    /**
     * Stops what onCreate or onResume started: scanning in deep-link mode and the poll thread in
     * normal mode.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            BleLockScanner.getInstance().stopScanning();
            scanningStopped = true;
        }
        // foregroundHandler stays null while no poll has been started in this activity, as in
        // deep-link mode.
        if (foregroundHandler != null) {
            foregroundHandler.removeCallbacksAndMessages(null);
            foregroundThread.quit();
            NinjaLockApp.getInstance().ready = false;
        }
    }

    /**
     * Clears the saved password, calls NinjaLockApi.logout, stops the lock manager's scanning and
     * replaces this screen with the login screen.
     */
    public final void logout() {
        AppPreferences.setUserPassword("");
        NinjaLockApi.logout();
        NinjaLockApp.getInstance().lockManager.stopScanning();
        startActivity(new Intent(this, LoginNavigationActivity.class));
        finish();
    }

}
