/*
 * Checks lock operations from the app's screens against Bluetooth peers that run in the test.
 * lock1 creates a Lock1 device, keeps it in peers so that off closes it after each test, and
 * creates the server lock for it. panel waits until the operation view shows exactly one text, and
 * logged polls the newest operation log for a type. The tests cover a type-one lock, a double
 * lock, Bluetooth off, location off, and keybox search by password.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.views.NinjaLockOperationView;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import device.Lock1;
import device.Lock2;
import device.Peripheral;

/** A lock closed and opened over Bluetooth from its screen; keyboxes found with their password and opened. */
public class LockOperationJobsTest extends AppTest {
    /**
     * Kept in creation order, so peers.get(i) is the i-th device made in the test. In the
     * double-lock test the Lock2 is at index 0 and the Lock1 at index 1.
     */
    final List<Peripheral> peers = new ArrayList<>();

    @After
    public void off() {
        peers.forEach(Peripheral::close);
    }

    /** A type-1 stand-in lock the admin has on the server. */
    Device lock1(String name) {
        Lock1 lock = new Lock1(server.url(), false);
        peers.add(lock);
        return NinjaLockApi.createNinjaLock(name, lock.device.getName(), "4E4C", 1.1f, "Asia/Tokyo", new Holder(0));
    }

    /** The operation panel's status line once it shows the text. */
    static ViewGroup panel(Activity activity, String text) throws InterruptedException {
        ViewGroup panel = activity.findViewById(R.id.view_ninjalock_operation);
        // After the wait, the panel must show exactly this one text and nothing else.
        await(() -> texts(panel).contains(text));
        assertEquals(List.of(text), texts(panel));
        return panel;
    }

    /** Waits for the lock's newest history entry to be of the type. */
    static void logged(Device lock, OperationLog.OperationType type) throws InterruptedException {
        // The type of the newest log, or null when the lock has no logs yet.
        Supplier<Object> last = () -> NinjaLockApi.getOperationLogs(lock.deviceId, 1).stream().findFirst().map(log -> log.operationType).orElse(null);
        await(() -> last.get() == type);
        assertEquals(type, last.get());
    }

    @Test
    public void aTypeOneLockClosesAndOpensFromItsScreen() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Device door = lock1("Door");
        saveLogin("admin@example.com", "Passw0rd");
        Activity activity = EntranceJobsTest.open(home());
        // The first permission the lock screen requests must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ViewGroup panel = panel(activity, "Unlocked (80%)");
        // Tapping the panel's first child toggles the lock; each tap is checked on the panel's
        // text, on the device's locked flag and in the server log.
        tap(panel.getChildAt(0));
        panel(activity, "Locked (80%)");
        assertTrue(((Lock1) peers.get(0)).locked);
        logged(door, OperationLog.OperationType.LOCK);
        tap(panel.getChildAt(0));
        panel(activity, "Unlocked (80%)");
        assertFalse(((Lock1) peers.get(0)).locked);
        logged(door, OperationLog.OperationType.UNLOCK);
    }

    @Test
    public void aDoubleLockClosesItsMemberLockWithIt() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Lock2 lock = new Lock2(server.url());
        peers.add(lock);
        lock.key = "00112233445566778899AABBCCDDEEFF";
        lock.registered = true;
        Device front = NinjaLockApi.registerKey(lock.device.getName(), lock.key, "Front");
        Device rear = lock1("Rear");
        // The double key is stored under the front lock's id, with the rear lock as its member.
        // The member list is passed as a mutable ArrayList copy.
        AppPreferences.setDoubleKeyEnabled(front.deviceId, true);
        AppPreferences.setDoubleKeyList(front.deviceId, new ArrayList<>(List.of(rear.deviceId)));
        saveLogin("admin@example.com", "Passw0rd");
        NinjaLockOperationView panel = (NinjaLockOperationView) panel(EntranceJobsTest.open(home()), "Unlocked (80%)");
        // Waits until the panel holds both locks and each reports a connected status before the
        // tap.
        await(() -> panel.locks.size() == 2 && panel.locks.stream().allMatch(member -> member.status != null && member.status.isConnected()));
        tap(panel.getChildAt(0));
        await(() -> lock.locked && ((Lock1) peers.get(1)).locked);
        assertTrue(lock.locked && ((Lock1) peers.get(1)).locked);
        logged(front, OperationLog.OperationType.LOCK);
        logged(rear, OperationLog.OperationType.LOCK);
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOnAndAfterARefusalExplainsTheLocationPermission() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        lock1("Door");
        saveLogin("admin@example.com", "Passw0rd");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth is off and the permission rationale flag is on, so the screen shows the
        // location explanation and asks for Bluetooth to be enabled.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity activity = EntranceJobsTest.open(home());
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_error_need_permission_access_fine_location)));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // While it is still searching, the panel's control stays disabled.
        assertFalse(panel(activity, app().getString(R.string.id_lang_searching_ninjalock)).getChildAt(0).isEnabled());
    }

    @Test
    public void withLocationOffTheScreenSendsTheUserToTheLocationSettings() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        lock1("Door");
        saveLogin("admin@example.com", "Passw0rd");
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        Activity activity = EntranceJobsTest.open(home());
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_error_location)));
        // OK on the location dialog leaves the user on HomeFragment and opens the location
        // settings.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aKeyboxPasswordListsTheNearbyEntranceAndLockAndOpensEach() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Device hall = NinjaLockApi.createNinjaLock("Hall", "NE-Hall", "0001200345", 1.1f, "Asia/Tokyo", new Holder(0));
        server.locks.get(hall.deviceId).put("isEntrance", true);
        Device door = lock1("Door");
        for (Device lock : List.of(hall, door)) {
            lock.settings.keyboxEnable = true;
            // Both devices get keybox enabled with the same fixed password and are synced to the
            // server.
            lock.settings.fixedPassword = "box1234";
            assertTrue(NinjaLockApi.updateNinjaLockAndSync(lock));
        }
        // A second account with no locks of its own logs in, so it can reach the locks only
        // through the keybox.
        signUp("visitor@example.com", "Passw0rd");
        saveLogin("visitor@example.com", "Passw0rd");
        Activity activity = home();
        tap(activity.findViewById(R.id.button_keybox));
        // A wrong password is tried first and must end in the not-found dialog.
        type(activity.findViewById(R.id.edittext_keybox_password), "box9999");
        tap(activity.findViewById(R.id.button_keybox_search));
        EntranceJobsTest.entranceService(true);
        await(() -> dialog() != null);
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_ninjalock_not_found)));
        press(DialogInterface.BUTTON_POSITIVE);
        type(activity.findViewById(R.id.edittext_keybox_password), "box1234");
        tap(activity.findViewById(R.id.button_keybox_search));
        Supplier<ListView> list = () -> activity.findViewById(R.id.listview_keybox);
        await(() -> list.get().getCount() == 2);
        // The entrance Hall is listed before Door.
        assertEquals(List.of("Hall", "Door"), rows(list.get()));
        list.get().performItemClick(null, 0, 0);
        settle();
        tap(activity.findViewById(R.id.open_entrance_button));
        // Going back returns to the keybox list, so the second row can be opened.
        activity.onBackPressed();
        settle();
        list.get().performItemClick(null, 1, 1);
        settle();
        ViewGroup panel = panel(activity, "Unlocked (80%)");
        tap(panel.getChildAt(0));
        await(() -> ((Lock1) peers.get(0)).locked);
        // Logs in as the admin again before the logs are read.
        assertEquals(0, NinjaLockApi.login("admin@example.com", "Passw0rd"));
        logged(door, OperationLog.OperationType.LOCK);
        for (Device lock : List.of(hall, door)) {
            // Each device's newest log must have KEYBOX as its trigger.
            assertEquals(OperationLog.Trigger.KEYBOX, NinjaLockApi.getOperationLogs(lock.deviceId, 1).get(0).trigger);
        }
    }
}
