/*
 * Drives the app's background entrance service with a Bluetooth beacon and checks whether it opens
 * the entrance. entranceHome signs up an admin, creates a lock that the server's record marks as
 * an entrance, and reaches the home screen. background then stops each activity that shown
 * recorded and builds NinjaEntranceService from the newest started-service intent, so entranceHome
 * must run first. beacon adds a scan result to the shadow LE scanner, and notice reads
 * notification 10. The tests cover an open that is logged, auto-open switched off, and a weak
 * signal that opens nothing.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The entrance service the app starts when it goes to the background opens a near entrance by its beacon. */
public class EntranceServiceJobsTest extends AppTest {
    /**
     * Filled by shown as each activity appears, so background can stop every one of them. JUnit
     * builds a new instance for each test, so the list starts empty each time.
     */
    final List<Activity> started = new ArrayList<>();
    Device hall;

    @Override
    protected void shown(Activity activity) {
        started.add(activity);
    }

    /** The admin's home screen with an entrance (beacon serial 0001200345, distance 1 m). */
    Activity entranceHome() throws Exception {
        signUp("admin@example.com", "Passw0rd");
        hall = NinjaLockApi.createNinjaLock("Hall", "NE-Hall", "0001200345", 1.1f, "Asia/Tokyo", new Holder(0));
        // The entrance flags are written straight into the server's record for the new device id,
        // after creation: isEntrance true and an entrance distance of 1.
        server.locks.get(hall.deviceId).putAll(Map.of("isEntrance", true, "entranceDistance", 1));
        saveLogin("admin@example.com", "Passw0rd");
        return home();
    }

    /** The phone's home button: the app's activities stop; runs the service the app then starts, as the system would. */
    ServiceController<NinjaEntranceService> background() throws Exception {
        // onStop is called through reflection because the activities are never really left. The
        // count of started services is taken first, so the wait ends only on a start made after
        // the stop.
        for (Activity activity : started) ReflectionHelpers.callInstanceMethod(activity, "onStop");
        int count = shadowOf(app()).getAllStartedServices().size();
        await(() -> shadowOf(app()).getAllStartedServices().size() > count);
        // Start id 1. The tests later restart the same controller with id 2.
        return Robolectric.buildService(NinjaEntranceService.class, lastService()).create().startCommand(0, 1);
    }

    static Intent lastService() {
        List<Intent> all = shadowOf(app()).getAllStartedServices();
        // Takes the newest recorded start. With no recorded start, get(-1) throws
        // IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    /** The entrance's door beacon, heard from now on at the given strength. */
    static void beacon(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The 9 header bytes here, plus the two 8-byte longs, two shorts and one byte on the next
        // line, make 9 + 16 + 4 + 1 = 30 bytes, so the buffer's array is filled exactly.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        record.putLong(0xB9407F30F5F8466EL).putLong(0xAFF94C494E4F4748L).putShort((short) 12).putShort((short) 345).put((byte) 0xC5);
        // The rssi argument becomes the signal strength of the result, and the timestamp is 0. The
        // result is tied to a fixed remote address.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), rssi, 0));
    }

    static String notice() {
        // Returns null while no notification with id 10 is posted, so callers can poll until its
        // text matches.
        Notification notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void inTheBackgroundTheNearEntranceOpensUntilTheAppComesBack() throws Exception {
        entranceHome();
        ServiceController<NinjaEntranceService> service = background();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's text must be the auto-open title string, which shows the
        // service is running in the foreground for this feature.
        assertEquals(app().getString(R.string.id_lang_service_notification_title_auto_open_ninjaentrance), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        beacon(-60);
        // The equality check repeats the wait's condition, so a wait that gives up reports the
        // actual text.
        await(() -> "Hall opened.".equals(notice()));
        assertEquals("Hall opened.", notice());
        // Relaunching from the notification's content intent brings the app back. The service then
        // gets the newest start intent with start id 2, and afterwards it must have left the
        // foreground.
        launch(shadowOf(running.contentIntent).getSavedIntent());
        service.withIntent(lastService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Only the newest entry is fetched, and it must be the one ENTRANCE_OPEN record.
        List<OperationLog> logs = NinjaLockApi.getOperationLogs(hall.deviceId, 1);
        assertEquals(1, logs.size());
        assertEquals(OperationLog.OperationType.ENTRANCE_OPEN, logs.get(0).operationType);
    }

    @Test
    public void withAutoOpenOffTheAppStopsScanningInTheBackground() throws Exception {
        Activity activity = entranceHome();
        // Opens the display settings and flips the entrance auto-open switch before going to the
        // background.
        tap(activity.findViewById(R.id.button_display_setting));
        tap(activity.findViewById(R.id.switch_entrance_auto_open));
        ServiceController<NinjaEntranceService> service = background();
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        // An empty set of scan callbacks on the shadow scanner means no scan is left running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aBeaconFartherThanThreeTimesTheEntranceDistanceOpensNothing() throws Exception {
        entranceHome();
        ServiceController<NinjaEntranceService> service = background();
        // -70 is weaker than the -60 that opened the entrance in the first test.
        beacon(-70);
        // Waiting for the hall's serial in serialsByRegion proves the beacon was heard. settle
        // then gives any open a chance to happen before the checks that none did.
        await(() -> service.get().serialsByRegion.values().stream().anyMatch(serials -> serials.contains("0001200345")));
        settle();
        assertNull(notice());
        assertTrue(NinjaLockApi.getOperationLogs(hall.deviceId, 1).stream().noneMatch(log -> log.operationType == OperationLog.OperationType.ENTRANCE_OPEN));
        // This test never brings the app back, so the service gets a StopFlag start with id 2
        // instead.
        service.withIntent(new Intent().putExtra("StopFlag", true)).startCommand(0, 2);
    }
}
