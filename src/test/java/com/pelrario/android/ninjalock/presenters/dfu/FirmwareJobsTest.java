package com.pelrario.android.ninjalock.presenters.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.DfuService;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.presenters.keypad.dfu.KeypadDfuFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import device.Keypad;
import device.Lock2;

/** A lock's and a keypad's firmware updated through the DFU library against the device stand-ins. */
@Config(shadows = FirmwareJobsTest.RootDirectory.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class FirmwareJobsTest extends AppTest {
    /** The DFU library names a ZIP entry by its path under the working directory, which is / on Android. */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class RootDirectory {
        /**
         * Shadows the library's filename check so that an entry name comes back unchanged;
         * instrumentedPackages lets Robolectric shadow this class, which is not part of the SDK.
         */
        @Implementation
        protected String validateFilename(String name, String directory) {
            return name;
        }
    }

    Lock2 lock;
    Keypad keypad;
    Device door;

    @Before
    public void devices() throws Exception {
        signUp("fw@example.com", "Passw0rd");
        lock = new Lock2(server.url());
        // The key is set before registerKey reads it from the same object, and registered marks
        // the device as already paired.
        lock.key = "00112233445566778899AABBCCDDEEFF";
        lock.registered = true;
        door = NinjaLockApi.registerKey(lock.device.getName(), lock.key, "Door");
        keypad = new Keypad(server.url());
        BleLockScanner.getInstance().startScanning();
        // Scanning must be started first; the keypad is then taken from the scanner's list once at
        // least one has been seen.
        await(() -> BleLockScanner.getInstance().countKpDevices() > 0);
        NinjaLockDevice kp = BleLockScanner.getInstance().pickKpDevice();
        // The listener is a dynamic proxy that returns null from every method, so connect can run
        // without any screen attached.
        kp.setListener((NinjaLockDevice.DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NinjaLockDevice.DeviceCallback.class}, (proxy, method, args) -> null));
        assertTrue(kp.connect());
        StringBuffer code = new StringBuffer();
        // registerToServer must return 0 and write the code into the buffer. That code then goes
        // to updateKeypadKey, whose returned id is stored on the keypad object.
        assertEquals(0, kp.registerToServer(door.deviceId, code));
        kp.deviceId = NinjaLockApi.updateKeypadKey(kp.bleName, code.toString(), "Keypad", door.deviceId);
        kp.disconnect();
        assertTrue(NinjaLockApi.updateFirmwareVersion(door.deviceId, "2.0.5.0") && NinjaLockApi.updateFirmwareVersion(door.deviceId, kp.deviceId, "1.0.10.0"));
        server.files.put("firmware/NINJALOCK2-2.0.10.0.zip", zip("2.0.10.0"));
        server.files.put("firmware/KEYPAD-1.0.11.0.zip", zip("1.0.11.0"));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void off() {
        lock.close();
        keypad.close();
    }

    /** A DFU package of the library's format: a manifest naming the application image (its bytes the version text) and init packet. */
    static byte[] zip(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The manifest names app.bin and app.dat, which are written as the next two entries.
            // Every text is written as US-ASCII bytes.
            String[][] entries = {{"manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"}, {"app.bin", version}, {"app.dat", "init"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.US_ASCII));
            }
        }
        return bytes.toByteArray();
    }

    /** Runs a DFU service start of the app, if there is one, as Android does: onHandleIntent on the service's worker thread. */
    static void runDfu() {
        // getNextStartedService removes each start from the queue as it reads it, so each DFU
        // start runs once; starts for other services are dropped.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; )
            if (next.getComponent().getClassName().equals(DfuService.class.getName()))
                Robolectric.buildService(DfuService.class, next).create().startCommand(0, 1);
    }

    /** From the launcher to the lock's screen. */
    Activity lockScreen() throws Exception {
        saveLogin("fw@example.com", "Passw0rd");
        Activity activity = home();
        ListView list = activity.findViewById(R.id.listview_home);
        // The list fills asynchronously; once it has rows, the first is clicked and settle lets
        // the lock's screen open.
        await(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        settle();
        return activity;
    }

    /** The lock's screen and a tap on its "new firmware" bar once it shows. */
    Activity firmwareBar() throws Exception {
        Activity activity = lockScreen();
        await(() -> activity.findViewById(R.id.text_view_found_new_firmware).isShown());
        tap(activity.findViewById(R.id.text_view_found_new_firmware));
        return activity;
    }

    /** Waits up to 30 s: the screens retry for 10 s, the scanner forgets a device unseen for 15 s, the keypad search takes 15 s. */
    static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        // Stops as soon as the condition holds, and calls await at most three times.
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) await(condition);
    }

    /** The result dialog's text, once it shows; each start of the DFU service (a retry starts it again) runs meanwhile. */
    static String result() throws InterruptedException {
        awaitLong(() -> {
            // runDfu sits inside the condition so that DFU starts made while waiting, retries
            // included, are run too.
            runDfu();
            return dialog() != null;
        });
        return dialogText();
    }

    @Test
    public void updatesTheLockFirmware() throws Exception {
        Activity activity = lockScreen();
        TextView bar = activity.findViewById(R.id.text_view_found_new_firmware);
        await(bar::isShown);
        assertEquals(activity.getString(R.string.id_lang_ninjalock_new_firmware_found), bar.getText().toString());
        tap(bar);
        // The update screen must show exactly the new version line and the Update button.
        assertEquals("[Firmware version 2.0.10.0, Update]", texts(screen(activity).getView()).toString());
        tap(activity.findViewById(R.id.button_update_firmware));
        assertEquals("[Confirmation, The firmware update is complete., OK]", result());
        assertTrue(texts(screen(activity).getView()).contains("Update completed"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK, both the device and the server's record must hold 2.0.10.0.
        assertEquals("2.0.10.0", lock.firmware);
        assertEquals("2.0.10.0", NinjaLockApi.getNinjaLock(door.deviceId).getString("firmwareVersion"));
        assertEquals("[Firmware update, New firmware is available., OK]", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof KeypadDfuFragment);
    }

    @Test
    public void updatesTheKeypadFirmware() throws Exception {
        // Putting the lock on the newest version first leaves only the keypad update for the bar
        // to offer.
        assertTrue(NinjaLockApi.updateFirmwareVersion(door.deviceId, "2.0.10.0"));
        Activity activity = firmwareBar();
        assertEquals("[Firmware version 1.0.11.0, Update]", texts(screen(activity).getView()).toString());
        tap(activity.findViewById(R.id.button_update_firmware));
        assertEquals("[Confirmation, The keypad update is complete., OK]", result());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.0.11.0", keypad.firmware);
        assertEquals("1.0.11.0", NinjaLockApi.getNinjaLock(door.deviceId).getJSONArray("Keypads").getJSONObject(0).getString("firmwareVersion"));
        assertTrue(screen(activity) instanceof LockPresenter);
    }

    @Test
    public void aFailedDownloadAbortsTheUpdate() throws Exception {
        Activity activity = firmwareBar();
        // With no files on the server the download fails, and the stored lock version stays
        // 2.0.5.0.
        server.files.clear();
        tap(activity.findViewById(R.id.button_update_firmware));
        assertEquals("[Error, The firmware update was aborted., OK]", result());
        assertTrue(texts(screen(activity).getView()).contains("Download failed."));
        assertEquals("2.0.5.0", NinjaLockApi.getNinjaLock(door.deviceId).getString("firmwareVersion"));
    }

    @Test
    public void aKeypadOutOfReachIsNotFound() throws Exception {
        assertTrue(NinjaLockApi.updateFirmwareVersion(door.deviceId, "2.0.10.0"));
        keypad.inRange = false;
        Activity activity = firmwareBar();
        // Waits until the scanner has dropped the keypad before the update is tapped.
        awaitLong(() -> BleLockScanner.getInstance().countKpDevices() == 0);
        tap(activity.findViewById(R.id.button_update_firmware));
        assertEquals("[Error, No keypad was found., OK]", result());
    }

    @Test
    public void aLockOutOfReachIsNotFoundWhenTheSettingsAskForItsUpdate() throws Exception {
        lock.inRange = false;
        // The lock is taken out of reach and dropped by the scanner before its screen is even
        // opened.
        awaitLong(() -> BleLockScanner.getInstance().countNearbyLocks() == 0);
        Activity activity = lockScreen();
        tap(activity.findViewById(R.id.button_ninjalock_setting));
        tap(activity.findViewById(R.id.edit_autolock_enable_switch));
        tap(activity.findViewById(R.id.bar_right_button));
        // Saving a setting raises the firmware dialog with Cancel and OK; OK leads to the update
        // screen.
        assertEquals("[Firmware update, New NinjaLock firmware is available., Cancel, OK]", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.button_update_firmware));
        assertEquals("[Error, NinjaLock was not found., OK]", result());
    }
}
