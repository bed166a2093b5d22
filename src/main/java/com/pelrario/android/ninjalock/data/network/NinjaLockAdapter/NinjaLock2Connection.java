/*
 * Drives one type-2 lock over a Bluetooth LE GATT link. Calls become frames on a CommandQueue, and
 * each notification is matched to the queue head. connect() opens the link and blocks on a latch
 * while the callbacks discover services, enable notifications and queue a BT_SEED frame; that
 * frame's reply gives the session token and releases the latch. onCommandReady encrypts and writes
 * the head. onCharacteristicChanged checks the reply id, decrypts it and hands it to
 * handleResponse, which updates status, runs the callback and only then dequeues. awaitResult()
 * polls until the queue drains, so frames queued from a callback extend the wait.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Type-2 lock over BLE GATT (service 4C490001-…2032, write 4C490002, notify 4C490003). Like
 * NinjaLockDevice, all traffic goes through the command queue; each reply answers the queue head.
 */
public final class NinjaLock2Connection extends NinjaLockConnection implements CommandQueue.QueueListener {
    /**
     * Shared tail of the service and characteristic UUIDs; getCharacteristic puts an eight-digit
     * prefix such as 4C490002 in front of it.
     */
    private static final String UUID_SUFFIX = "-4E69-6E6A-6120-4C6F636B2032";

    /**
     * Starts as the device id; keyId() uses it as the frame key once the lock is neither new nor
     * re-initializing, and sendKeys and loadHistory pass it to NinjaLockApi.
     */
    public int lockId;
    /**
     * Fresh per session from NinjaLockApi.getSvSeed(); it is sent in the BT_SEED frame and used
     * with sessionToken to encrypt and decrypt every later frame.
     */
    public byte[] seed;
    /**
     * Last four bytes of the BT_SEED reply, null until the handshake ends; disconnect() resets it,
     * so isConnected() and every loop checking it stop at once.
     */
    public byte[] sessionToken;
    // While either is set, frames use the lock's factory key (see keyId).
    public boolean reinitializing;
    /**
     * Keeps keyId() at 0 for a new lock; closeSession() clears it before the next handshake.
     */
    public boolean newRegistration;
    // A drop outside connect() is reported as onLinkLost(this, !intentionalDisconnect).
    public boolean intentionalDisconnect;
    public boolean writeDone;
    /**
     * Set by handleResponse when a command without its own callback gets a nonzero result;
     * awaitResult() reads and clears it, so a failure is reported to one waiter only.
     */
    private boolean failed;

    /**
     * Holds pending frames in order; as its listener this object gets onCommandReady to write a
     * frame and onCommandTimeout when the queue reports a timeout.
     */
    public final CommandQueue queue = CommandQueue.create(this);

    public NinjaLock2Connection(BluetoothDevice device, int deviceId, LockSettings settings) {
        super(device, deviceId, settings);
        this.lockId = deviceId;
    }

    // region Connection

    /**
     * Needs the GATT link and a session token from the BT_SEED handshake.
     */
    @Override
    public final boolean isConnected() {
        return super.isConnected() && sessionToken != null;
    }

    /**
     * Connects and waits up to 15 seconds for the seed handshake; then reads the lock status.
     */
    @Override
    public final boolean connect() {
        // Returns false when the base class refuses or while isAwaitingLatch() holds, and returns
        // true at once when a session is already up.
        if (!super.connect()) return false;
        if (isAwaitingLatch()) return false;
        if (isConnected()) return true;

        // Drops any half-open link and session first, so the new GATT object is the only one whose
        // callbacks are acted on.
        disconnect();
        latch = new CountDownLatch(1);
        // autoConnect false asks for a direct connection; the callback chain runs from here to the
        // BT_SEED reply, which counts the latch down.
        gatt = device.connectGatt(NinjaLockApp.getInstance().getApplicationContext(), false, gattCallback);
        try {
            // lastActivity marks the start of the wait; onConnectionStateChange reconnects after a
            // drop while it is under 14 s old, so retries end before the 15 s await times out.
            lastActivity = new Date();
            latch.await(15, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
        // Clearing both ends the retry window, so later drops report onLinkLost instead of
        // reconnecting.
        lastActivity = null;
        latch = null;

        // Checks the token rather than the await result, so a timeout and a failed handshake both
        // end in the failure branch.
        if (isConnected()) {
            // Queues GET_STATUS so statusData is filled right after connecting; connect() does not
            // wait for it.
            refreshState();
            if (isListenerBound()) connectionListener.onConnectSucceeded(this);
            return true;
        }
        disconnect();
        if (isListenerBound()) connectionListener.onConnectFailed(this);
        return false;
    }

    @Override
    public final boolean disconnect() {
        // Clearing the token first makes isConnected() false and ends awaitResult() loops;
        // clearing the queue drops frames meant for the closed session.
        sessionToken = null;
        queue.clear();
        return super.disconnect();
    }

    /**
     * Ends the current session: a new BT_SEED handshake runs on the open link, now keyed by lockId.
     */
    public final void closeSession() {
        newRegistration = false;
        startSession();
    }

    /**
     * Each handshake gets a fresh seed; the BT_SEED frame goes out unencrypted, and its reply sets
     * sessionToken.
     */
    private void startSession() {
        seed = NinjaLockApi.getSvSeed();
        queue.enqueue(NinjaLockCommand.withSeedByte(seed, (byte) 0));
    }

    /**
     * Key the frames are encrypted with: 0 (the lock's factory key) for a new or re-initializing
     * lock, otherwise the lock's server id.
     */
    private int keyId() {
        // Example: during registration a lock with lockId 1234 gets key 0; after closeSession()
        // clears newRegistration it gets 1234.
        return (newRegistration || reinitializing) ? 0 : lockId;
    }

    // endregion

    // region Commands

    /**
     * Blocks, polling every 50 ms until the queue drains; false if the link dropped or a command
     * without its own callback got a nonzero result.
     */
    public final boolean awaitResult() {
        // A callback that queues another frame does so before handleResponse dequeues its own, so
        // size stays above 0 and chained steps are waited for too.
        while (isConnected() && queue.size() > 0) {
            AppUtils.sleepQuietly(50);
        }
        // A dropped link counts as failure even if every reply was good; failed is reset so the
        // next call starts clean.
        boolean result = isConnected() && !failed;
        failed = false;
        return result;
    }

    /**
     * The type's default payload gets args appended, e.g. TURN plus one direction byte.
     */
    private void send(NinjaLockCommand.CommandType type, byte... args) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(type);
        command.payload = AppUtils.concatBytes(command.payload, args);
        queue.enqueue(command);
    }

    @Override
    public final boolean lock() {
        // True means the frame was queued, not that the lock has turned; the result arrives
        // through handleResponse.
        if (!isConnected()) return false;
        queue.enqueue(NinjaLockCommand.lock());
        return true;
    }

    @Override
    public final boolean unlock() {
        if (!isConnected()) return false;
        queue.enqueue(NinjaLockCommand.unlock());
        return true;
    }

    @Override
    public final boolean supportsRead() {  // <- poll status
        // Only queues GET_STATUS; the new state reaches the listener through onStatusChanged.
        refreshState();
        return true;
    }

    @Override
    public final boolean resetLock() {  // <- reset the lock before it is unregistered
        // No callback is given, so a nonzero reply sets failed and awaitResult() returns false.
        queue.enqueue(NinjaLockCommand.factoryReset(null));
        return awaitResult();
    }

    public final void refreshState() {
        send(NinjaLockCommand.CommandType.GET_STATUS);
    }

    /**
     * Turns the thumbturn to the open side in the given direction.
     */
    public final void setTurnMode(LockSettings.TurnMode turnMode) {
        send(NinjaLockCommand.CommandType.TURN, (byte) (turnMode == LockSettings.TurnMode.LEFT ? 1 : 0));
    }

    public final void setDegree(int degree) {
        // The flag is true only for a positive degree; 0 or a negative value sends false.
        queue.enqueue(NinjaLockCommand.setAdditionalDegree(degree > 0, degree));
    }

    public final void setAutoLockTime(boolean enabled, int seconds) {
        // Seconds go out as two little-endian bytes: 300 (0x012C) becomes 0x2C, 0x01, and bits
        // above 16 are dropped.
        send(NinjaLockCommand.CommandType.SET_AUTOLOCK, (byte) (enabled ? 1 : 0), (byte) seconds, (byte) (seconds >> 8));
    }

    public final void setRegistered(boolean registered) {
        queue.enqueue(NinjaLockCommand.setConnectMode(registered));
    }

    /**
     * Install flags: 0xFF right after registration, 0 once the install check is reached.
     */
    public final void setFlags(int flags) {
        send(NinjaLockCommand.CommandType.F_INIT, (byte) flags);
    }

    /**
     * Queues the lock-held settings of lockInfo; without settings (a new lock) the defaults.
     */
    public final void applySettings() {
        LockSettings settings = lockInfo;
        if (settings == null) {
            settings = new LockSettings();
            settings.reset();
        }
        setAutoLockTime(settings.autoLock, settings.autoLockTime);
        // Settings that are not a TimerConfig use 90 degrees; the angle is sent in 5-degree steps,
        // so 90 and 92 both go out as 18.
        int turnAngle = (settings instanceof TimerConfig) ? ((TimerConfig) settings).turnAngle : 90;
        send(NinjaLockCommand.CommandType.SET_LOCK_DEGREE, (byte) (settings.turnMode == LockSettings.TurnMode.LEFT ? 1 : 0), (byte) (turnAngle / 5));
        // Keypad frames are queued only for a TimerConfig whose optionDevice is set; otherwise
        // none are sent.
        GroupOptions options = (settings instanceof TimerConfig) ? ((TimerConfig) settings).optionDevice : null;
        if (options != null) {
            queue.enqueue(NinjaLockCommand.setPassword(options.pinNoLimitEnabled));
            queue.enqueue(NinjaLockCommand.setTimedPassword(options.pinPeriodEnabled));
            queue.enqueue(NinjaLockCommand.setNfcUnlock(options.nfcEnabled, settings.firmwareVersion));
            queue.enqueue(NinjaLockCommand.setCycledPassword(options.pinCycleEnabled, options.pinCycleIntervalType,
                    options.pinCycleOffset, options.pinCycleTolerance, options.pinCycleLimitDateFrom,
                    options.pinCycleLimitDateTo, options.pinCycleNumberOfDigits));
        }
    }

    @Override
    public final boolean updateLockInfoWithPrevious(LockSettings newInfo, LockSettings previousInfo) {
        if (!isConnected()) return false;
        // lockInfo is replaced before applySettings() reads it; any frame queued there that gets a
        // nonzero code sets failed, which makes the result false.
        lockInfo = newInfo;
        applySettings();
        return awaitResult();
    }

    /**
     * Has the lock make a new cipher key (INIT_KEY) and store it (SAVE_KEY); the key goes into the
     * buffer as hex. force skips the check that the lock is not registered yet.
     *
     * @return 0 or an INITIALIZE_ERROR status code
     */
    public final int requestCipherKey(final StringBuffer buffer, boolean force) {
        if (!isConnected()) return StatusCode.INITIALIZE_ERROR_CONNECTION_NOT_ESTABLISHED.code;
        // A non-null writeBuffer means the lock already advertises registration data; force skips
        // this refusal.
        if (!force && writeBuffer != null) return StatusCode.INITIALIZE_ERROR_ADVERTISE_MANUFACTURER_DATA_EXISTS.code;

        // Starts at the not-established code, which is returned if the link drops before any reply
        // reaches the callbacks.
        final Holder holder = new Holder(StatusCode.INITIALIZE_ERROR_CONNECTION_NOT_ESTABLISHED.code);
        queue.enqueue(NinjaLockCommand.initKey(new byte[]{(byte) (force ? 1 : 0)}, new NinjaLockCommand.CommandCallback() {
            @Override
            public void onResponse(NinjaLockCommand command, int code) {
                // A null ackBytes means the reply could not be decrypted and gets the _DECRYPT
                // variant of the code.
                if (code != 0) {
                    holder.value = (command.ackBytes == null) ? StatusCode.INITIALIZE_ERROR_INIT_KEY_FAILED_DECRYPT.code : StatusCode.INITIALIZE_ERROR_INIT_KEY_FAILED.code;
                    return;
                }
                // The key is the reply after its [id, seq, result] header, e.g. a 19-byte reply
                // gives a 16-byte key.
                byte[] key = Arrays.copyOfRange(command.ackBytes, 3, command.ackBytes.length);
                // SAVE_KEY is queued inside the INIT_KEY callback, before INIT_KEY is dequeued, so
                // awaitResult() keeps waiting for it.
                queue.enqueue(NinjaLockCommand.saveKey(key, new NinjaLockCommand.CommandCallback() {
                    @Override
                    public void onResponse(NinjaLockCommand command, int code) {
                        if (code == 0) {
                            holder.value = StatusCode.SUCCESS.code;
                        } else {
                            holder.value = (command.ackBytes == null) ? StatusCode.INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT.code : StatusCode.INITIALIZE_ERROR_SAVE_KEY_FAILED.code;
                        }
                    }
                }));
                // Appended as soon as INIT_KEY succeeds, before SAVE_KEY answers, so the buffer
                // can hold a key even when the returned code is a SAVE_KEY error.
                buffer.append(AppUtils.bytesToHex(key));
            }
        }));
        awaitResult();
        return holder.value;
    }

    /**
     * Queues the SEND_KEYS frames that pair (or unpair) a keypad; only the last frame gets the
     * callback.
     */
    public final boolean sendKeys(int keypadId, boolean paired, NinjaLockCommand.CommandCallback callback) {
        byte[] sendCmdId = new byte[1];
        new Random().nextBytes(sendCmdId);

        List<byte[]> commands = NinjaLockApi.getSendKeysForNinjaLock(lockId, keypadId, seed, sessionToken, sendCmdId, paired);
        // When NinjaLockApi gives no frames, nothing is queued.
        if (commands == null) return false;
        for (byte[] data : commands) {
            NinjaLockCommand c = NinjaLockCommand.parse(data);
            // The reference comparison picks the list's final element; earlier frames have no
            // callback, so a nonzero result on them sets failed.
            if (data == commands.get(commands.size() - 1)) {
                c.responseCallback = callback;
            }
            queue.enqueue(c);
        }
        return true;
    }

    /**
     * Reads the lock's latest history records and uploads them as operation logs.
     */
    public final void loadHistory() {
        final ArrayList<OperationLog> logs = new ArrayList<>();
        // The callback fills logs: a 15-byte reply gives records at offsets 3 and 9, a tail
        // shorter than 6 bytes is skipped, and a nonzero code reads none.
        queue.enqueue(NinjaLockCommand.readHistory(new NinjaLockCommand.CommandCallback() {
            @Override
            public void onResponse(NinjaLockCommand command, int code) {
                // Records of 6 bytes after [id, seq, result]: operation type (2) and epoch
                // seconds (4), little endian.
                for (int i = 3; code == 0 && i + 6 <= command.ackBytes.length; i += 6) {
                    OperationLog log = OperationLog.ofInfo("");
                    log.operationType = OperationLog.OperationType.fromCode(AppUtils.bytesToInt(Arrays.copyOfRange(command.ackBytes, i, i + 2), ByteOrder.LITTLE_ENDIAN));
                    // Seconds are widened to a long before scaling, e.g. 1,700,000,000 s becomes
                    // 1,700,000,000,000 ms.
                    log.operationDate = new Date(1000L * AppUtils.bytesToInt(Arrays.copyOfRange(command.ackBytes, i + 2, i + 6), ByteOrder.LITTLE_ENDIAN));
                    log.success = true;
                    logs.add(log);
                }
            }
        }));
        // Uploads only when the link stayed up and at least one record was read.
        if (awaitResult() && logs.size() > 0) {
            NinjaLockApi.uploadOperationLogs(lockId, logs);
        }
    }

    // endregion

    // region Queue

    @Override
    public final void onCommandReady(final NinjaLockCommand command) {
        // Runs on the scanner's write handler rather than the caller's thread; the head is marked
        // sent before its bytes are built.
        BleLockScanner.getInstance().writeHandler.post(new Runnable() {
            @Override
            public void run() {
                queue.markHeadSent();
                switch (command.commandType) {
                    // These go out as given: BT_SEED comes before any session, and NinjaLockApi
                    // builds SEND_KEYS frames from the seed and token.
                    case BT_SEED:
                    case SEND_KEYS:
                    case BOND_KEYS:
                        command.sentBytes = command.payload;
                        break;
                    default:
                        command.sentBytes = NinjaLockApi.encryptNinjaLockCommand(device.getName(), keyId(), command.payload, seed, sessionToken);
                        break;
                }
                // Raw mode, or an encryption that yields null, sends the plain payload.
                if (AppFlags.rawMode || command.sentBytes == null) {
                    command.sentBytes = command.payload;
                }
                // Reads the gatt field once; if it or the write characteristic is missing, nothing
                // is written.
                final BluetoothGatt gatt = NinjaLock2Connection.this.gatt;
                final BluetoothGattCharacteristic txChar = getCharacteristic("4C490002");
                if (gatt != null && txChar != null) {
                    txChar.setValue(command.sentBytes);
                    gatt.writeCharacteristic(txChar);
                }
            }
        });
    }

    @Override
    public final void onCommandTimeout(final NinjaLockCommand command) {
        // The callback gets 0xff, the code handleResponse uses when a reply has no result byte.
        if (command.responseCallback != null) {
            command.responseCallback.onResponse(command, 0xff);
        }
        // disconnect() also clears the queue and the token.
        disconnect();
        if (isListenerBound()) connectionListener.onLinkLost(this, !intentionalDisconnect);
    }

    /**
     * Result code = ack[2] (0xff without one). LOCK, UNLOCK, TURN and GET_STATUS replies carry the
     * lock state in ack[3] (nonzero = locked) and the battery percentage in ack[4].
     */
    private void handleResponse(final NinjaLockCommand command) {
        final byte[] ack = command.ackBytes;
        // ack[2] is a signed byte, so only 0 counts as success; a reply shorter than three bytes
        // gives 0xff.
        final int code = (ack != null && ack.length > 2) ? ack[2] : 0xff;
        switch (command.commandType) {
            case BT_SEED:
                // The token is the reply's last four bytes. The latch is released even when the
                // reply is too short to give one, and connect() then fails on the missing token.
                if (ack.length >= 4) {
                    sessionToken = Arrays.copyOfRange(ack, ack.length - 4, ack.length);
                }
                if (latch != null) latch.countDown();
                break;

            case LOCK:
            case UNLOCK:
                // Records the attempt with its outcome and the time the frame was sent, then falls
                // through to read the reported state.
                recordLockEvent(command.commandType == NinjaLockCommand.CommandType.LOCK, code == 0, command.sentAt);
                // falls through: the reply carries the new status
            case TURN:
            case GET_STATUS:
                // Needs at least five bytes; e.g. [id, seq, 0, 1, 80] gives locked at 80 percent.
                if (code == 0 && ack.length > 4) {
                    statusData.locked = (ack[3] != 0);
                    statusData.batteryPercent = ack[4];
                    if (isListenerBound()) connectionListener.onStatusChanged(this, statusData);
                }
                // falls through
            default:
                // A callback gets every result and judges it itself; without one, only a nonzero
                // code is kept, as failed.
                if (command.responseCallback != null) {
                    command.responseCallback.onResponse(command, code);
                } else if (code != 0) {
                    failed = true;
                }
                break;
        }
        // Dequeuing after the callbacks keeps the queue non-empty while they add follow-up frames,
        // so awaitResult() cannot return between them.
        queue.dequeue();
    }

    private BluetoothGattCharacteristic getCharacteristic(String prefix) {
        try {
            // Any exception, such as no GATT object or a missing service, yields null.
            return gatt.getService(UUID.fromString("4C490001" + UUID_SUFFIX)).getCharacteristic(UUID.fromString(prefix + UUID_SUFFIX));
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a GATT object that has been replaced are ignored.
            if (NinjaLock2Connection.this.gatt != gatt) return;
            connectionState = newState;

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // While connect() waits, drops are retried until 14 s after its start.
                if (lastActivity != null && new Date().getTime() < lastActivity.getTime() + 14000) {
                    // The old GATT object is closed and the queue emptied before reconnecting with
                    // this same callback; once the gatt field is replaced, the old object's late
                    // events are ignored.
                    gatt.close();
                    queue.clear();
                    AppUtils.sleepQuietly(200);
                    NinjaLock2Connection.this.gatt = device.connectGatt(NinjaLockApp.getInstance().getApplicationContext(), false, this);
                } else if (latch == null) {
                    disconnect();
                    if (isListenerBound()) connectionListener.onLinkLost(NinjaLock2Connection.this, !intentionalDisconnect);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (NinjaLock2Connection.this.gatt != gatt) return;
            try {
                // Replies arrive as notifications on 4C490003; writing the standard 00002902
                // configuration descriptor turns them on. If any step throws, no session starts
                // and connect() times out.
                BluetoothGattCharacteristic rxChar = getCharacteristic("4C490003");
                gatt.setCharacteristicNotification(rxChar, true);
                BluetoothGattDescriptor descriptor = rxChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } catch (Exception e) {
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (NinjaLock2Connection.this.gatt != gatt) return;
            // The seed handshake starts only after notifications are on, so the BT_SEED reply can
            // arrive.
            startSession();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeDone = true;
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (intCallback != null) intCallback.onValueReceived(rssi);
        }

        /**
         * A reply's first byte must be the sent frame's first byte with the top bit set (the same
         * byte in raw mode); otherwise the link is closed.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the queue head can be answered; a notification with no sent head, or one from a
            // stale GATT object, is dropped.
            final NinjaLockCommand command = queue.peekCommand();
            if (NinjaLock2Connection.this.gatt != gatt || command == null || command.sentBytes == null) return;
            final byte[] value = characteristic.getValue();
            command.responseBytes = value;
            // E.g. a frame starting 0x12 expects a reply starting 0x92; the cast keeps both sides
            // signed bytes.
            byte expectedId = AppFlags.rawMode ? command.sentBytes[0] : (byte) (command.sentBytes[0] | 0x80);
            if (value[0] != expectedId) {
                disconnect();
                return;
            }
            // A BT_SEED reply is plain like its request. Other replies are decrypted with the same
            // inputs as onCommandReady, and a null result leaves ackBytes null.
            command.ackBytes = (AppFlags.rawMode || command.commandType == NinjaLockCommand.CommandType.BT_SEED) ? value
                    : NinjaLockApi.decryptNinjaLockCommand(device.getName(), keyId(), value, seed, sessionToken);
            handleResponse(command);
        }
    };
}
