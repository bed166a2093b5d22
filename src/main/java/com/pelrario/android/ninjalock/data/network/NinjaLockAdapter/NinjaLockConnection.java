/*
 * Base for one lock's Bluetooth LE link, holding the device, its GATT handle, the latest status
 * and the listeners that subclasses notify. Here lock, unlock, resetLock and the other capability
 * methods just return true for subclasses to override. connect starts a brief scan through
 * BleLockScanner and does not open GATT itself, while disconnect tears down the GATT handle and
 * releases any thread waiting on the latch. recordLockEvent turns a lock or unlock outcome into an
 * operation log and uploads it.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public abstract class  NinjaLockConnection {

    public interface ConnectionListener {
        void onStatusChanged(NinjaLockConnection conn, LockStatus status);
        void onConnectFailed(NinjaLockConnection conn);
        void onConnectSucceeded(NinjaLockConnection conn);
        void onAuthFailed(NinjaLockConnection conn);
        void onLinkLost(NinjaLockConnection conn, boolean enabled);
        void onMtuChanged(NinjaLockConnection conn, int mtu);
    }

    /**
     * VALUES holds only INITIAL_INDEX, which is 1; getValues returns a clone so callers cannot
     * change the shared array.
     */
    public static final class ConnectionStateMap {
        public static final int INITIAL_INDEX;
        private static final int[] VALUES;
        protected ConnectionStateMap() {
        }
        public static final int[] getValues() {
            return VALUES.clone();
        }
        static {
            INITIAL_INDEX = 1;
            VALUES = new int[]{INITIAL_INDEX};
        }
    }

    public interface ValueCallback {
        void onValueReceived(int value);
    }

    public BluetoothDevice device;
    public int deviceId;
    public BluetoothGatt gatt;
    public LockStatus statusData; // container for status data
    public byte[] writeBuffer;
    /**
     * disconnect counts this down to release a thread waiting for the link; isAwaitingLatch only
     * checks that it is non-null.
     */
    CountDownLatch latch;
    Date lastActivity;
    protected boolean servicesReady;
    /**
     * Integer arithmetic: min(20, 15) is 15, and halving it with truncation gives 7. connect
     * passes this value to scanBriefly.
     */
    protected static final int mtuPayloadSize = Math.min(20, 15) / 2;

    protected LockSettings lockInfo;
    /**
     * Holds the listener last set through bindListener, so isListenerBound can tell whether
     * setConnectionListener has since swapped it.
     */
    protected ConnectionListener boundListener;
    protected ConnectionListener connectionListener;
    protected ValueCallback intCallback;
    protected int connectionState;  // android.bluetooth.BluetoothGatt STATE_DISCONNECTED / STATE_CONNECTING / STATE_CONNECTED
    boolean busy;

    /**
     * Logs one lock or unlock result. when replaces the current time if given. If containsState
     * accepts this connection, the log goes out as a KEYBOX upload by device name; otherwise it is
     * uploaded by device index.
     */
    protected final void recordLockEvent(boolean isLock, boolean success, Date when) {
        OperationLog log = null;
        // The two branches differ only in operation type and text; a failed unlock, for example,
        // gives "UNLOCK FAILED". The date starts as the current time.
        if (isLock) {
            log =   new OperationLog();
            log.operationDate = new Date();
            log.trigger = OperationLog.Trigger.APP;
            log.registrantType = OperationLog.RegistrantType.APP_FOREGROUND;
            log.beforeArgs = "";
            log.afterArgs = "";
            log.success = success;
            log.operationType = OperationLog.OperationType.LOCK;
            log.operationInfo = "LOCK " + ((success) ? "SUCCESS" : "FAILED");
        } else {
            log =   new OperationLog();
            log.operationDate = new Date();
            log.trigger = OperationLog.Trigger.APP;
            log.registrantType = OperationLog.RegistrantType.APP_FOREGROUND;
            log.beforeArgs = "";
            log.afterArgs = "";
            log.success = success;
            log.operationType = OperationLog.OperationType.UNLOCK;
            log.operationInfo = "UNLOCK " + ((success) ? "SUCCESS" : "FAILED");
        }
        if (when != null) {
            log.operationDate = when;
        }

        // Here the APP trigger set above becomes KEYBOX, and the upload uses device.getName(), so
        // device must be non-null on this path.
        if (KeyboxManager.getInstance().containsState(this)) {
            log.trigger = OperationLog.Trigger.KEYBOX;
            NinjaLockApi.uploadKeyboxLogs(device.getName(), KeyboxManager.getInstance().keyboxId, new ArrayList<OperationLog>(Arrays.asList(log)));
        } else {
            NinjaLockApi.uploadOperationLogs(this.deviceId, new ArrayList<OperationLog>(Arrays.asList(log)));

            // This local device shadows the BluetoothDevice field. isDisabled is called only when
            // the lock is found, its settings are enabled and the operation succeeded.
            Device device = BleLockScanner.getInstance().findLockById(this.deviceId);
            if (device != null && device.settings.enabled && log.success) {
                NinjaLockApi.isDisabled();
            }
        }
    }

    public NinjaLockConnection(BluetoothDevice device, int deviceId, LockSettings lockInfo) {
        this.device = device;
        this.deviceId = deviceId;
        this.lockInfo = lockInfo;
        this.statusData = new LockStatus();
    }

    public final void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public final void bindListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        this.boundListener = connectionListener;
    }

    /**
     * False when no listener is set, or after setConnectionListener replaced the bound one;
     * bindListener(A) followed by setConnectionListener(B) gives false.
     */
    public final boolean isListenerBound() {
        return connectionListener != null && connectionListener == boundListener;
    }

    public final void setIntCallback(ValueCallback callback) {
        this.intCallback = callback;
    }

    /**
     * Fails only when there is no device. Otherwise it rebinds the current listener, starts a
     * brief scan and returns true before any link exists.
     */
    public boolean connect() {
        if(this.device == null) {
            return false;
        }
        bindListener(this.connectionListener);
        BleLockScanner.getInstance().scanBriefly(NinjaLockConnection.mtuPayloadSize);
        return true;
    }

    /**
     * Clears the field before disconnecting and closing the local copy, so isConnected reports
     * false at once. The latch is counted down but left set, so isAwaitingLatch stays true. Always
     * returns true.
     */
    public boolean disconnect() {
        BluetoothGatt gatt = this.gatt;
        this.gatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        CountDownLatch l = this.latch;
        if (l != null) {
            l.countDown();
        }
        return true;
    }

    /**
     * Needs both a GATT handle and a connectionState of STATE_CONNECTED; a cleared handle gives
     * false even while the state still says connected.
     */
    public boolean isConnected() {
        if (this.gatt == null) {
            return false;
        }
        return this.connectionState == BluetoothGatt.STATE_CONNECTED;
    }

    public final boolean isAwaitingLatch() {
        return this.latch != null;
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Called every 10 s while a screen wants the link kept open; a link that polls its status by
     * itself, as the type-1 one does, needs nothing more.
     */
    public void keepAlive() {
    }

    public boolean setBleName(String name) {
        return true;
    }

    public boolean lock() {
        return true;
    }

    public boolean unlock() {
        return true;
    }

    public boolean requiresBonding() {
        return true;
    }

    public boolean resetLock() {
        return true;
    }

    public boolean supportsRead() {
        return true;
    }

    // LockSettings has changed
    public boolean updateLockInfo(LockSettings newInfo) {
        // Stores the new settings and reports false; subclasses override this to act on the
        // change.
        this.lockInfo = newInfo;
        return false;
    }

    public boolean updateLockInfoWithPrevious(LockSettings newInfo, LockSettings previousInfo) {
        this.lockInfo = newInfo;
        return false;
    }

}
