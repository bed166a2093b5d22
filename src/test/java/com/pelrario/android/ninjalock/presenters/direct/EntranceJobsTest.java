/*
 * Drives the app's screens under Robolectric, through the AppTest helpers, to check jobs started
 * from a lock's screen. These cover a guest barred from remote use who can open an entrance only
 * once its beacon is seen, an admin paging the lock's history, a guest's weekday notice, and
 * editing an entrance's settings. Each test prepares server state through NinjaLockApi and the
 * server's locks map, starts the app as one account, acts through views and dialogs, and then
 * checks the result by reading back through NinjaLockApi. entranceService runs the
 * NinjaEntranceService that the app asked to start, because Robolectric only records started
 * services, and it can also feed a beacon scan result.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaEntranceService;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.entrance.EntranceSettingPresenter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** An entrance opened from its screen, a lock's history, a guest's weekday notice, entrance settings. */
public class EntranceJobsTest extends AppTest {

    /** A lock the operator has made an entrance with the beacon serial 0001200345. */
    Device entrance(String name, boolean inhibitRemote) {
        // For an entrance, the address argument carries the beacon serial.
        Device lock = NinjaLockApi.createNinjaLock(name, "NE-" + name, "0001200345", 1.1f, "Asia/Tokyo", new Holder(0));
        // The entrance flag and the remote-use ban are written straight into the server's stored
        // map for this lock.
        server.locks.get(lock.deviceId).putAll(Map.of("isEntrance", true, "inhibitRemoteOperation", inhibitRemote));
        return lock;
    }

    /** On the home screen, opens the first row's lock. */
    static Activity open(Activity activity) throws Exception {
        ((ListView) activity.findViewById(R.id.listview_home)).performItemClick(null, 0, 0);
        // settle lets pending work finish before the screen type is checked.
        settle();
        assertTrue(screen(activity) instanceof LockPresenter);
        return activity;
    }

    /** Signs up a guest the admin invited with the operation right and the given weekday periods, and saves its login. */
    void guest(Device lock, AuthPeriod... periods) {
        // The guest may operate the lock and is available, and the weekday periods are switched on
        // only when some are given.
        AuthRelation auth = new AuthRelation();
        auth.operationEnabled = auth.available = true;
        auth.additionalAuthPeriodEnabled = periods.length > 0;
        auth.additionalAuthPeriods = Arrays.asList(periods);
        // The invite runs while the admin is still logged in, so it comes before the guest's own
        // signUp; saveLogin then makes the next home() start as the guest.
        assertEquals(0, NinjaLockApi.inviteUsers(1, "guest@example.com", lock, auth));
        signUp("guest@example.com", "Passw0rd");
        saveLogin("guest@example.com", "Passw0rd");
    }

    /** Runs the entrance service the app started (to check an entrance or look up keyboxes), as the system would, with or without its beacon in range. */
    static void entranceService(boolean beacon) throws Exception {
        // Picks the first recorded start of NinjaEntranceService that has no StopFlag extra, which
        // skips stop requests.
        Supplier<Intent> intent = () -> shadowOf(app()).getAllStartedServices().stream().filter(i -> NinjaEntranceService.class.getName().equals(i.getComponent().getClassName()) && !i.hasExtra("StopFlag")).findFirst().orElse(null);
        // Waits until the app has requested the service, then runs it with start id 1.
        await(() -> intent.get() != null);
        Robolectric.buildService(NinjaEntranceService.class, intent.get()).create().startCommand(0, 1);
        // Without a beacon the service runs but receives no scan result.
        if (!beacon) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled for the scanner to report results.
        shadowOf(adapter).setEnabled(true);
        // A 30-byte scan record is made from the fixed header and the values written from offset 9
        // onward, and is delivered with an RSSI of −60 from a fixed address.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        ByteBuffer.wrap(record, 9, 21).putLong(0xB9407F30F5F8466EL).putLong(0xAFF94C494E4F4749L).putShort((short) 12).putShort((short) 345).put((byte) 0xC5);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));
    }

    @Test
    public void aGuestBarredFromRemoteUseOpensOnceTheEntrancesBeaconIsNear() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Device lock = entrance("Hall", true);
        guest(lock);
        Activity activity = open(home());
        View button = activity.findViewById(R.id.open_entrance_button);
        // Before any beacon is seen, the open button is disabled, and the weekday button is hidden
        // because this guest has no periods.
        assertFalse(button.isEnabled() || activity.findViewById(R.id.button_check_weekday_limit).isShown());
        entranceService(true);
        // Scanning the beacon is what enables the open button.
        await(button::isEnabled);
        tap(button);
        // The newest log entry is the entrance opening that the tap caused.
        assertEquals(OperationLog.OperationType.ENTRANCE_OPEN, NinjaLockApi.getOperationLogs(lock.deviceId, 1).get(0).operationType);
    }

    @Test
    public void aGuestBarredFromRemoteUseIsSentBackWithoutTheBeacon() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        guest(entrance("Hall", true));
        Activity activity = open(home());
        entranceService(false);
        // Without the beacon, the barred guest gets a dialog naming the lock, and confirming it
        // returns to the home list.
        await(() -> dialog() != null);
        assertTrue(dialogText(), dialogText().contains("Hall"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof HomeFragment);
    }

    @Test
    public void anAdminPagesThroughTheLocksHistory() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Device lock = NinjaLockApi.createNinjaLock("Front door", "NL-front", "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
        // Two schedule entries go up first, then 25 auto-lock changes with times 1 to 25, for 27
        // entries in all.
        NinjaLockApi.uploadOperationLogs(lock.deviceId, Arrays.asList(OperationLog.ofOperation(OperationLog.OperationType.SCHEDULED_AUTOLOCK_DISABLED, "", "")));
        NinjaLockApi.uploadOperationLogs(lock.deviceId, Arrays.asList(OperationLog.ofOperation(OperationLog.OperationType.SCHEDULED_AUTOLOCK_ENABLED, "", "")));
        for (int i = 1; i <= 25; i++) {
            NinjaLockApi.uploadOperationLogs(lock.deviceId, Arrays.asList(OperationLog.ofOperation(OperationLog.OperationType.SET_AUTOLOCK, "", "" + i)));
        }
        saveLogin("admin@example.com", "Passw0rd");
        Activity activity = open(home());
        tap(activity.findViewById(R.id.button_ninjalock_history));
        assertTrue(screen(activity) instanceof OperationHistoryFragment);
        ListView list = activity.findViewById(R.id.listview_history);
        // The first page holds 20 rows, and row 1 shows the newest upload, time 25.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Auto-lock changed: Auto-lock ON(25 sec)", rows(list).get(1));
        list.setSelection(19);
        // Selecting row 19, the last one loaded, pulls in the rest, so the count reaches 2 + 25 =
        // 27.
        await(() -> list.getAdapter().getCount() == 27);
        List<String> rows = rows(list);
        assertTrue(rows.contains("Auto-lock changed: Auto-lock ON(1 sec)"));
        // The oldest two: the schedule turned auto-lock off, then on.
        assertTrue(rows.subList(rows.indexOf("Auto-lock ON"), rows.size()).contains("Auto-lock OFF"));
    }

    @Test
    public void aGuestWithWeekdayLimitsSeesThemAndNoHistory() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        AuthPeriod monday = new AuthPeriod();
        // 00:00 as the end time is expected in the notice as 24:00.
        monday.type = 1;
        monday.tag = "Monday";
        monday.localTimeFrom = AppUtils.parseUtc("09:00:00", "HH:mm:ss");
        monday.localTimeTo = AppUtils.parseUtc("00:00:00", "HH:mm:ss");
        guest(NinjaLockApi.createNinjaLock("Front door", "NL-front", "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0)), monday);
        Activity activity = open(home());
        // A guest sees no history button.
        assertFalse(activity.findViewById(R.id.button_ninjalock_history).isShown());
        tap(activity.findViewById(R.id.button_check_weekday_limit));
        // Monday's line is followed by Tuesday's with the Japan Standard Time prefix, so each line
        // carries the lock's zone name when the device runs in another zone.
        assertTrue(dialogText(), dialogText().contains("Mon:09:00 - 24:00\nJapan Standard Time Tue:Not available"));
    }

    /**
     * Set by settings() so that the tests below can reread the entrance they edited.
     */
    Device hall;

    /** From the entrance's screen, the admin's entrance settings. */
    Activity settings() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        // Remote use is not barred, so the admin can reach the settings.
        hall = entrance("Hall", false);
        saveLogin("admin@example.com", "Passw0rd");
        Activity activity = open(home());
        tap(activity.findViewById(R.id.button_ninjalock_setting));
        assertTrue(screen(activity) instanceof EntranceSettingPresenter);
        return activity;
    }

    @Test
    public void anAdminChangesTheEntrancesImageNameDistanceAndKeyboxPassword() throws Exception {
        Activity activity = settings();
        choosePicture(activity, activity.findViewById(R.id.button_select_ninjaentrance_image));
        tap(activity.findViewById(R.id.edit_ninjaentrance_name_cell));
        type(activity.findViewById(R.id.edittext_display_name), "Main hall");
        tap(activity.findViewById(R.id.bar_right_button));
        ((SeekBar) activity.findViewById(R.id.seekbar_entrance_distance)).setProgress(4);
        tap(activity.findViewById(R.id.edit_keybox_enable_switch));
        tap(activity.findViewById(R.id.edit_keybox_password_cell));
        type(activity.findViewById(R.id.edittext_keybox_password), "box1234");
        tap(activity.findViewById(R.id.bar_right_button));
        // Before saving, the screen shows the new name, the keybox row and the password.
        assertEquals("[Main hall, Keybox, box1234]", texts(activity.findViewById(R.id.mainContainer)).toString());
        tap(activity.findViewById(R.id.bar_right_button));
        // Confirming the save returns to the lock screen, after which the stored lock and the
        // uploaded image are checked.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof LockPresenter);
        Device saved = Device.fromJson(NinjaLockApi.getNinjaLock(hall.deviceId));
        assertEquals("Main hall", saved.displayName);
        assertEquals(5, saved.entranceDistance, 0);
        assertTrue(saved.settings.keyboxEnable);
        assertEquals("box1234", saved.settings.fixedPassword);
        // The chosen picture is stored under a path built from the device id.
        assertTrue(server.files.containsKey("images/lock" + hall.deviceId + ".jpg"));
    }

    @Test
    public void aBadKeyboxPasswordIsRefusedAndLeavingUnsavedChangesAsksFirst() throws Exception {
        Activity activity = settings();
        tap(activity.findViewById(R.id.edit_keybox_enable_switch));
        tap(activity.findViewById(R.id.edit_keybox_password_cell));
        type(activity.findViewById(R.id.edittext_keybox_password), "ab-1");
        tap(activity.findViewById(R.id.bar_right_button));
        // "ab-1" is refused with a format error and is not saved.
        assertTrue(dialogText(), dialogText().contains("Invalid key box password format."));
        press(DialogInterface.BUTTON_POSITIVE);
        // The first back only leaves the password page; the second back asks about the unsaved
        // changes, and confirming leaves without saving, as the keyboxEnable check shows.
        tap(activity.findViewById(R.id.bar_left_image_button));
        assertTrue(screen(activity) instanceof EntranceSettingPresenter);
        tap(activity.findViewById(R.id.bar_left_image_button));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof LockPresenter);
        assertFalse(Device.fromJson(NinjaLockApi.getNinjaLock(hall.deviceId)).settings.keyboxEnable);
    }

    @Test
    public void anAdminOpensTheEntranceFromItsScreen() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        Device lock = entrance("Hall", true);
        saveLogin("admin@example.com", "Passw0rd");
        // An admin can open an entrance even with remote use barred and no beacon, and the open is
        // logged.
        tap(open(home()).findViewById(R.id.open_entrance_button));
        OperationLog log = NinjaLockApi.getOperationLogs(lock.deviceId, 1).get(0);
        assertEquals(OperationLog.OperationType.ENTRANCE_OPEN, log.operationType);
    }
}
