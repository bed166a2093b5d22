/*
 * Tests lock registration and setup flows, started from the home screen or from ninja_station deep
 * links, against fake Lock1 and Lock2 peripherals. peer holds each test's fake device so off can
 * close it. scanAndName takes a fresh account from the register button through the scan, the
 * confirmation and naming, up to the image screen. reinitialize registers a type-2 lock on the
 * server under a fixed key, opens it from home and waits until the fake lock holds a key. The
 * tests then follow each flow to its end and check the saved device, the fake lock's fields and
 * the server.
 */
package com.pelrario.android.ninjalock.presenters.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.autolock.AutoLockFragment;
import com.pelrario.android.ninjalock.presenters.autolock.InstallGuideFragment;
import com.pelrario.android.ninjalock.presenters.autolock.RssiCheckFragment;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.AdditionalDegreeFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.EndPositionFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.NL2InstallWorkCheckFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.presenters.direct.PresenterRequest;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Test;

import device.Lock1;
import device.Lock2;
import device.Peripheral;

/** Registering a lock, installing a type-2 lock, auto-lock and signal check, re-initializing a type-2 lock. */
public class RegistrationJobsTest extends AppTest {
    /**
     * The fake device under test; tests set it before anything that can fail, so off can close it.
     */
    Peripheral peer;

    @After
    public void off() {
        // peer is null when a test stopped before setting it.
        if (peer != null) peer.close();
    }

    /** From the home screen, the scan's nearest new lock confirmed and named. */
    Activity scanAndName(Peripheral lock, String name) throws Exception {
        peer = lock;
        signUp("owner@example.com", "Passw0rd");
        saveLogin("owner@example.com", "Passw0rd");
        Activity activity = home();
        tap(activity.findViewById(R.id.button_register));
        assertTrue(screen(activity) instanceof ScanNinjaLockFragment);
        await(() -> activity.findViewById(R.id.button_next).isEnabled());
        tap(activity.findViewById(R.id.button_next));
        // The confirmation must name the scanned lock; the dialog text is also the failure
        // message.
        assertTrue(dialogText(), dialogText().contains(lock.device.getName()));
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, Next stays disabled until a name is typed.
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        type(activity.findViewById(R.id.edittext_ninjalock_name), name);
        tap(activity.findViewById(R.id.button_next));
        assertTrue(screen(activity) instanceof RegisterImageFragment);
        return activity;
    }

    @Test
    public void aTypeOneLockIsRegisteredFromTheHomeScreen() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        Activity activity = scanAndName(nl, "Front door");
        // Next stays disabled until a picture is chosen.
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        choosePicture(activity, activity.findViewById(R.id.button_select_ninjalock_image));
        tap(activity.findViewById(R.id.button_next));
        assertTrue(screen(activity) instanceof LockOrientationFragment);
        tap(activity.findViewById(R.id.thumb_turn_cw_button));
        ((Spinner) activity.findViewById(R.id.thumbturn_degree_spinner)).setSelection(LockConfig.TurnAngle.Deg120.ordinal());
        tap(activity.findViewById(R.id.button_register));
        await(() -> screen(activity) instanceof HomeFragment);
        ListView list = activity.findViewById(R.id.listview_home);
        await(() -> rows(list).contains("Front door"));
        assertTrue(rows(list).toString(), rows(list).contains("Front door"));
        Device saved = BleLockScanner.getInstance().nearbyLocks.get(0);
        assertEquals(LockSettings.TurnMode.RIGHT, saved.settings.turnMode);
        assertEquals(LockConfig.TurnAngle.Deg120, ((LockConfig) saved.settings).turnAngle);
        // Turning clockwise is stored as RIGHT, and the fake lock must get right-hand turning at
        // 120 degrees.
        assertTrue(!nl.left && nl.degree == LockConfig.TurnAngle.Deg120.degrees);
        // The picture is uploaded under the new lock's deviceId.
        assertTrue(server.files.containsKey("images/lock" + saved.deviceId + ".jpg"));
    }

    @Test
    public void aTypeTwoLockIsRegisteredAndInstalledFromTheHomeScreen() throws Exception {
        Lock2 nl = new Lock2(server.url());
        Activity activity = scanAndName(nl, "Back door");
        // For a type-2 lock the bar's right button moves on from the image screen without a
        // picture.
        tap(activity.findViewById(R.id.bar_right_button));
        await(() -> screen(activity) instanceof StartPositionFragment);
        assertTrue(nl.registered);
        // Back on the start-position step keeps that screen.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof StartPositionFragment);
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof EndPositionFragment);
        // The fake's position is set before the end step, so the recorded turn angle is 90.
        nl.position = 90;
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof NL2InstallWorkCheckFragment);
        // Choosing the secure thumbturn case leads to the additional-degree step.
        tap(activity.findViewById(R.id.button_nl2_setup_secure_thumbturn_case));
        assertTrue(screen(activity) instanceof AdditionalDegreeFragment);
        ((Spinner) activity.findViewById(R.id.spinner_additional_degree)).setSelection(3);
        settle();
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof HomeFragment);
        ListView list = activity.findViewById(R.id.listview_home);
        await(() -> rows(list).contains("Back door"));
        assertTrue(rows(list).toString(), rows(list).contains("Back door"));
        Device saved = BleLockScanner.getInstance().nearbyLocks.get(0);
        assertEquals(LockSettings.TurnMode.LEFT, saved.settings.turnMode);
        assertEquals(90, ((TimerConfig) saved.settings).turnAngle);
        // The lock must turn left, 90 degrees plus 15 additional, with flags 0.
        assertTrue(nl.left && nl.angle == 90 && nl.additionalDegree == 15 && nl.flags == 0);
    }

    @Test
    public void theStationsGuideLeadsToRegistrationAutoLockAndTheSignalCheck() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        peer = nl;
        signUp("owner@example.com", "Passw0rd");
        // The deep link carries the mode, an encoded room name that becomes the suggested lock
        // name "Room 101", and the current login token.
        Activity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ninja_station://app?mode=register_ninjalock&roomName=Room%20101&loginToken=" + TokenHolder.getInstance().token)));
        tap(activity.findViewById(R.id.button_next));
        assertTrue(screen(activity) instanceof InstallGuideFragment);
        WebView guide = activity.findViewById(R.id.web_view);
        // The guide's web view must have loaded the expected page.
        assertEquals("https://teachme.jp/contents/2730782/embed?fs=1", shadowOf(guide).getLastLoadedUrl());
        tap(activity.findViewById(R.id.bar_right_button));
        tap(activity.findViewById(R.id.button_next));
        await(() -> activity.findViewById(R.id.button_next).isEnabled());
        tap(activity.findViewById(R.id.button_next));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Room 101", texts(activity.findViewById(R.id.edittext_ninjalock_name)).get(0));
        tap(activity.findViewById(R.id.button_next));
        // Skips the picture step.
        tap(activity.findViewById(R.id.button_skip));
        tap(activity.findViewById(R.id.button_next));
        tap(activity.findViewById(R.id.button_register));
        await(() -> screen(activity) instanceof AutoLockFragment);
        tap(activity.findViewById(R.id.button_autolock_1min));
        // Declining the 1-minute choice leaves the auto-lock screen open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen(activity) instanceof AutoLockFragment);
        tap(activity.findViewById(R.id.button_autolock_5min));
        // Accepting 5 minutes stores 300 seconds on the app, the lock and the server.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> screen(activity) instanceof RssiCheckFragment);
        ProgressBar bar = activity.findViewById(R.id.rssi_progress);
        await(() -> bar.getProgress() > 0);
        tap(activity.findViewById(R.id.button_next));
        // The activity finishes with RESULT_OK for the caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Room 101", BleLockScanner.getInstance().nearbyLocks.get(0).displayName);
        assertEquals(300, BleLockScanner.getInstance().nearbyLocks.get(0).settings.autoLockTime);
        assertEquals(300, nl.autoLockSeconds);
        // The server's operation log (the 1 is passed to getOperationLogs) must include a
        // SET_AUTOLOCK entry.
        assertTrue(NinjaLockApi.getOperationLogs(BleLockScanner.getInstance().nearbyLocks.get(0).deviceId, 1).stream()
                .anyMatch(log -> log.operationType == OperationLog.OperationType.SET_AUTOLOCK));
    }

    @Test
    public void aLockRegisteredAlreadyIsNotOfferedAgain() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        peer = nl;
        signUp("neighbour@example.com", "Passw0rd");
        // Another account has already registered this lock's name and address, so the owner's scan
        // finds only registered locks.
        NinjaLockApi.createNinjaLock("Their door", nl.device.getName(), nl.device.getAddress(), 1.1f, "Asia/Tokyo", new Holder(0));
        signUp("owner@example.com", "Passw0rd");
        saveLogin("owner@example.com", "Passw0rd");
        Activity activity = home();
        await(() -> BleLockScanner.getInstance().countNearbyLocks() > 0);
        tap(activity.findViewById(R.id.button_register));
        await(() -> activity.findViewById(R.id.button_next).isEnabled());
        // The scan screen shows only the message and the rescan button.
        assertEquals("[Only registered NinjaLocks were found., Scan again]", texts(activity.findViewById(R.id.mainContainer)).toString());
    }

    @Test
    public void theStationsSignalCheckConnectsToTheLockByItself() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        peer = nl;
        signUp("owner@example.com", "Passw0rd");
        // Registered beforehand, so the rssi_check link can go straight to the signal check for
        // that BLE name.
        NinjaLockApi.createNinjaLock("Door", nl.device.getName(), nl.device.getAddress(), 1.1f, "Asia/Tokyo", new Holder(0));
        Activity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ninja_station://app?mode=rssi_check&bleName=" + nl.device.getName() + "&loginToken=" + TokenHolder.getInstance().token)));
        assertTrue(screen(activity) instanceof RssiCheckFragment);
        ProgressBar bar = activity.findViewById(R.id.rssi_progress);
        await(() -> bar.getProgress() > 0);
        tap(activity.findViewById(R.id.button_next));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The owner's type-2 lock "Door", which a reset made forget its key, opened from the home screen: the re-initialization screen once the lock is re-keyed. */
    Activity reinitialize(Lock2 nl) throws Exception {
        peer = nl;
        signUp("owner@example.com", "Passw0rd");
        // Registers the lock on the server under a fixed key string and the name "Door".
        NinjaLockApi.registerKey(nl.device.getName(), "00112233445566778899AABBCCDDEEFF", "Door");
        saveLogin("owner@example.com", "Passw0rd");
        Activity activity = home();
        ListView list = activity.findViewById(R.id.listview_home);
        await(() -> list.getCount() > 0 && ((Device) list.getItemAtPosition(0)).status != null);
        // Clicks the first row through the ListView itself, with no view.
        list.performItemClick(null, 0, 0);
        settle();
        assertTrue(screen(activity) instanceof PresenterRequest);
        Device lock = ((PresenterRequest) screen(activity)).dataSource;
        // Waits until the lock is connected, the fake holds a key and the open button is enabled.
        await(() -> lock.status.isConnected() && nl.key != null && activity.findViewById(R.id.open_button).isEnabled());
        return activity;
    }

    @Test
    public void aTypeTwoLockThatLostItsKeyIsReKeyedAndItsOpeningConfirmed() throws Exception {
        Lock2 nl = new Lock2(server.url());
        // Starting locked lets the open tap visibly unlock the fake.
        nl.locked = true;
        Activity activity = reinitialize(nl);
        tap(activity.findViewById(R.id.open_button));
        await(() -> dialog() != null);
        assertFalse(nl.locked);
        assertTrue(dialogText(), dialogText().contains("Did NinjaLock unlock?"));
        // Confirming the unlock completes re-initialization and returns to home.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialog() != null);
        assertTrue(dialogText(), dialogText().contains("Reinitialization is complete."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof HomeFragment);
    }

    @Test
    public void aReKeyedLockThatDidNotCloseIsTurnedTheOtherWayAndInstalledAgain() throws Exception {
        Lock2 nl = new Lock2(server.url());
        // Turning left initially makes the close tap fail to close, as the negative answer
        // reports.
        nl.left = true;
        Activity activity = reinitialize(nl);
        tap(activity.findViewById(R.id.close_button));
        await(() -> dialog() != null);
        assertTrue(nl.locked);
        press(DialogInterface.BUTTON_NEGATIVE);
        await(() -> !activity.findViewById(R.id.close_button).isShown());
        // A "did not close" answer hides the close button and asks to try the other direction.
        assertTrue(texts(activity.findViewById(R.id.mainContainer)).contains("Tap the button to check the other turn direction."));
        tap(activity.findViewById(R.id.open_button));
        await(() -> dialog() != null);
        // The open tap must have reversed the direction and left the lock unlocked.
        assertFalse(nl.left || nl.locked);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming leads back through the install steps, which end on home.
        await(() -> screen(activity) instanceof StartPositionFragment);
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof EndPositionFragment);
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof NL2InstallWorkCheckFragment);
        tap(activity.findViewById(R.id.button_next));
        assertTrue(screen(activity) instanceof HomeFragment);
    }
}
