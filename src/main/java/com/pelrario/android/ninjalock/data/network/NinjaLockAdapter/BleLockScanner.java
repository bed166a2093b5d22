/*
 * Tracks Bluetooth LE advertisements from nearby locks and keypads and ties them to the lock lists
 * fetched from the server. Each advertisement comes in through leCallback on releases before
 * Lollipop, or through the ScanCallback on later ones. Both hand it to onDeviceFound, which
 * records the device, RSSI, time seen and manufacturer data per address and binds a matching
 * nearby lock to a connection adapter. startScanning posts a once-a-second task on the scan
 * thread; that task starts the LE scan, drops devices unseen for 15 seconds and restarts the scan
 * every 30 seconds. The shared maps and lists are guarded by the instance monitor, and
 * refreshLockList, connectLock and listLocks join server records with the devices found so far.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class BleLockScanner {
    /**
     * Receives each peripheral whose advertised name matches one of the names given to
     * setTargetFilter, once per advertisement rather than once per device.
     */
    public interface DeviceFoundListener {
        void onFound(BluetoothDevice device);
    }

    /**
     * onLockUpdated fires after a lock's settings or image are reloaded; onLocksChanged passes
     * newly seen locks in found with lost null, or expired locks in lost with found null.
     */
    public interface ScanListener {
        void onLockUpdated(Device updated);
        void onLocksChanged(List<Device> found, List<Device> lost);
    }

    /**
     * On Lollipop and later one scan filter is built per UUID, so an advertisement passes when it
     * carries any one of these services; the older scan path does not use them.
     */
    public static final UUID[] serviceUuids = {
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("4C490001-4E69-6E6A-6120-4C6F636B2032"),
            UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("4C490001-4E69-6E6A-6120-4C6F636B4B50"),
    };


    /**
     * The first call creates the scanner, which also starts its three handler threads and its
     * maps; later calls return that same object.
     */
    public static BleLockScanner getInstance() {
        if (instance == null) instance = new BleLockScanner();
        return instance;
    }

    /**
     * Each HandlerThread gets its own Handler, so expiry ticks, image downloads and write tasks
     * run off the caller's thread and do not queue behind one another.
     */
    private BleLockScanner() {
        scanThread = new HandlerThread("scanTaskThread");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());

        imageThread = new HandlerThread("getImageThread");
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());

        writeThread = new HandlerThread("writeTaskThread");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        bluetoothManager = (BluetoothManager) NinjaLockApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        nearbyLocks = new ArrayList<>();
        savedLocks = new ArrayList<>();
        initMaps();
    }

    /**
     * Drops all queued tasks and quits the three loopers so the handler threads can end.
     */
    @Override
    protected void finalize() throws Throwable {
        scanHandler.removeCallbacksAndMessages(null);
        scanThread.quit();
        imageHandler.removeCallbacksAndMessages(null);
        imageThread.quit();
        writeHandler.removeCallbacksAndMessages(null);
        writeThread.quit();
        super.finalize();
    }

    //region - private fields

    private static BleLockScanner instance;
    /**
     * Keyed by device address, like rssiMap, scanRecordMap and foundPeripherals. All four are
     * filled together in onDeviceFound, but only three are emptied when an address expires;
     * scanRecordMap keeps its entries.
     */
    private Map<String, Date> lastSeenMap;
    private Map<String, Integer> rssiMap;
    /**
     * Time of the last startLeScan that got past the paused check; null until the first expiry
     * tick starts a scan, and null again after stopScanning.
     */
    private Date lastScanTime;
    private HandlerThread scanThread;
    private Handler scanHandler;
    private HandlerThread imageThread;
    private Handler imageHandler;

    /**
     * Names set by setTargetFilter, compared against each advertised name while ignoring case.
     */
    private List<String> targetNames;
    private DeviceFoundListener deviceFoundListener;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Manufacturer-specific data of the latest advertisement from each address, or null when it
     * had none; it is handed to connections as writeBuffer and to keypads as sessionKey.
     */
    private Map<String, byte[]> scanRecordMap;
    /**
     * scanning stops startScanning from posting a second expiry loop; paused stops startLeScan
     * from restarting the radio until resumeScan runs.
     */
    private boolean scanning;
    private boolean paused;
    //endregion

    //region - public fields

    public BluetoothManager bluetoothManager;
    /**
     * Holds the latest BluetoothDevice object seen for each address; listLocks looks these up by
     * the keys of rssiMap.
     */
    public Map<String, BluetoothDevice> foundPeripherals;
    public ScanListener listener;
    /**
     * Only nearbyLocks take part in binding to advertisements; savedLocks holds entrance locks and
     * version-0 locks. refreshLockList replaces both lists as a whole.
     */
    public List<Device> nearbyLocks;
    public List<Device> savedLocks;
    //endregion

    //region - writer thread and LE scanner state

    public Handler writeHandler;
    private HandlerThread writeThread;

    /**
     * Held as Object and cast to BluetoothLeScanner only in the Lollipop-or-later branches; it
     * stays null until a scan starts there.
     */
    Object leScanner;

    /**
     * Created once by getScanCallback and then reused, because stopScan must receive the same
     * callback that startScan registered.
     */
    Object scanCallback;
    //endregion

    //region - collecting advertisements

    public final void setTargetFilter(List<String> bleNames, DeviceFoundListener listener) {
        deviceFoundListener = listener;
        targetNames = bleNames;
    }

    /**
     * Searches nearbyLocks before savedLocks and returns the first lock with that id, or null when
     * neither list has it.
     */
    public final Device findLockById(int deviceId) {
        for (Device lock : nearbyLocks) {
            if (lock.deviceId == deviceId) return lock;
        }
        for (Device lock : savedLocks) {
            if (lock.deviceId == deviceId) return lock;
        }
        return null;
    }

    /**
     * Does not start the radio directly: the first tick of the repeating task sees lastScanTime
     * null and calls startLeScan, and each tick then reposts itself one second later.
     */
    public final void startScanning() {
        if (scanning) return;

        initMaps();
        // Clears any pause left over from before stopScanning, so the first tick can start the
        // scan.
        paused = false;
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                expireStaleDevices();
                scanHandler.postDelayed(this, 1000);
            }
        }, 0);
        scanning = true;
    }

    /**
     * Removing the scan handler's tasks ends the repeating expiry task and any resume queued by
     * scanBriefly. Clearing lastScanTime makes the next startScanning start the radio on its first
     * tick; found devices are kept.
     */
    public final void stopScanning() {
        imageHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
        stopLeScan();
        scanning = false;
        lastScanTime = null;
    }

    /**
     * Pauses the LE scan now and resumes it on the scan thread after the given time, e.g. 5 gives
     * a 5000 ms pause; stopScanning cancels the pending resume.
     */
    public final void scanBriefly(int seconds) {
        pauseScan();
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeScan();
            }
        }, seconds * 1000);
    }

    /**
     * While paused, the expiry task keeps running but startLeScan returns at once, so the
     * 30-second restart does not reopen the scan.
     */
    public final void pauseScan() {
        if (paused) return;

        paused = true;
        stopLeScan();
    }

    public final void resumeScan() {
        if (!paused) return;

        paused = false;
        startLeScan();
    }

    public static boolean isBluetoothEnabled() {
        return AppPreferences.isNinjaEntranceAutoOpen();
    }

    /**
     * Reloads the managed lock list.
     * @return false if the list could not be fetched, true otherwise.
     */
    public final boolean refreshLockList() {
        // Builds the new lists on the side and swaps them in under the monitor, so readers never
        // see a half-filled list. A null fetch returns false and leaves both lists as they were.
        final List<Device> newSavedLocks = new ArrayList<>();
        final List<Device> newNearbyLocks = new ArrayList<>();
        final List<Device> newLockList = NinjaLockApi.getNinjaLocks();
        if (newLockList == null) return false;

        synchronized (this) {
            for (final Device newSettings : newLockList) {
                // Group records go into neither list.
                if (newSettings.isGroup) continue;

                // register to saved group
                if (newSettings.entrance) {
                    newSavedLocks.add(newSettings);
                    continue;
                }

                // Locks with version 0.0 go to the saved list, like entrance locks, and are never
                // bound to a peripheral.
                if (newSettings.version == 0.0) {
                    newSavedLocks.add(newSettings);
                    continue;
                }

                // register to nearby group
                newNearbyLocks.add(newSettings);

                // Binds the lock to every found peripheral with the same BLE name, and when
                // several match the last one iterated wins. Type 1 gets a V1 adapter and type 2 a
                // version-2 connection, each carrying that address's manufacturer data.
                for (Map.Entry<String, BluetoothDevice> e : foundPeripherals.entrySet()) {
                    final BluetoothDevice peripheral = e.getValue();
                    if (peripheral == null) continue;

                    final String bleName = peripheral.getName();
                    if (bleName != null && bleName.equals(newSettings.bleName)) {
                        if (newSettings.getType() == 1) {
                            newSettings.status = new NinjaLockV1Adapter(peripheral, newSettings.deviceId, newSettings.settings);
                        }
                        else if (newSettings.getType() == 2) {
                            newSettings.status = new NinjaLock2Connection(peripheral, newSettings.deviceId, newSettings.settings);
                        }
                        final String address = peripheral.getAddress();
                        newSettings.status.writeBuffer = scanRecordMap.get(address);
                    }
                }
            }

            // copy thumbnails
            final List<Device> prevList = new ArrayList<>();
            prevList.addAll(savedLocks);
            prevList.addAll(nearbyLocks);
            for (Device newSettings : newLockList) {
                for (Device oldSettings : prevList) {
                    if (newSettings.deviceId != oldSettings.deviceId) continue;

                    newSettings.thumbnail = oldSettings.thumbnail;
                    newSettings.label = oldSettings.label;
                    break;
                }
            }
        }

        synchronized (this) {
            savedLocks = newSavedLocks;
            nearbyLocks = newNearbyLocks;
        }
        // Runs outside the synchronized blocks, but sortLocks takes the same monitor itself.
        sortLocks(AppPreferences.getListSortMode());

        // Reuses the fetched list as a snapshot of the new saved locks followed by the nearby
        // locks, for the image task to walk.
        newLockList.clear();
        synchronized (this) {
            newLockList.addAll(savedLocks);
            newLockList.addAll(nearbyLocks);
        }

        // Cancels any image task left from an earlier refresh before posting this one. The new
        // task fetches each lock's image in turn on the image thread, reports it, and stops early
        // once listener is null.
        imageHandler.removeCallbacksAndMessages(null);
        imageHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final Device settings : newLockList) {
                    if (listener == null) return;

                    // get image (or thumb)
                    NinjaLockApi.refreshNinjaLockImage(settings);
                    if (listener != null) listener.onLockUpdated(settings);
                }
            }
        });
        return true;
    }

    /**
     * Reloads the settings of the given lock.
     * @return false if the settings could not be fetched, true otherwise.
     */
    public final boolean connectLock(Device settings) {
        // Fetches the lock's settings by deviceId; a null response returns false and leaves the
        // Device untouched.
        final JSONObject json = NinjaLockApi.getNinjaLock(settings.deviceId);
        if (json == null) return false;

        synchronized (this) {
            // Parses into the caller's Device object in place, then rebinds it to a found
            // peripheral with the same BLE name, as refreshLockList does. The image fetch that
            // follows runs on the caller's thread while the monitor is held.
            settings.parseJson(json);
            for (Map.Entry<String, BluetoothDevice> e : foundPeripherals.entrySet()) {
                final BluetoothDevice peripheral = e.getValue();
                if (peripheral == null) continue;

                final String bleName = peripheral.getName();
                if (bleName != null && bleName.equals(settings.bleName)) {
                    if (settings.getType() == 1) {
                        settings.status = new NinjaLockV1Adapter(peripheral, settings.deviceId, settings.settings);
                    }
                    else if (settings.getType() == 2) {
                        settings.status = new NinjaLock2Connection(peripheral, settings.deviceId, settings.settings);
                    }
                    final String address = peripheral.getAddress();
                    settings.status.writeBuffer = scanRecordMap.get(address);
                }
            }
            NinjaLockApi.refreshNinjaLockImage(settings);
            if (listener != null) listener.onLockUpdated(settings);
            sortLocks(AppPreferences.getListSortMode());
            return true;
        }
    }

    /**
     * Sort modes other than ByName and ByDate leave both lists in their current order.
     */
    public final synchronized void sortLocks(final AppPreferences.SortMode sortMode) {
        switch (sortMode) {
            default:
                break;

            case ByName:
                Collections.sort(savedLocks, new Device.NameComparator());
                Collections.sort(nearbyLocks, new Device.NameComparator());
                break;

            case ByDate:
                Collections.sort(savedLocks, new Device.DateComparator());
                Collections.sort(nearbyLocks, new Device.DateComparator());
                break;
        }
    }

    /**
     * Returns a connection to the strongest lock advertisement not yet managed, or null when none
     * qualifies or anything throws.
     */
    public final synchronized NinjaLockConnection pickNearestLock() {
        try {
            final Map<String, BluetoothDevice> foundDevices = new HashMap<>();
            final Map<String, Float> versionMap = new HashMap<>();
            for (Map.Entry<String, BluetoothDevice> e : foundPeripherals.entrySet()) {
                final BluetoothDevice device = e.getValue();
                final String bleName = device.getName();
                if (bleName == null) continue;
                // This name test is case-sensitive, unlike countNearbyLocks, which accepts
                // NinjaLock in any case.
                if ((!bleName.startsWith("NL")) && (!bleName.equals("NinjaLock"))) continue;

                // skip if already assigned to a managed lock
                boolean isBonded = false;
                // Leaves out a peripheral already held by a nearby lock's connection, so only
                // locks not yet under management are offered.
                for (Device view : nearbyLocks) {
                    if (view.status != null && view.status.device != null && view.status.device.equals(device)) {
                        isBonded = true;
                        break;
                    }
                }
                if (isBonded) continue;
                // The firmware version is read from the advertised name alone; a value of zero or
                // below, or NaN, drops the device.
                float version = NinjaLockApi.getFirmwareVersion(bleName);
                if (!(version > 0)) continue;

                final String address = device.getAddress();
                // Version-2 devices that sent manufacturer data are skipped; only version-2
                // devices without it stay candidates.
                if (version == 2 && scanRecordMap.get(address) != null) continue;

                foundDevices.put(address, device);
                versionMap.put(address, version);
            }
            if (foundDevices.size() == 0) return null;

            // Starting at -999 lets any real RSSI win, e.g. candidates at -70 and -55 dBm pick the
            // -55 one.
            Integer maxRssi = -999;
            String maxRssiKey = "";
            for (Map.Entry<String, BluetoothDevice> e : foundDevices.entrySet()) {
                final String thisKey = e.getKey();
                final Integer thisRssi = rssiMap.get(thisKey);
                if (maxRssi.intValue() < thisRssi.intValue()) {
                    maxRssi = thisRssi;
                    maxRssiKey = thisKey;
                }
            }
            final BluetoothDevice theDevice = foundDevices.get(maxRssiKey);
            // The float version is truncated, so 1.5 would build a V1 adapter; any value that is
            // not 1 or 2 after truncation returns null.
            final int theVersion = versionMap.get(maxRssiKey).intValue();
            NinjaLockConnection connection = null;
            if (theVersion == 1) {
                // Neither connection gets a deviceId or settings here; it carries only the
                // peripheral and its manufacturer data.
                connection = new NinjaLockV1Adapter(theDevice, 0, null);
            }
            else if (theVersion == 2) {
                connection = new NinjaLock2Connection(theDevice, 0, null);
            }
            else {
                return null;
            }
            connection.writeBuffer = scanRecordMap.get(maxRssiKey);
            return connection;
        }
        catch (Exception e) {
            Guard.reset();
        }
        return null;
    }

    /**
     * Counts every found peripheral with a lock-style name, including ones already bound to
     * managed locks, so the count can exceed what pickNearestLock would offer.
     */
    public final synchronized int countNearbyLocks() {
        int count = 0;
        if (foundPeripherals != null) {
            for (BluetoothDevice peripheral : foundPeripherals.values()) {
                final String bleName = peripheral.getName();
                if (bleName.startsWith("NL") || bleName.equalsIgnoreCase("NinjaLock")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Looks up each found device on the server as a keybox, using its BLE name and the given
     * password, strongest signal first. Returns null if anything throws, which differs from an
     * empty list, meaning no match. The server calls run while the monitor is held, so
     * advertisement handling and expiry wait until this finishes.
     */
    public final synchronized List<Device> listLocks(String password) {
        final List<Device> keyboxes = new ArrayList<>();
        try {
            // sort rssiMap by value (descending, nulls last)
            List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(rssiMap.entrySet());
            // Orders entries by RSSI descending with null values last, e.g. -40, null, -80 becomes
            // -40, -80, null.
            Collections.sort(list, new Comparator<Object>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(Object o1, Object o2) {
                    Map.Entry<String, Integer> e1 = (Map.Entry<String, Integer>) o1;
                    Map.Entry<String, Integer> e2 = (Map.Entry<String, Integer>) o2;
                    Integer i1 = e1.getValue();
                    Integer i2 = e2.getValue();
                    if (i1 == null && i2 == null) return 0;
                    if (i1 == null && i2 != null) return 1;
                    if (i1 != null && i2 == null) return -1;
                    return -1 * e1.getValue().compareTo(e2.getValue());
                }
            });
            for (Map.Entry<String, Integer> entry : list) {
                final BluetoothDevice device = foundPeripherals.get(entry.getKey());
                final String bleName = device.getName();
                if (bleName == null || bleName.length() == 0) continue;

                // search the device on server
                final Device keyboxSettings = NinjaLockApi.getKeyboxByCredentials(bleName, password);
                // Names the server does not accept with this password are skipped.
                if (keyboxSettings == null) continue;

                // refresh image (or thumb)
                NinjaLockApi.refreshKeyboxImage(keyboxSettings, password);

                // append the properties
                if (keyboxSettings.getType() == 1) {
                    keyboxSettings.status = new NinjaLockV1Adapter(device, keyboxSettings.deviceId, keyboxSettings.settings);
                }
                else if (keyboxSettings.getType() == 2) {
                    keyboxSettings.status = new NinjaLock2Connection(device, keyboxSettings.deviceId, keyboxSettings.settings);
                }
                final String address = device.getAddress();
                keyboxSettings.status.writeBuffer = scanRecordMap.get(address);
                keyboxes.add(keyboxSettings);
            }
        }
        catch (Exception e) {
            Guard.reset();
            return null;
        }
        return keyboxes;
    }

    /**
     * Keyed by BLE name rather than address, so two peripherals sharing a KP name collapse into
     * one entry.
     */
    private synchronized Map<String, BluetoothDevice> findKpDevices() {
        final Map<String, BluetoothDevice> map = new HashMap<>();
        for (BluetoothDevice peripheral : foundPeripherals.values()) {
            final String bleName = peripheral.getName();
            if (bleName != null && bleName.startsWith("KP")) map.put(bleName, peripheral);
        }
        return map;
    }

    public final synchronized int countKpDevices() {
        return findKpDevices().size();
    }

    /**
     * Makes the same strongest-RSSI choice as pickNearestLock, over KP devices with a positive
     * firmware version; the winner's manufacturer data becomes sessionKey. Returns null when there
     * is no candidate or anything throws.
     */
    public final synchronized NinjaLockDevice pickKpDevice() {
        try {
            final Map<String, BluetoothDevice> candidates = new HashMap<>();
            for (Map.Entry<String, BluetoothDevice> e : findKpDevices().entrySet()) {
                final BluetoothDevice device = e.getValue();
                final String bleName = device.getName();
                if (bleName == null) continue;

                if (!(NinjaLockApi.getFirmwareVersion(bleName) > 0)) continue;

                // Re-keyed by address because rssiMap and scanRecordMap use addresses.
                final String macAddress = device.getAddress();
                candidates.put(macAddress, device);
            }
            if (candidates.size() == 0) return null;

            Integer maxRssi = -999;
            String maxRssiKey = "";
            for (Map.Entry<String, BluetoothDevice> e : candidates.entrySet()) {
                final String thisKey = e.getKey();
                final Integer thisRssi = rssiMap.get(thisKey);
                if (maxRssi.intValue() < thisRssi.intValue()) {
                    maxRssi = thisRssi;
                    maxRssiKey = thisKey;
                }
            }

            final BluetoothDevice theDevice = candidates.get(maxRssiKey);
            final NinjaLockDevice theKeypad = new NinjaLockDevice();
            theKeypad.device = theDevice;
            theKeypad.bleName = theDevice.getName();
            theKeypad.sessionKey = scanRecordMap.get(maxRssiKey);
            return theKeypad;
        }
        catch (Exception e) {
            Guard.reset();
        }
        return null;
    }

    /**
     * Attaches each keypad to the found KP peripheral with the same name and refreshes its
     * sessionKey from that address's latest manufacturer data. Returns true only when the match
     * count equals keypads.size(): two keypads with one advertising gives 1 of 2 and false, and an
     * empty list gives true.
     */
    public final boolean bindDevices(List<NinjaLockDevice> keypads) {
        int extractCount = 0;
        for (Map.Entry<String, BluetoothDevice> e : findKpDevices().entrySet()) {
            for (NinjaLockDevice lock : keypads) {
                final String bleName = e.getKey();
                if (lock.bleName.equals(bleName)) {
                    final BluetoothDevice keyboxDevice = e.getValue();
                    // Replaces the device only when it differs, so an equal object already held is
                    // kept.
                    if (lock.device == null || !lock.device.equals(keyboxDevice)) lock.device = keyboxDevice;
                    final String address = lock.device.getAddress();
                    lock.sessionKey = scanRecordMap.get(address);
                    ++extractCount;
                }
            }
        }
        return (extractCount == keypads.size());
    }
    //endregion

    //region - private methods

    private synchronized void initMaps() {
        // Creates only the maps that are still null, so data already collected survives a restart
        // of scanning.
        if (foundPeripherals == null) foundPeripherals = new HashMap<String, BluetoothDevice>();
        if (rssiMap == null) rssiMap = new HashMap<String, Integer>();
        if (lastSeenMap == null) lastSeenMap = new HashMap<String, Date>();
        if (scanRecordMap == null) scanRecordMap = new HashMap<String, byte[]>();
    }

    /**
     * Runs on the scan thread once a second. The first call after a start only starts the scan;
     * later calls expire addresses and restart the scan when it is due.
     */
    private synchronized void expireStaleDevices() {
        if (lastScanTime == null) {
            startLeScan();
            return;
        }

        final Date nowDate = new Date();
        final long expiration = 15 * 1000;
        final List<String> expiredAddresses = new ArrayList<String>();
        for (Map.Entry<String, Date> e : this.lastSeenMap.entrySet()) {
            // An address last seen at t expires once now passes t + 15000 ms, e.g. a device seen
            // at 10 s is dropped on the first tick after 25 s.
            if (nowDate.getTime() > e.getValue().getTime() + expiration) {
                expiredAddresses.add(e.getKey());
            }
        }

        final List<Device> lostNinjaLocks = new ArrayList<Device>();
        for (String address : expiredAddresses) {
            // For each expired address, the first nearby lock with the same name is marked lost,
            // unless its GATT link is still up; in that case the next lock is checked. A type-2
            // lock whose first keypad has that name instead loses that keypad's device and
            // listener.
            final BluetoothDevice peripheral = foundPeripherals.get(address);
            // pick up only lost locks under management
            for (final Device settings : nearbyLocks) {
                // check its connection state
                final int connectionState = bluetoothManager.getConnectionState(peripheral, BluetoothGatt.GATT);
                if (settings.bleName.equals(peripheral.getName())) {
                    if (connectionState != BluetoothGatt.STATE_DISCONNECTED) {
                        continue;
                    }
                    // The connection is detached and dropped, so onDeviceFound builds a fresh one
                    // when the lock advertises again.
                    if (settings.status != null) {
                        settings.status.setConnectionListener(null);
                        settings.status = null;
                    }

                    lostNinjaLocks.add(settings);
                    break;
                }

                if (settings.getType() != 2 || settings.keypads.size() <= 0) continue;

                final NinjaLockDevice ninjaKeypad = settings.keypads.get(0);
                if (ninjaKeypad.bleName.equals(peripheral.getName())) {
                    if (connectionState != BluetoothGatt.STATE_DISCONNECTED) {
                        continue;
                    }
                    // unbind it from disconnected peripheral
                    ninjaKeypad.device = null;
                    ninjaKeypad.setListener(null);
                    break;
                }
            }

            // remove expired peripheral information
            foundPeripherals.remove(address);
            this.lastSeenMap.remove(address);
            rssiMap.remove(address);
        }

        // Reports all lost locks in one call, with found null.
        if (lostNinjaLocks.size() > 0 && listener != null) {
            listener.onLocksChanged(null, lostNinjaLocks);
        }

        // Restarts the LE scan once 30 s have passed since it last started; startLeScan resets
        // that timer.
        if (nowDate.getTime() > lastScanTime.getTime() + 30 * 1000) {
            stopLeScan();
            startLeScan();
        }
    }

    /**
     * Does nothing while paused and leaves lastScanTime unchanged. Otherwise it sets lastScanTime
     * even when Bluetooth is off or the start throws, so the 30-second restart still comes round.
     */
    private void startLeScan() {
        if (paused) return;

        try {
            if (AppUtils.isBluetoothEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // The older API takes no filters, so every advertisement reaches leCallback
                    // and is parsed there.
                    bluetoothAdapter.stopLeScan(leCallback);
                    bluetoothAdapter.startLeScan(leCallback);
                }
                else {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    final List<ScanFilter> filters = new ArrayList<>();
                    for (UUID uuid : BleLockScanner.serviceUuids) {
                        final ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                        filters.add(filter);
                    }
                    // Low-latency mode scans continuously at the highest duty cycle.
                    final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    ((BluetoothLeScanner) leScanner).startScan(filters, settings, getScanCallback());
                }
            }
        }
        catch (Exception e) {
            Guard.reset();
        }
        lastScanTime = new Date();
    }

    /**
     * Does nothing when Bluetooth is reported off; on Lollipop and later it is also a no-op until
     * a scan has set leScanner.
     */
    private void stopLeScan() {
        try {
            if (!AppUtils.isBluetoothEnabled()) return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leCallback);
            }
            else if (leScanner != null) {
               ((BluetoothLeScanner) leScanner).stopScan(getScanCallback());
            }
        }
        catch (Exception e) {
            Guard.reset();
        }
    }

    /**
     * Takes only the first manufacturer-data entry, whatever its company ID; an advertisement
     * without one yields null data.
     */
    @TargetApi(21)
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final SparseArray kpInfo = result.getScanRecord().getManufacturerSpecificData();
                    byte[] scanResponse = null;
                    if (kpInfo.size() > 0) {
                        final int companyId = kpInfo.keyAt(0);
                        scanResponse = (byte[]) kpInfo.get(companyId);
                    }
                    onDeviceFound(result.getDevice(), result.getRssi(), scanResponse);
                }

                // Scan errors go no further than the base class; the 30-second restart in
                // expireStaleDevices starts a new scan regardless.
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        return (ScanCallback) scanCallback;
    }

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice peripheral, int rssi, byte[] scanRecord) {
            // extract the manufacturer specific field of the advertisement
            byte[] scanResponse = null;
            // Walks the AD structures. Each starts with a length byte that counts the type and
            // data, so the next structure begins adLength + 1 bytes after the current one, e.g.
            // length 3 at index 0 puts the next at index 4. The loop stops when fewer than five
            // bytes remain, or at the first type 0xFF field, which reads as the signed byte -1.
            for (int scanIndex = 0; scanIndex + 4 < scanRecord.length; ) {
                // Masked so that lengths above 127 are not read as negative.
                int adLength = scanRecord[scanIndex] & 0xFF;
                ++scanIndex;
                byte fieldType = scanRecord[scanIndex];
                ++scanIndex;
                if (fieldType == -1) {
                    if (adLength >= 5 && scanIndex + adLength - 1 <= scanRecord.length) {
                        // Copies from two bytes after the type to the end of the field, e.g.
                        // adLength 10 at type index 5 copies indices 8 to 14.
                        scanResponse = Arrays.copyOfRange(scanRecord, scanIndex + 2, scanIndex + adLength - 1);
                    }
                    break;
                }
                scanIndex += adLength - 1;
            }
            onDeviceFound(peripheral, rssi, scanResponse);
        }
    };

    /**
     * Ignores any advertisement that lacks a name or an address.
     */
    private synchronized void onDeviceFound(BluetoothDevice peripheral, int rssi, byte[] scanResponse) {
        final String address = peripheral.getAddress();
        final String bleName = peripheral.getName();
        if (address == null || bleName == null) return;

        this.lastSeenMap.put(address, new Date());
        rssiMap.put(address, rssi);
        scanRecordMap.put(address, scanResponse);
        // Checked before the put, so onLocksChanged fires only the first time an address appears
        // after it last expired.
        boolean isNewItem = !foundPeripherals.containsKey(address);
        foundPeripherals.put(address, peripheral);

        // searching managed lock
        for (final Device settings : nearbyLocks) {
            if (!settings.bleName.equals(bleName)) continue;

            // A new connection takes the current manufacturer data; an existing one is moved to
            // this peripheral object and refreshed with it, unless it is awaiting a latch.
            if (settings.status == null) {
                if (settings.getType() == 1) {
                    settings.status = new NinjaLockV1Adapter(peripheral, settings.deviceId, settings.settings);
                }
                else if (settings.getType() == 2) {
                    settings.status = new NinjaLock2Connection(peripheral, settings.deviceId, settings.settings);
                }
                settings.status.writeBuffer = scanRecordMap.get(address);
            }
            else if (settings.status.device != peripheral) {
                //違いがある場合のみ、Lockのデバイスを差し替え
                if (settings.status.isAwaitingLatch()) {
                    // Connectingなので、新しいperipheralに差し替えをしない！
                }
                else {
                    settings.status.device = peripheral;
                    settings.status.writeBuffer = scanRecordMap.get(address);
                }
            }

            if (isNewItem && listener != null) {
                List<Device> newNinjaLocks = new ArrayList<Device>();
                newNinjaLocks.add(settings);
                listener.onLocksChanged(newNinjaLocks, null);
            }
            break;
        }

        // searching target into the list of matching name
        if (targetNames != null) {
            // Matching ignores case and fires for every advertisement from a matching device.
            for (String targetName : targetNames) {
                if (targetName.equalsIgnoreCase(bleName)) {
                    if (deviceFoundListener != null) {
                        deviceFoundListener.onFound(peripheral);
                    }
                    return;
                }
            }
        }
    }
    //endregion
}
