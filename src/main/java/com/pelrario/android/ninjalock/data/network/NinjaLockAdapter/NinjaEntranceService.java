/*
 * Runs a foreground service that watches two beacon regions with the AltBeacon library and, when a
 * ranged beacon matches an entrance keybox, either answers a pending existence check or opens the
 * entrance automatically. onStartCommand decides whether to run, posts the foreground notification
 * and binds the BeaconManager. Binding leads to onBeaconServiceConnect, which starts monitoring,
 * and entering a region starts ranging, whose callback does the matching. While KeyboxManager is
 * loading, ranged serials are instead looked up as new keyboxes on a separate thread. The keyboxes
 * list is shared between the range callback and a reload posted on entranceThread, and both use
 * the service's own monitor.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.SplashActivity;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class NinjaEntranceService extends Service implements BeaconConsumer {

    /**
     * Both regions match on the first identifier only; beacons in doorRegion may trigger an
     * automatic open, while beacons in scanRegion are only recorded and used for existence checks.
     */
    final static private Region doorRegion = new Region("com.pelrario.ninjaentrance.beacon.door", Identifier.fromUuid(UUID.fromString("B9407F30-F5F8-466E-AFF9-4C494E4F4748")), null, null);
    final static private Region scanRegion = new Region("com.pelrario.ninjaentrance.beacon.scan", Identifier.fromUuid(UUID.fromString("B9407F30-F5F8-466E-AFF9-4C494E4F4749")), null, null);

    /**
     * Created lazily by the range callback the first time a serial needs a keybox lookup during
     * loading.
     */
    HandlerThread keyboxThread;
    Handler keyboxHandler;

    BeaconManager beaconManager;
    /**
     * Serials ranged per region; its keys also decide which regions stopScanning stops ranging and
     * monitoring.
     */
    HashMap<Region, ArrayList<String>> serialsByRegion = new HashMap<>();
    /**
     * Serials already auto-opened since the last exit from doorRegion, so a keybox opens at most
     * once per visit.
     */
    ArrayList<String> seenSerials = new ArrayList<>();

    /**
     * Set by a start intent; while set, a matching beacon reports through openCallback instead of
     * opening anything, and a 5 second timer reports failure.
     */
    boolean checkExistsMode;

    int checkExistsTargetId;

    /**
     * Entrance keyboxes to match against, replaced from loadKeyboxes on start and on each region
     * entry, and read under the service lock in the range callback.
     */
    List<Device> keyboxes;

    @Override
    public void onDestroy() {

        // Pending lookups are removed before the looper quits, and both references are nulled so a
        // later range callback would create a fresh thread.
        if (keyboxHandler != null) {
            keyboxHandler.removeCallbacksAndMessages(null);
            keyboxHandler = null;
        }

        if (keyboxThread != null) {
            keyboxThread.quit();
            keyboxThread = null;
        }

        super.onDestroy();
    }

    /**
     * Receives true when the target keybox is ranged in check mode and false on the 5 second
     * timeout; it is nulled after either, so it fires once.
     */
    public static NinjaLockApp.BooleanListener openCallback;

    /**
     * Returns null when not logged in, the saved locks list as it is when the lock manager has
     * one, and otherwise the NinjaLockApi locks whose entrance flag is set; an empty list makes
     * onStartCommand stop.
     */
    public static List<Device> loadKeyboxes() {
        List<Device> keyboxes = new ArrayList<>();

        if (!NinjaLockApi.checkLoginStatus())
            return null;

        if (NinjaLockApp.getInstance().lockManager.savedLocks != null)
            keyboxes = NinjaLockApp.getInstance().lockManager.savedLocks;
        else {
            List<Device> locks = NinjaLockApi.getNinjaLocks();
            for (Device lock : locks) {
                if (lock.entrance)
                    keyboxes.add(lock);
            }
        }

        return keyboxes;
    }

    /**
     * Static so it outlives service instances; stopScanning and the keybox reload post to its
     * looper, so both rely on onStartCommand having created it.
     */
    static HandlerThread entranceThread;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NinjaLockApp app = NinjaLockApp.getInstance();
        // Nothing starts while the app is active or the version name contains "NS"; these returns
        // come before the thread is created.
        if (app.active || AppUtils.getVersionName().contains("NS"))
            return Service.START_NOT_STICKY;

        if (entranceThread == null) {
            entranceThread = new HandlerThread("NinjaEntrance Thread");
            entranceThread.start();
        }

        // A sticky restart delivers a null intent, which skips the stop and check handling and
        // goes straight to reloading keyboxes.
        if (intent != null) {

            boolean stopFlag = intent.getBooleanExtra("StopFlag", false);

            if (stopFlag) {
                stopScanning();
                return Service.START_NOT_STICKY;
            }

            boolean checkExists = intent.getBooleanExtra("checkExistsMode", false);

            // The timeout Handler uses the looper of the thread running onStartCommand; after 5000
            // ms, if no matching beacon has cleared checkExistsMode, it reports false and stops
            // scanning.
            if (checkExists) {
                checkExistsMode = checkExists;
                checkExistsTargetId = intent.getIntExtra("checkExistsTargetID", 0);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (checkExistsMode) {
                            if (openCallback != null)
                                openCallback.onChanged(false);

                            checkExistsMode = false;
                            checkExistsTargetId = 0;
                            openCallback = null;

                            stopScanning();
                        }
                    }
                }, 5000);
            }
        }

        keyboxes = loadKeyboxes();

        final boolean enableAutoOpen = AppPreferences.isNinjaEntranceAutoOpen();

        // Scanning goes on only if KeyboxManager is loading, or there are keyboxes and either
        // auto-open is on or a check is pending; auto-open off with no check and no loading stops
        // even when keyboxes exist.
        if (!KeyboxManager.getInstance().loading && (keyboxes == null || keyboxes.size() == 0 || (!enableAutoOpen && !checkExistsMode))) {
            stopScanning();
            return Service.START_NOT_STICKY;
        }

        Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
        // Tapping the notification opens SplashActivity; FLAG_UPDATE_CURRENT reuses the
        // PendingIntent with request code 1001.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification channelMessage = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_status_bar)
                .setContentTitle(getString(R.string.id_lang_entrance))
                .setContentText(getString(R.string.id_lang_service_notification_title_auto_open_ninjaentrance))
                .setContentIntent(pendingIntent).build();

        // Foreground status lets scanning keep running in the background; stopScanning removes it
        // together with the notification.
        startForeground(2001, channelMessage);

        // The manager is configured only when none exists; stopScanning nulls it, so the next
        // start builds and configures a new one.
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstanceForApplication(this);

            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // Background scans are separated by 1000 ms.
            beaconManager.setBackgroundBetweenScanPeriod(1000 * 1L);
        }

        // Binding triggers onBeaconServiceConnect, which starts monitoring.
        beaconManager.bind(this);

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Tears down on entranceThread: stops ranging and monitoring for each region recorded in
     * serialsByRegion, unbinds, and drops the manager.
     */
    private void stopScanning() {
        stopForeground(true);

        Handler stopHandler = new Handler(entranceThread.getLooper());
        stopHandler.post(new Runnable() {
            @Override
            public void run() {
                if (beaconManager != null) {
                    for (Map.Entry<Region, ArrayList<String>> entry : serialsByRegion.entrySet()) {
                        try {
                            beaconManager.stopRangingBeaconsInRegion(entry.getKey());
                            beaconManager.stopMonitoringBeaconsInRegion(entry.getKey());
                        } catch (RemoteException e) {
                            // A failing region is handed to Guard.reset and the loop moves on to
                            // the next one.
                            Guard.reset();
                        }
                    }

                    beaconManager.unbind(NinjaEntranceService.this);
                }

                beaconManager = null;
            }
        });
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            // Existing notifiers are removed first so that rebinding does not register the same
            // notifiers twice.
            beaconManager.removeAllMonitorNotifiers();
            beaconManager.removeAllRangeNotifiers();
            beaconManager.addMonitorNotifier(monitorNotifier);
            beaconManager.addRangeNotifier(rangeNotifier);

            // Fresh serial lists and an empty seenSerials mean every keybox may be opened again
            // after a reconnect.
            serialsByRegion.put(doorRegion, new ArrayList<String>());
            serialsByRegion.put(scanRegion, new ArrayList<String>());

            seenSerials.clear();

            // Only monitoring starts here; ranging begins per region in didEnterRegion.
            beaconManager.startMonitoringBeaconsInRegion(doorRegion);
            beaconManager.startMonitoringBeaconsInRegion(scanRegion);
        } catch (RemoteException e) {
            Guard.reset();
        }
    }

    final MonitorNotifier monitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            try {
                // The reload runs on entranceThread so this callback does not wait for
                // loadKeyboxes; a null result, as when logged out, keeps the previous list.
                Handler keyboxHandler = new Handler(entranceThread.getLooper());
                keyboxHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //loadKeyboxes
                        List<Device> tmpKeyboxes = loadKeyboxes();

                        synchronized (NinjaEntranceService.this) {
                            if (tmpKeyboxes != null)
                                keyboxes = tmpKeyboxes;
                        }
                    }
                });

                // The region's serial list starts empty again on each entry.
                serialsByRegion.put(region, new ArrayList<String>());

                if (beaconManager != null)
                    beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Guard.reset();
            }
        }

        @Override
        public void didExitRegion(Region region) {
            try {
                if (beaconManager != null)
                    beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Guard.reset();
            }

            // Only leaving doorRegion clears seenSerials and re-arms automatic opens; leaving
            // scanRegion keeps them.
            if (region.equals(doorRegion)) {
                seenSerials.clear();
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }
    };


    final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            for (Beacon beacon : beacons) {
                int beaconMajor = beacon.getId2().toInt();
                int beaconMinor = beacon.getId3().toInt();

                // The serial joins id2 and id3 as 5-digit zero-padded decimals, so 12 and 345 give
                // "0001200345"; when id3 is 10001 or 10002 the form is "ne", id2 as 4 hex digits,
                // a dash and id3, so 255 and 10001 give "ne00FF-10001".
                String serial = String.format(Locale.ENGLISH, "%05d%05d", beaconMajor, beaconMinor);

                if (beaconMinor == 10001 || beaconMinor == 10002)
                    serial = String.format(Locale.ENGLISH, "ne%04X-%05d", beaconMajor, beaconMinor);

                // Every ranged serial is recorded for its region before any matching.
                ArrayList<String> serials = serialsByRegion.get(region);
                if (!serials.contains(serial))
                    serials.add(serial);

                // A null list ends the whole callback, so later beacons in this batch are neither
                // recorded nor matched.
                if (keyboxes == null)
                    return;

                synchronized (NinjaEntranceService.this) {
                    // While KeyboxManager is loading, ranged serials feed keybox discovery instead
                    // of opening; markSerialUsed returns true for a serial already handled, so
                    // each serial is looked up once.
                    if (KeyboxManager.getInstance().loading) {
                        //mark serials
                        if (KeyboxManager.getInstance().markSerialUsed(serial)) {

                        } else {
                            //try get keybox with this serial
                            if (keyboxThread == null) {
                                keyboxThread = new HandlerThread("keybox entrance thread");
                                keyboxThread.start();

                                keyboxHandler = new Handler(keyboxThread.getLooper());
                            }

                            // keyboxId and the serial are taken into finals here, so the posted
                            // lookup uses the values current at posting time.
                            final String keyboxId = KeyboxManager.getInstance().keyboxId;
                            final String capturedSerial = serial;
                            keyboxHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // A device found by these credentials gets its image refreshed
                                    // and is added to KeyboxManager; a null result adds nothing.
                                    Device device = NinjaLockApi.getKeyboxByCredentials(capturedSerial, keyboxId);
                                    if (device != null) {
                                        NinjaLockApi.refreshKeyboxImage(device, keyboxId);

                                        KeyboxManager.getInstance().addKeybox(device);
                                    }
                                }
                            });
                        }
                    } else {
                        for (Device keybox : keyboxes) {

                            // Matching is exact string equality with serialNumber, in whichever
                            // serial form was built above.
                            if (keybox.serialNumber.equals(serial)) {
                                // Beacons from scanRegion are told apart by unique id and never
                                // trigger an automatic open below.
                                boolean isScanning = region.getUniqueId().equals("com.pelrario.ninjaentrance.beacon.scan");

                                // In check mode the first keybox matching the serial ends the
                                // whole callback: if it is the target, the callback gets true, the
                                // state is cleared and scanning stops, so the pending timeout then
                                // does nothing; otherwise the rest of the batch is ignored.
                                if (checkExistsMode) {
                                    if (checkExistsTargetId == keybox.deviceId) {
                                        if (openCallback != null)
                                            openCallback.onChanged(true);

                                        openCallback = null;
                                        checkExistsTargetId = 0;
                                        checkExistsMode = false;

                                        stopScanning();
                                    }
                                    return;
                                } else {
                                    // An open is allowed up to three times the keybox's
                                    // entranceDistance; an RSSI of -79 gives 10^((-59 + 79) / 20)
                                    // = 10, so a keybox with entranceDistance 4 (threshold 12)
                                    // opens and one with 3 (threshold 9) does not.
                                    double factor = 3.0;
                                    double threshold = keybox.entranceDistance * factor;

                                    // rough distance estimate derived from the RSSI
                                    int rssi = beacon.getRssi();
                                    double distance = Math.pow(10, (-59 - rssi) / 20.0);

                                    if (!isScanning) {

                                        // Each door keybox opens at most once until doorRegion is
                                        // exited, and only within the threshold.
                                        if (!seenSerials.contains(serial)) {
                                            if (distance <= threshold) {
                                                String expresionStatusOpen = String.format(getString(R.string.id_lang_ninjaentrance_opening), keybox.displayName);
                                                AppUtils.showNotification(NinjaEntranceService.this, getString(R.string.id_lang_entrance), expresionStatusOpen, AppPreferences.isNinjaEntranceSoundEnabled());

                                                // The service lock stays held through the open call
                                                // and the sleep below, so a keybox reload in
                                                // didEnterRegion waits for them.
                                                long sTime = System.currentTimeMillis();
                                                final boolean bSuccess = NinjaLockApi.openEntrance(keybox.deviceId, true);

                                                // The serial is marked as seen whatever the result,
                                                // so a failed open is not retried during the same
                                                // visit.
                                                seenSerials.add(keybox.serialNumber);

                                                long eTime = System.currentTimeMillis();

                                                // The opening notice stays at least 1000 ms before
                                                // the result notice: an open taking 300 ms sleeps
                                                // 700 ms, and one taking over 1000 ms does not
                                                // sleep.
                                                long dTime = 1000 - (eTime - sTime);
                                                if (dTime > 0)
                                                    AppUtils.sleepQuietly(dTime);

                                                if (bSuccess) {
                                                    String expresionOpenSuccess = String.format(getString(R.string.id_lang_ninjaentrance_open_success), keybox.displayName);
                                                    AppUtils.showNotification(NinjaEntranceService.this, getString(R.string.id_lang_entrance), expresionOpenSuccess, false);
                                                } else {
                                                    String expresionOpenFailed = String.format(getString(R.string.id_lang_ninjaentrance_open_failed), keybox.displayName);
                                                    AppUtils.showNotification(NinjaEntranceService.this, getString(R.string.id_lang_entrance), expresionOpenFailed, false);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
