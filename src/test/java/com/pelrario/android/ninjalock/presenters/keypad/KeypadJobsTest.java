package com.pelrario.android.ninjalock.presenters.keypad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.KeypadConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;
import com.pelrario.android.ninjalock.presenters.direct.CommandTestFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.KeypadPairingFragment;
import com.pelrario.android.ninjalock.presenters.keypadtest.KeypadCommandTestFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import device.Keypad;
import device.Lock2;

/** A keypad paired with a type-2 lock and unpaired, its settings and passes, the direct-command consoles. */
public class KeypadJobsTest extends AppTest {
    /**
     * A fake type-2 lock, created for each test and closed in off.
     */
    Lock2 lock;
    /**
     * The fake keypad, created for each test and closed in off.
     */
    Keypad keypad;
    /**
     * The server's record of lock, as returned by registerKey.
     */
    Device door;

    /** A registered type-2 lock "Door" on the latest firmware, and a keypad in range. */
    @Before
    public void devices() throws Exception {
        signUp("kp@example.com", "Passw0rd");
        // Scanning runs before the fakes are created, and the wait needs at least one nearby lock
        // and one keypad before going on.
        BleLockScanner.getInstance().startScanning();
        lock = new Lock2(server.url());
        keypad = new Keypad(server.url());
        await(() -> BleLockScanner.getInstance().countNearbyLocks() > 0 && BleLockScanner.getInstance().countKpDevices() > 0);
        NinjaLock2Connection link = (NinjaLock2Connection) BleLockScanner.getInstance().pickNearestLock();
        // Set before connect so the connection treats the lock as one being newly registered.
        link.newRegistration = true;
        assertTrue(link.connect());
        StringBuffer key = new StringBuffer();
        // requestCipherKey fills key; 0 is the result the test requires.
        assertEquals(0, link.requestCipherKey(key, false));
        // Registers the lock under its BLE name with that key and keeps the server's record in
        // door.
        door = NinjaLockApi.registerKey(link.device.getName(), key.toString(), "Door");
        link.setRegistered(true);
        // With &&, disconnect runs only if awaitResult returned true, and both must succeed.
        assertTrue(link.awaitResult() && link.disconnect());
        server.files.put("firmware/NINJALOCK2-2.0.5.0.zip", new byte[1]);
        assertTrue(NinjaLockApi.updateFirmwareVersion(door.deviceId, "2.0.5.0"));
    }

    @After
    public void off() {
        lock.close();
        keypad.close();
    }

    /** The keypad registered to the lock and paired with it before the test. */
    int keypadOf(int lockId) {
        NinjaLockDevice kp = BleLockScanner.getInstance().pickKpDevice();
        // The listener's onConnected returns 0 at once, so the connection completes without
        // driving a screen.
        kp.setListener(new KeypadConnectPresenter(new PermissionFragment()) {
            @Override protected int onConnected() { return 0; }
        });
        assertTrue(kp.connect());
        StringBuffer code = new StringBuffer();
        // registerToServer writes the keypad's code into the buffer; 0 is the expected result.
        assertEquals(0, kp.registerToServer(lockId, code));
        // The server's id for the new keypad record, which is also this method's result.
        int id = NinjaLockApi.updateKeypadKey(kp.bleName, code.toString(), "Keypad", lockId);
        kp.disconnect();
        // The pairing flag is set for both the keypad and the lock, and both calls must return
        // true.
        assertTrue(NinjaLockApi.setKeypadPaired(lockId, id, true) && NinjaLockApi.setNinjaLockPaired(lockId, id, true));
        return id;
    }

    /** The lock's keypad options on the server before the test: PINs without limit on, with this one. */
    void pin(String code) {
        // Starts from the options built from no JSON, then turns on PINs without limit for this
        // lock.
        GroupOptions options = GroupOptions.fromJson((JSONObject) null);
        options.groupId = door.deviceId;
        options.pinNoLimitEnabled = true;
        Pass pass = new Pass();
        pass.passType = Pass.PassType.PIN_NO_LIMIT;
        pass.name = "Owner";
        pass.pinCode = code;
        // The single pass goes in at key 0.
        options.pinNoLimitPasses.put(0, pass);
        assertTrue(NinjaLockApi.updateGroupOptions(options));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> options() {
        // The server's raw options record for door, read without going through the app.
        return (Map<String, Object>) server.locks.get(door.deviceId).get("NinjaLockForOptionDevice");
    }

    /** The lock's passes on the server: name, code, whether it has a period (and whether it is available). */
    @SuppressWarnings("unchecked")
    String passes() {
        // Each pass becomes name, code, and whether periodStart is set, plus " false" only when
        // isAvailable is exactly Boolean.FALSE. For example "[Cleaner 2468 false,  8642 true]":
        // the first pass has no period; the second has an empty name, hence two spaces, and a
        // period.
        return ((List<Map<String, Object>>) options().get("NinjaLockForOptionDevicePasses")).stream()
                .map(p -> p.get("name") + " " + p.get("pinCode") + " " + (p.get("periodStart") != null) + (Boolean.FALSE.equals(p.get("isAvailable")) ? " false" : "")).toList().toString();
    }

    /** Starts the app with the saved login, waits for the lock in range and opens its settings on the keypad tab. */
    Activity keypadTab() throws Exception {
        saveLogin("kp@example.com", "Passw0rd");
        Activity activity = home();
        ListView list = activity.findViewById(R.id.listview_home);
        // Finds door's row by deviceId rather than position; getAsInt throws if the lock is not
        // listed.
        int row = IntStream.range(0, list.getCount()).filter(i -> ((Device) list.getItemAtPosition(i)).deviceId == door.deviceId).findFirst().getAsInt();
        Device shown = (Device) list.getItemAtPosition(row);
        // Waits until the listed device has a status with a write buffer before opening it.
        await(() -> shown.status != null && shown.status.writeBuffer != null);
        shadowOf(list).performItemClick(row);
        settle();
        tap(activity.findViewById(R.id.button_ninjalock_setting));
        tap(activity.findViewById(R.id.cell_setting_tab_option));
        return activity;
    }

    /** Waits for a dialog while the app works with its devices (a minute at most). */
    static String awaitDialog() throws Exception {
        // Repeats the wait up to six times, stopping once a dialog is shown; dialogText is
        // returned either way.
        for (int i = 0; i < 6 && dialog() == null; i++) await(() -> dialog() != null);
        return dialogText();
    }

    /**
     * settle after each press lets the next back act on the screen just reached.
     */
    static void back(Activity activity, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            activity.onBackPressed();
            settle();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** On a pass list, "+" and a PIN. */
    static void addPin(Activity activity, String code) throws Exception {
        // The bar's right image button is the "+" that opens PIN entry.
        tap(activity.findViewById(R.id.bar_right_image_button));
        type(activity.findViewById(R.id.edit_text_pass_input_pin), code);
        tap(activity.findViewById(R.id.button_next));
    }

    @Test
    public void pairsAKeypadWithTheLockAndUnpairsItDeletingItsSettings() throws Exception {
        // The pass is seeded before pairing, and both the keypad and the lock must end up holding
        // it.
        pin("1357");
        Activity activity = keypadTab();
        tap(activity.findViewById(R.id.button_keypad_register));
        tap(activity.findViewById(R.id.button_next));
        // The confirmation names the fake keypad by its BLE name.
        assertEquals("[Confirmation, Register the keypad with " + keypad.device.getName() + "?, Cancel, OK]", awaitDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> screen(activity) instanceof KeypadPairingFragment);
        tap(activity.findViewById(R.id.button_next));
        assertEquals("[Confirmation, The keypad was paired., OK]", awaitDialog());
        // Exactly one keypad record is expected, so the first value is taken.
        Map<String, Object> keypadRecord = server.keypads.values().iterator().next();
        assertEquals(Map.of("ninjalockGroupID", door.deviceId, "ninjalockPaired", true, "keypadPaired", true), keypadRecord.get("NinjaLockOptionDeviceRelation"));
        assertEquals(keypad.firmware, keypadRecord.get("firmwareVersion"));
        // Pairing must leave both devices paired and sharing one bond key.
        assertTrue(keypad.paired && lock.paired && keypad.bondKey.equals(lock.bondKey));
        assertEquals("1357", keypad.passes.get(0).code());
        assertEquals("1357", lock.passes.get(0).code());
        press(DialogInterface.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.button_unpairing));
        tap(activity.findViewById(R.id.button_next));
        assertEquals("[Confirmation, Unpair the keypad and delete its settings?, Cancel, Unpair and delete]", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Confirmation, The keypad was unpaired., OK]", awaitDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // Unpairing must clear the server's keypad records, the keypad's key and pairing, the
        // lock's pairing and its passes.
        assertTrue(server.keypads.isEmpty() && keypad.key == null && !keypad.paired && !lock.paired && lock.passes.isEmpty());
        // The seeded PIN setting is turned off and its passes emptied on the server too.
        assertEquals(false, options().get("pinNoLimitEnable"));
        assertEquals(List.of(), options().get("NinjaLockForOptionDevicePasses"));
        assertTrue(activity.findViewById(R.id.button_keypad_register).isShown());
    }

    @Test
    public void registeringAKeypadNeedsAnUnregisteredKeypadAndTheLatestLockFirmware() throws Exception {
        // The keypad is registered to another lock, "Back door", so the scan that follows finds
        // only registered keypads.
        keypadOf(NinjaLockApi.createNinjaLock("Back door", "NL_back", "4E4C", 2f, "Asia/Tokyo", new Holder(0)).deviceId);
        Activity activity = keypadTab();
        tap(activity.findViewById(R.id.button_keypad_register));
        tap(activity.findViewById(R.id.button_next));
        assertEquals("[Confirmation, Only registered keypads were found., OK]", awaitDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        back(activity, 1);
        server.files.put("firmware/NINJALOCK2-2.0.6.0.zip", new byte[1]);
        tap(activity.findViewById(R.id.button_keypad_register));
        assertEquals("[Firmware update, New NinjaLock firmware is available., OK]", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof FirmwareUpdatePresenter);
    }

    @Test
    public void pinsWithoutLimitAndForAPeriodAndTheCyclingPinReachTheLockAndTheServer() throws Exception {
        // Here the keypad starts paired with door, and no pass is seeded.
        keypadOf(door.deviceId);
        Activity activity = keypadTab();
        tap(activity.findViewById(R.id.switch_pin_no_limit));
        tap(activity.findViewById(R.id.cell_pin_no_limit_edit));
        addPin(activity, "2468");
        tap(activity.findViewById(R.id.cell_keypad_pass_edit_name));
        type(activity.findViewById(R.id.edit_keypad_pass_name), "Cleaner");
        tap(activity.findViewById(R.id.bar_right_button));
        // Two backs: out of the name editor, then out of the pass editor, back to the list.
        back(activity, 2);
        // Shows name, an empty middle field and code.
        assertEquals("[Cleaner  2468]", rows(activity.findViewById(R.id.listview_keypad_pass)).toString());
        back(activity, 1);
        tap(activity.findViewById(R.id.switch_pin_limit_period));
        tap(activity.findViewById(R.id.cell_pin_limit_period_edit));
        addPin(activity, "8642");
        // Keeps the default period start to check that the edit screen shows the same value.
        String start = text(activity, R.id.text_view_keypad_pass_input_period_start);
        tap(activity.findViewById(R.id.button_next));
        assertEquals(start, text(activity, R.id.text_view_keypad_pass_edit_period_start));
        // Four backs return to the keypad tab.
        back(activity, 4);
        tap(activity.findViewById(R.id.switch_pin_cycle_password));
        tap(activity.findViewById(R.id.cell_pin_cycle_password_edit));
        // Picks the daily cycle type, shown afterwards as "Every day".
        tap(activity.findViewById(R.id.cell_keypad_pin_cycle_type_day));
        back(activity, 1);
        tap(activity.findViewById(R.id.switch_nfc_enable));
        assertEquals("Every day", text(activity, R.id.text_view_pin_cycle_password_type));
        assertEquals("1 items", text(activity, R.id.text_view_pin_limit_period_count));
        tap(activity.findViewById(R.id.bar_right_button));
        // The save is done once the server record holds a cyclePin.
        await(() -> server.locks.get(door.deviceId).get("cyclePin") != null);
        // The lock must have the PIN, timed-PIN and NFC flags set and two entries of its
        // cycled-password table written.
        assertTrue(lock.pin && lock.timedPin && lock.nfc && lock.cycledPassword[0] == 1 && lock.cycledPassword[13] == 6);
        // The four switches must be on; a daily cycle is stored as interval type 2.
        assertEquals(List.of(true, true, true, true, 2), Stream.of("pinNoLimitEnable", "pinPeriodEnable", "nfcEnable", "pinCycleEnable", "pinCycleIntervalType").map(options()::get).toList());
        assertEquals("[Cleaner 2468 false,  8642 true]", passes());
        // The current cycling PIN shown must match the one the server stored.
        assertEquals(server.locks.get(door.deviceId).get("cyclePin"), text(activity, R.id.text_view_pin_cycle_password_current));
    }

    @Test
    public void aPassIsEditedButAShortOrUsedPinIsRefused() throws Exception {
        pin("1357");
        keypadOf(door.deviceId);
        Activity activity = keypadTab();
        tap(activity.findViewById(R.id.cell_pin_no_limit_edit));
        tap(activity.findViewById(R.id.bar_right_image_button));
        // A three-digit PIN keeps Next disabled.
        type(activity.findViewById(R.id.edit_text_pass_input_pin), "135");
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        // 1357 is the seeded PIN, so it is refused as already in use.
        type(activity.findViewById(R.id.edit_text_pass_input_pin), "1357");
        tap(activity.findViewById(R.id.button_next));
        assertEquals("[Error, This PIN is already in use., OK]", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        back(activity, 1);
        ListView passes = activity.findViewById(R.id.listview_keypad_pass);
        assertEquals("[Owner  1357]", rows(passes).toString());
        shadowOf(passes).performItemClick(0);
        settle();
        tap(activity.findViewById(R.id.cell_keypad_pass_edit_pin));
        // The existing pass is changed to a five-digit PIN.
        type(activity.findViewById(R.id.edit_keypad_pass_pin), "97531");
        tap(activity.findViewById(R.id.bar_right_button));
        // Switching the pass off makes isAvailable false, which is the trailing " false" in the
        // expected text.
        tap(activity.findViewById(R.id.switch_keypad_pass_edit_invalidate));
        back(activity, 2);
        // Changes reach the server only when the tab is saved.
        tap(activity.findViewById(R.id.bar_right_button));
        await(() -> passes().contains("97531"));
        assertEquals("[Owner 97531 false false]", passes());
    }

    @Test
    public void otherSettingsAndTheBatteryReachTheKeypadAndTheServer() throws Exception {
        int id = keypadOf(door.deviceId);
        // Seeds battery 2600 and an update time on the keypad's server record; the tab must show a
        // reading ending in 50%.
        server.keypads.get(id).putAll(Map.of("battery", 2600, "batteryUpdated", "2024-05-01 10:20:00"));
        Activity activity = keypadTab();
        await(() -> text(activity, R.id.text_view_keypad_status_battery).endsWith("50%"));
        // The direct-command button stays hidden here because rawCommandEnabled is not set, unlike
        // in the console test.
        assertFalse(activity.findViewById(R.id.button_keypad_direct_command).isShown());
        tap(activity.findViewById(R.id.cell_other_settings));
        tap(activity.findViewById(R.id.switch_keypad_nfc));
        // Leaving with an unsaved change asks first; Cancel stays on the screen and keeps the
        // change.
        back(activity, 1);
        assertEquals("[Confirmation, Discard your changes?, Cancel, Discard]", dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        ((Spinner) activity.findViewById(R.id.spinner_keypad_led_brightness)).setSelection(2);
        settle();
        tap(activity.findViewById(R.id.switch_keypad_fake_password));
        tap(activity.findViewById(R.id.cell_keypad_fake_password_about));
        tap(activity.findViewById(R.id.button_ok));
        tap(activity.findViewById(R.id.bar_right_button));
        assertEquals("[Confirmation, The settings were saved., OK]", awaitDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // Rebuilds a device from the server's keypad record to read the settings it saved.
        NinjaLockDevice saved = new NinjaLockDevice(new JSONObject(server.keypads.get(id)));
        // The NFC switch tapped earlier ends up false; the fake-password switch ends up true.
        assertEquals(List.of(1, false, true), List.of(saved.settings.saved.lightingBrightness, saved.settings.saved.nfcEnable, saved.settings.saved.fakePasswordEnable));
        // The keypad must hold the same bytes that the saved settings encode to.
        assertArrayEquals(saved.settings.saved.toBytes(), keypad.settings);
        assertTrue(activity.findViewById(R.id.cell_other_settings).isShown());
    }

    @Test
    public void directCommandConsolesOpenWhereRawCommandsAreAllowed() throws Exception {
        keypadOf(door.deviceId);
        AuthRelation me = NinjaLockApi.getUsers(door.deviceId).get(0);
        // Raw commands enabled for the owner's own user is what shows the direct-command buttons.
        me.rawCommandEnabled = true;
        assertEquals(0, NinjaLockApi.updateUser(door, me));
        Activity activity = keypadTab();
        tap(activity.findViewById(R.id.button_keypad_direct_command));
        tap(activity.findViewById(R.id.button_connect));
        await(() -> text(activity, R.id.text_view_nl2test_log).contains("Connect success"));
        tap(activity.findViewById(R.id.button_nl2test_preset_commands));
        // Picks the second preset command from the dialog list.
        shadowOf(dialog().getListView()).performItemClick(1);
        settle();
        tap(activity.findViewById(R.id.button_nl2test_send));
        await(() -> keypad.settings != null && text(activity, R.id.text_view_nl2test_log).contains("Send:"));
        assertEquals("Connection: Connected", text(activity, R.id.text_view_nl2test_connection_status));
        // The server's private logs field is read by reflection to check that the send was
        // recorded for the keypad.
        assertTrue(ReflectionHelpers.getField(server, "logs").toString().contains("(SEND TEST) " + keypad.device.getName()));
        back(activity, 1);
        tap(activity.findViewById(R.id.cell_setting_tab_basic));
        // The lock's own console opens from the basic settings tab.
        tap(activity.findViewById(R.id.ninjalock_direct_command_button));
        assertTrue(screen(activity) instanceof CommandTestFragment);
        tap(activity.findViewById(R.id.button_connect));
        await(() -> text(activity, R.id.text_view_nl2test_log).contains("Connect success"));
        // The command bytes are typed as hex text.
        type(activity.findViewById(R.id.edit_text_nl2test_command_bytes), "1000");
        tap(activity.findViewById(R.id.button_nl2test_send));
        await(() -> text(activity, R.id.text_view_nl2test_log).contains("Receive:  9000000150"));
        // After this command the fake lock must be locked, and the server must have logged a send
        // for the lock.
        assertTrue(lock.locked);
        assertTrue(ReflectionHelpers.getField(server, "logs").toString().contains("(SEND TEST) " + lock.device.getName()));
    }
}
