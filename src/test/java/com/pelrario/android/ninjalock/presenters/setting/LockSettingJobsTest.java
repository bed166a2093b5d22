/*
 * Drives a lock's settings screens end to end against simulated peripherals and the test server.
 * The tests edit the image, name, orientation, angle, autolock, keybox, double-lock partner, Wi-Fi
 * and timer schedules, then save, and they also initialize a lock and remove one's own access.
 * Each test signs up, registers a peripheral as the lock "Door" through own, then reaches
 * SettingTopFragment through open, which waits for the lock's home row to carry a status.
 * Assertions read the peripheral's fields for what reached the lock and saved() for what the
 * server stored. The fields peer and other hold the peripherals so off can close them after every
 * test.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.presenters.views.ScheduleWeekdayCellView;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import device.Lock1;
import device.Lock2;
import device.Peripheral;

/** A lock's settings saved to the lock and the server, initializing a lock, removing one's own access. */
public class LockSettingJobsTest extends AppTest {
    /**
     * peer is the lock being configured and other a second lock nearby; either stays null when a
     * test does not create it.
     */
    Peripheral peer, other;
    /**
     * The server record returned when peer was registered; its deviceId finds the home row and
     * reloads the saved record.
     */
    Device lock;

    @After
    public void off() {
        // Skipping null entries lets tests with one peripheral or none share this teardown.
        for (Peripheral p : new Peripheral[]{peer, other}) if (p != null) p.close();
    }

    /** The owner's lock "Door" (type 1 of the version, else a registered type 2) in range; from the launcher to its settings. */
    Activity settings(Peripheral nl, float version) throws Exception {
        signUp("owner@example.com", "Passw0rd");
        own(peer = nl, version);
        return open();
    }

    /** The signed-in user registers the lock in range as "Door" (type 1 of the version, else type 2). */
    void own(Peripheral nl, float version) {
        // A type 2 lock is registered by key: the peripheral is marked registered and given the
        // same hex key sent to registerKey, while any other peripheral is created as a type 1 lock
        // with its name, address, version and the Asia/Tokyo zone.
        if (nl instanceof Lock2) {
            ((Lock2) nl).registered = true;
            lock = NinjaLockApi.registerKey(nl.device.getName(), nl.key = "00112233445566778899aabbccddeeff", "Door");
        } else {
            lock = NinjaLockApi.createNinjaLock("Door", nl.device.getName(), nl.device.getAddress(), version, "Asia/Tokyo", new Holder(0));
        }
    }

    /** From the launcher to the settings of the lock. */
    Activity open() throws Exception {
        saveLogin("owner@example.com", "Passw0rd");
        Activity activity = home();
        ListView list = activity.findViewById(R.id.listview_home);
        // A row matches only with lock's deviceId and a non-null status, and -1 means no match
        // yet; the index is looked up again for the click rather than reused from the wait.
        IntSupplier row = () -> IntStream.range(0, list.getCount()).filter(i -> ((Device) list.getItemAtPosition(i)).deviceId == lock.deviceId
                && ((Device) list.getItemAtPosition(i)).status != null).findFirst().orElse(-1);
        await(() -> row.getAsInt() >= 0);
        list.performItemClick(null, row.getAsInt(), 0);
        settle();
        tap(activity.findViewById(R.id.button_ninjalock_setting));
        assertTrue(screen(activity) instanceof SettingTopFragment);
        return activity;
    }

    static void confirm(Activity activity) throws Exception {
        // On a sub-editor this confirms the edit; on SettingTopFragment it starts the save, as
        // save relies on.
        tap(activity.findViewById(R.id.bar_right_button));
    }

    /** Saves and waits for the lock and the server. */
    static void save(Activity activity) throws Exception {
        // The fragment is captured before confirming so the wait keeps watching its saveInProgress
        // after the screen has moved on.
        SettingTopFragment top = (SettingTopFragment) screen(activity);
        confirm(activity);
        await(() -> !top.saveInProgress);
    }

    static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        settle();
    }

    static void pick(int button) throws Exception {
        // TimePickerDialog and DatePickerDialog are AlertDialogs, so this taps a button of either
        // picker by its id, such as BUTTON_POSITIVE.
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    Device saved() {
        // Reloads the record from the server, so asserts see what the save stored rather than the
        // copy held since registration.
        return Device.fromJson(NinjaLockApi.getNinjaLock(lock.deviceId));
    }

    @Test
    public void theOwnerChangesATypeOneLocksImageNameTurnAutolockAndKeybox() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        // The lock starts left-handed so the save can be seen to clear nl.left.
        nl.left = true;
        Activity activity = settings(nl, 1.1f);
        choosePicture(activity, activity.findViewById(R.id.button_select_ninjalock_image));
        tap(activity.findViewById(R.id.edit_ninjalock_name_cell));
        type(activity.findViewById(R.id.edittext_display_name), "Back door");
        confirm(activity);
        ((Spinner) activity.findViewById(R.id.edit_orientation_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.edit_thumbturn_degree_spinner)).setSelection(1);
        // The spinner selections just above give right-handed and 80°, as the text check below
        // confirms.
        tap(activity.findViewById(R.id.edit_autolock_enable_switch));
        tap(activity.findViewById(R.id.edit_autolock_interval_cell));
        type(activity.findViewById(R.id.edittext_autolock_interval), "30");
        confirm(activity);
        tap(activity.findViewById(R.id.edit_keybox_enable_switch));
        tap(activity.findViewById(R.id.edit_keybox_password_cell));
        type(activity.findViewById(R.id.edittext_keybox_password), "box1234");
        confirm(activity);
        // Before saving, the container shows each edited value, for example the 30 typed for
        // autolock rendered as "30 seconds".
        assertTrue(texts(activity.findViewById(R.id.setting_container)).containsAll(Arrays.asList("Back door", "Right-handed", "80°", "30 seconds", "box1234")));
        save(activity);
        assertTrue(screen(activity) instanceof LockPresenter);
        // These fields show what reached the simulated lock; the checks from saved() show what the
        // server holds.
        assertFalse(nl.left);
        assertEquals(30, nl.autoLockSeconds);
        assertEquals(LockConfig.TurnAngle.Deg80.degrees, nl.degree);
        Device saved = saved();
        assertEquals("Back door", saved.displayName);
        assertEquals(LockSettings.TurnMode.RIGHT, saved.settings.turnMode);
        assertEquals(LockConfig.TurnAngle.Deg80, ((LockConfig) saved.settings).turnAngle);
        assertTrue(saved.settings.autoLock && saved.settings.keyboxEnable);
        assertEquals(30, saved.settings.autoLockTime);
        assertEquals("box1234", saved.settings.fixedPassword);
        // The chosen picture is stored on the server under images/lock followed by the deviceId
        // and .jpg.
        assertTrue(server.files.containsKey("images/lock" + lock.deviceId + ".jpg"));
        // containsAll ignores order and extra entries, so other logged operations do not break the
        // check.
        assertTrue(NinjaLockApi.getOperationLogs(lock.deviceId, 1).stream().map(log -> log.operationType).collect(Collectors.toList())
                .containsAll(Arrays.asList(OperationLog.OperationType.SET_AUTOLOCK, OperationLog.OperationType.SET_ORIENTATION, OperationLog.OperationType.SET_LOCK_DEGREE)));
    }

    @Test
    public void theOwnerPicksTheDoubleLockPartnerAmongTheLocksNearby() throws Exception {
        Lock1 side = new Lock1(server.url(), false);
        other = side;
        signUp("owner@example.com", "Passw0rd");
        // Side is created on the account before the lock being edited and kept in other so it is
        // closed after the test.
        int sideId = NinjaLockApi.createNinjaLock("Side", side.device.getName(), side.device.getAddress(), 1.1f, "Asia/Tokyo", new Holder(0)).deviceId;
        own(peer = new Lock1(server.url(), false), 1.1f);
        Activity activity = open();
        tap(activity.findViewById(R.id.edit_double_lock_enable_switch));
        tap(activity.findViewById(R.id.edit_double_lock_targetkey_cell));
        ListView list = activity.findViewById(R.id.listview_doublelock_target_keylist);
        // The partner list fills in later; waiting for one row shows that only Side, not the
        // edited lock, is offered.
        await(() -> list.getCount() == 1);
        assertEquals("[Side]", rows(list).toString());
        shadowOf(list).performItemClick(0);
        confirm(activity);
        assertTrue(texts(activity.findViewById(R.id.setting_container)).contains("Side"));
        save(activity);
        assertTrue(screen(activity) instanceof LockPresenter);
        // The partner choice ends up in AppPreferences under the edited lock's id, and that is
        // what is checked.
        assertEquals(Arrays.asList(sideId), AppPreferences.getDoubleKeyList(lock.deviceId));
    }

    @Test
    public void theOwnerSetsTheWifiOfAWifiLockAndChecksIt() throws Exception {
        // Passing true gives a lock whose Wi-Fi switch can be turned on, unlike the false used
        // where the switch stays off.
        Lock1 nl = new Lock1(server.url(), true);
        Activity activity = settings(nl, 1.0f);
        tap(activity.findViewById(R.id.cell_setting_tab_wifi));
        tap(activity.findViewById(R.id.edit_wifi_enable_switch));
        tap(activity.findViewById(R.id.edit_wifi_ssid_cell));
        type(activity.findViewById(R.id.edittext_ssid), "HomeNet");
        tap(activity.findViewById(R.id.edit_wifi_password_cell));
        type(activity.findViewById(R.id.edittext_wifi_password), "secret99");
        confirm(activity);
        back(activity);
        assertTrue(texts(activity.findViewById(R.id.setting_container)).contains("HomeNet"));
        save(activity);
        assertTrue(nl.wifi);
        assertEquals("HomeNet", nl.ssid);
        // The lock's key only has to end with the typed password, so a prefix before it still
        // passes; the message shows the actual value on failure.
        assertTrue(nl.wifiKey, nl.wifiKey.endsWith("secret99"));
        LockConfig saved = (LockConfig) saved().settings;
        assertTrue(saved.wifiUse);
        assertEquals("HomeNet", saved.wifiSsid);
        // The check runs after the save and reports success in a dialog, awaited because it
        // appears later.
        tap(activity.findViewById(R.id.button_wifi_check));
        await(() -> dialog() != null);
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_wifi_connection_check_success)));
    }

    @Test
    public void theOwnerSetsTimerSchedulesOfATypeTwoLockAndSeesItsFirmware() throws Exception {
        server.files.put("firmware/NINJALOCK2-2.0.5.0.zip", new byte[1]);
        Lock2 nl = new Lock2(server.url());
        Activity activity = settings(nl, 2);
        tap(activity.findViewById(R.id.dfu_cell));
        assertTrue(screen(activity) instanceof FirmwareUpdatePresenter);
        assertTrue(texts(activity.getWindow().getDecorView()).toString(), texts(activity.getWindow().getDecorView()).toString().contains("2.0.5.0"));
        back(activity);
        tap(activity.findViewById(R.id.cell_setting_tab_schedule));
        tap(activity.findViewById(R.id.schedule_autolock_enable_switch));
        confirm(activity);
        // Scheduled autolock with no schedule data is refused on confirm, and the switch is tapped
        // again below to turn it back off.
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_error_schedule_autolock_data_none)));
        press(DialogInterface.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.schedule_autolock_enable_switch));
        tap(activity.findViewById(R.id.schedule_lock_unlock_enable_switch));
        tap(activity.findViewById(R.id.schedule_lock_unlock_edit_cell));
        tap(activity.findViewById(R.id.schedule_type_weekday_cell));
        ScheduleWeekdayCellView monday = activity.findViewById(R.id.schedule_monday_cell);
        tap(monday.schedule1Switch);
        // Monday's first slot is switched on and set to 07:30 in the time picker, confirmed with
        // its positive button.
        tap(monday.schedule1TimeCell);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        pick(DialogInterface.BUTTON_POSITIVE);
        back(activity);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Mon"));
        tap(activity.findViewById(R.id.schedule_type_datetime_cell));
        tap(activity.findViewById(R.id.bar_right_image_button));
        tap(activity.findViewById(R.id.schedule_datetime_textview));
        // Two days ahead in Asia/Tokyo, the zone the lock was created with; DatePickerDialog
        // counts months from 0, hence the minus one.
        LocalDate day = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        pick(DialogInterface.BUTTON_POSITIVE);
        // The second positive press confirms the dialog that remains after the date picker closes.
        pick(DialogInterface.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.schedule_type_2_radio_button));
        confirm(activity);
        // After the type 2 radio choice is confirmed, exactly one dated entry is listed.
        assertEquals(1, ((ListView) activity.findViewById(R.id.schedule_datetime_listview)).getCount());
        back(activity);
        back(activity);
        save(activity);
        assertTrue(screen(activity) instanceof LockPresenter);
        TimerConfig saved = (TimerConfig) saved().settings;
        assertTrue(saved.autoOperationTimerEnable);
        assertTrue(saved.unlockSchedules.isEnabled(AppUtils.Weekday.Monday));
        // The stored weekday time reads back as 07:30 when formatted in UTC.
        assertEquals("07:30", AppUtils.formatUtc(saved.unlockSchedules.getTime(AppUtils.Weekday.Monday), "HH:mm"));
        // The single date lands in lockSchedules, matching the type 2 choice made above.
        assertEquals(1, saved.lockSchedules.getDates().size());
    }

    @Test
    public void refusedEditsChangeNothingAndLeavingUnsavedChangesAsksFirst() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        Activity activity = settings(nl, 1.1f);
        tap(activity.findViewById(R.id.cell_setting_tab_wifi));
        tap(activity.findViewById(R.id.edit_wifi_enable_switch));
        // On a lock built without Wi-Fi, tapping the switch leaves it off.
        assertFalse(((Switch) activity.findViewById(R.id.edit_wifi_enable_switch)).isChecked());
        tap(activity.findViewById(R.id.cell_setting_tab_basic));
        tap(activity.findViewById(R.id.edit_autolock_enable_switch));
        tap(activity.findViewById(R.id.edit_autolock_interval_cell));
        // An interval of 5 is refused with the invalid-autolock error, while the 30 in the first
        // test is accepted.
        type(activity.findViewById(R.id.edittext_autolock_interval), "5");
        confirm(activity);
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_error_autolock_invalid_value)));
        press(DialogInterface.BUTTON_POSITIVE);
        back(activity);
        back(activity);
        // The autolock switch is still changed, so backing out of the top screen asks to discard,
        // and the negative answer stays on the settings screen.
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_confirm_discard_changes)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen(activity) instanceof SettingTopFragment);
        tap(activity.findViewById(R.id.bar_left_image_button));
        // The bar's left button asks again, and the positive answer discards: neither the server
        // nor the lock ends with autolock set.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof LockPresenter);
        assertFalse(saved().settings.autoLock || nl.autoLockSeconds > 0);
    }

    @Test
    public void aSaveWithTheLockOutOfRangeFailsAndLeavesTheServerAsItWas() throws Exception {
        Lock1 nl = new Lock1(server.url(), false);
        Activity activity = settings(nl, 1.1f);
        tap(activity.findViewById(R.id.edit_autolock_enable_switch));
        // The lock goes out of range after the edit, so the save cannot reach it.
        nl.inRange = false;
        save(activity);
        // Up to three waits run, stopping once a dialog shows, so the wait can outlast a single
        // await.
        for (int i = 0; i < 3 && dialog() == null; i++) await(() -> dialog() != null);  // the app gives up on the lock after 20 s
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_ninjalock_connect_failed_suggest_retry)));
        assertTrue(screen(activity) instanceof SettingTopFragment);
        // After the failure the settings screen stays, and the server's autolock is still off.
        assertFalse(saved().settings.autoLock);
    }

    @Test
    public void initializingResetsTheLockAndRemovesItFromTheAccount() throws Exception {
        Lock2 nl = new Lock2(server.url());
        Activity activity = settings(nl, 2);
        tap(activity.findViewById(R.id.cell_setting_tab_initialize));
        tap(activity.findViewById(R.id.button_init_ninjalock));
        // The confirmation dialog names the lock, Door, before it is reset.
        assertTrue(dialogText(), dialogText().contains("Door"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> screen(activity) instanceof HomeFragment);
        assertTrue(screen(activity) instanceof HomeFragment);
        // After the reset, the peripheral is unregistered with its key cleared, the account has no
        // locks, and the home list has no Door row.
        assertFalse(nl.registered);
        assertEquals(null, nl.key);
        assertTrue(NinjaLockApi.getNinjaLocks().isEmpty());
        assertFalse(rows(activity.findViewById(R.id.listview_home)).contains("Door"));
    }

    @Test
    public void initializingIsRefusedWhileTheLockHasAKeypad() throws Exception {
        Lock2 nl = new Lock2(server.url());
        signUp("owner@example.com", "Passw0rd");
        own(peer = nl, 2);
        // A keypad paired on the server, with updateKeypadKey returning a positive value, makes
        // initialization fail with the keypad-paired error, leaving the lock registered and on the
        // account.
        assertTrue(NinjaLockApi.updateKeypadKey("KP_front", "code", "Keypad", lock.deviceId) > 0);
        Activity activity = open();
        tap(activity.findViewById(R.id.cell_setting_tab_initialize));
        tap(activity.findViewById(R.id.button_init_ninjalock));
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_init_ninjalock_error_keypad_paired)));
        assertTrue(nl.registered);
        assertEquals(1, NinjaLockApi.getNinjaLocks().size());
    }

    @Test
    public void theLastOwnerCannotRemoveTheirAccessButOneOfTwoCan() throws Exception {
        Activity activity = settings(new Lock1(server.url(), false), 1.1f);
        tap(activity.findViewById(R.id.cell_setting_tab_initialize));
        tap(activity.findViewById(R.id.button_delete_ninjalock_auth));
        press(DialogInterface.BUTTON_POSITIVE);
        // While the signed-up user is the sole owner, removing their access is refused after
        // confirmation.
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.id_lang_error_cannot_delete_last_owner)));
        press(DialogInterface.BUTTON_POSITIVE);
        AuthRelation auth = new AuthRelation();
        auth.ninjalockGroupOwner = auth.available = true;
        auth.additionalAuthPeriods = new ArrayList<>();
        // A second owner is invited through the API with ninjalockGroupOwner and available set and
        // no extra periods; the test expects 0 back.
        assertEquals(0, NinjaLockApi.inviteUsers(1, "second@example.com", lock, auth));
        tap(activity.findViewById(R.id.button_delete_ninjalock_auth));
        press(DialogInterface.BUTTON_POSITIVE);
        // As one of two owners, the user can remove their access, and the lock leaves their list.
        assertTrue(screen(activity) instanceof HomeFragment);
        assertTrue(NinjaLockApi.getNinjaLocks().isEmpty());
    }
}
