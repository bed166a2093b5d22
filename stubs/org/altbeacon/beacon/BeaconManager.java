// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Scans with Android's Bluetooth LE scanner in cycles of a scan period and a pause while a consumer is
 * bound and a region is watched. A region is entered when a beacon of it is first seen and left when
 * none has been seen for EXIT_PERIOD; after each scan period every ranged region gets the beacons seen.
 * Notifiers are called on the main thread.
 */
public class BeaconManager {
    /**
     * The scan and exit periods are fixed here; the AltBeacon library uses the same values as
     * defaults but lets the app set them, and it keeps separate scan periods for the background.
     */
    static final long SCAN_PERIOD = 1100, EXIT_PERIOD = 10000;
    private static BeaconManager instance;

    /**
     * This list starts empty in this stub, so no beacon is found until the app adds a parser; the
     * AltBeacon library starts with its AltBeacon layout parser already in the list.
     */
    final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    final List<MonitorNotifier> monitorNotifiers = new CopyOnWriteArrayList<>();
    final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<>();
    /** Monitored regions, each with the time a beacon of it was last seen (null while outside). */
    final Map<Region, Long> monitored = new HashMap<>();
    final Set<Region> ranged = new HashSet<>();
    /** Beacons of the current scan period, one per identifiers. */
    final Map<List<Identifier>, Beacon> scanned = new LinkedHashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    long betweenScanPeriod;
    boolean cycling, inScan;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null)
            instance = new BeaconManager();
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /** The pause between two scan periods, in ms; with 0 the scan never stops. */
    public void setBackgroundBetweenScanPeriod(long period) {
        // The single pause used between scans whether the app is in the foreground or the
        // background; in the AltBeacon library this value applies only in background mode, and a
        // separate foreground value is used otherwise.
        betweenScanPeriod = period;
    }

    public synchronized void bind(final BeaconConsumer consumer) {
        consumers.add(consumer);
        handler.post(() -> {
            if (consumers.contains(consumer))
                consumer.onBeaconServiceConnect();
        });
        update();
    }

    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        update();
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.putIfAbsent(region, null);
        update();
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.remove(region);
        update();
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.add(region);
        update();
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region);
        update();
    }

    private void update() {
        boolean wanted = !consumers.isEmpty() && !(monitored.isEmpty() && ranged.isEmpty());
        if (wanted == cycling)
            return;
        cycling = wanted;
        handler.removeCallbacks(cycle);
        if (wanted)
            handler.post(cycle);
        else
            scan(false);
    }

    final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            synchronized (BeaconManager.this) {
                if (inScan)
                    endScanPeriod();
                scanned.clear();
                if (!inScan || betweenScanPeriod > 0)
                    scan(!inScan);
                handler.postDelayed(this, inScan ? SCAN_PERIOD : betweenScanPeriod);
            }
        }
    };

    private void scan(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // null on phones without Bluetooth, and the scanner while Bluetooth is off
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (on)
                scanner.startScan(callback);
            else
                scanner.stopScan(callback);
        }
        inScan = on;
    }

    final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null)
                found(result.getScanRecord().getBytes(), result.getRssi());
        }
    };

    synchronized void found(byte[] record, int rssi) {
        for (BeaconParser parser : parsers) {
            Beacon beacon = parser.fromScanData(record, rssi);
            if (beacon == null)
                continue;
            scanned.put(beacon.identifiers, beacon);
            for (Map.Entry<Region, Long> e : monitored.entrySet())
                if (e.getKey().matches(beacon)) {
                    if (e.getValue() == null)
                        notifyMonitors(e.getKey(), true);
                    e.setValue(SystemClock.elapsedRealtime());
                }
            return;
        }
    }

    private void endScanPeriod() {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<Region, Long> e : monitored.entrySet())
            if (e.getValue() != null && now - e.getValue() > EXIT_PERIOD) {
                e.setValue(null);
                notifyMonitors(e.getKey(), false);
            }
        for (final Region region : ranged) {
            final List<Beacon> beacons = new ArrayList<>();
            for (Beacon beacon : scanned.values())
                if (region.matches(beacon))
                    beacons.add(beacon);
            handler.post(() -> {
                for (RangeNotifier notifier : rangeNotifiers)
                    notifier.didRangeBeaconsInRegion(beacons, region);
            });
        }
    }

    private void notifyMonitors(final Region region, final boolean inside) {
        handler.post(() -> {
            for (MonitorNotifier notifier : monitorNotifiers) {
                if (inside)
                    notifier.didEnterRegion(region);
                else
                    notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(inside ? 1 : 0, region);
            }
        });
    }
}
