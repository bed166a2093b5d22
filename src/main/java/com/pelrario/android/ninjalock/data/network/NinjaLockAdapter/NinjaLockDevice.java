/*
 * Holds one keypad's identity, settings and BLE session, and runs its command traffic through a
 * CommandQueue that calls back here when the head command is ready or times out. connect blocks on
 * connectLatch while NinjaGattCallback works through service discovery, notification setup, the
 * BT_SEED exchange and the version read. The latch is counted down by whichever of those steps
 * finishes setup, by closeGatt or by disconnect. Ready commands are posted to the scanner's write
 * handler as CommandWriteTask, and replies come back through handleResponse, which applies
 * per-type effects, runs the command's callback and dequeues the command. registerToServer and
 * sendSyncCommand block the calling thread until the keypad answers or the link drops.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.setting.SettingFlags;
import com.pelrario.android.ninjalock.data.network.device.setting.SettingsGroup;
import com.pelrario.android.ninjalock.data.network.device.setting.ValidityPeriod;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class NinjaLockDevice implements CommandQueue.QueueListener {
    /**
     * PRIORITY is 7: min(15, 15) is 15, halved with integer division. It is passed to scanBriefly.
     */
    protected static final int PRIORITY = (Math.min(15, 15) / 2);

    public BluetoothDevice device;
    public String bleName;
    public int deviceId;
    public String lockId;
    public boolean ninjalockPaired;
    public boolean keypadPaired;
    public int groupId;

    // connection info
    public byte[] sessionKey;
    /**
     * sessionToken is the last four bytes of the BT_SEED reply and is passed to every encrypt and
     * decrypt call after that reply.
     */
    public byte[] sessionToken;
    /**
     * Last state reported by onConnectionStateChange, compared with BluetoothGatt.STATE_CONNECTED.
     */
    int connectionState;
    /**
     * Non-null only while connect is waiting. It doubles as the isConnecting flag and switches the
     * GATT callback to its retry path on disconnects.
     */
    CountDownLatch connectLatch;
    /**
     * Start of the current connect wait; reconnect attempts stop 14 seconds after it.
     */
    Date connectStartTime;
    /**
     * Created fresh by registerToServer and released by the key callbacks when registration ends.
     */
    public Semaphore semaphore;
    /**
     * Set by disconnect and cleared by closeGatt and connectGatt. It decides whether a drop is
     * reported as a lost connection or as a timeout.
     */
    boolean intentionalDisconnect;
    public BluetoothGatt gatt;

    /**
     * Service UUID suffix found during discovery. It is null until then, and every characteristic
     * lookup is built from it.
     */
    String uuidSuffix;
    // device data
    public byte[] rawData;
    public byte[] seed;
    public byte sequence = 0;
    public NinjaLockListener callback;
    public boolean autoAuthenticate = true;
    public boolean retryOnFailure = true;
    boolean writeDone;

    // settings
    public SettingsGroup settings = new SettingsGroup();
    public ValidityPeriod info = new ValidityPeriod();

    /**
     * Created once and reused across reconnects, so every link reports to this same device object.
     */
    BluetoothGattCallback gattCallback = null;

    public CommandQueue queue = CommandQueue.create(this);

    public interface DeviceCallback {
        void onDeviceReady();

        void onConnectionLost(final NinjaLockDevice device);

        void onError(final int error);

    }

    public final static class ConnectionError {
        public static final int CONNECT_TIMEOUT = 1;
        public static final int CONNECT_FAILED = 2;
        public static final int DISCONNECTED = 3;
        private static final int[] ALL = new int[]{CONNECT_TIMEOUT, CONNECT_FAILED, DISCONNECTED};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return ALL.clone();
        }

        protected ConnectionError() {
        }
    }

    /**
     * activeListener is the listener captured when connect starts. A listener counts as active
     * only while both fields still hold the same object.
     */
    protected DeviceCallback activeListener;
    protected DeviceCallback listener;

    public NinjaLockDevice() {
        super();
    }

    public NinjaLockDevice(final JSONObject json) {
        this();
        bleName = JsonHelper.readString(json, "bleName");
        deviceId = JsonHelper.readInt(json, "id");

        {
            SettingsGroup group = settings;
            group.name = JsonHelper.readString(json, "displayName");
            group.alias = group.name;
            SettingFlags flags = group.saved;

            // Settings: the JSON keys fill the SettingFlags fields in their declared order
            flags.beepEnable = JsonHelper.readBooleanOrDefault(json, "beepEnable", flags.beepEnable);
            flags.lightingEnable = JsonHelper.readBooleanOrDefault(json, "lightingEnable", flags.lightingEnable);
            flags.lightingBrightness = JsonHelper.readIntOrDefault(json, "lightingBrightness", flags.lightingBrightness);
            flags.nfcEnable = JsonHelper.readBooleanOrDefault(json, "nfcEnable", flags.nfcEnable);
            flags.iBeaconEnable = JsonHelper.readBooleanOrDefault(json, "iBeaconEnable", flags.iBeaconEnable);
            flags.fakePasswordEnable = JsonHelper.readBooleanOrDefault(json, "fakePasswordEnable", flags.fakePasswordEnable);
            flags.passwordEnable = JsonHelper.readBooleanOrDefault(json, "passwordEnable", flags.passwordEnable);
            flags.advertiseOnUnlockLockEnable = JsonHelper.readBooleanOrDefault(json, "advertiseOnUnlockLockEnable",
                    flags.advertiseOnUnlockLockEnable);
            flags.advertiseStatusReportEnable = JsonHelper.readBooleanOrDefault(json, "advertiseStatusReportEnable",
                    flags.advertiseStatusReportEnable);
            flags.sendStatusReportEnable = JsonHelper.readBooleanOrDefault(json, "sendStatusReportEnable",
                    flags.sendStatusReportEnable);
            flags.fakePasswordNumberOfDigits = JsonHelper.readIntOrDefault(json, "fakePasswordNumberOfDigits",
                    flags.fakePasswordNumberOfDigits);
            flags.inputTimeoutSecond = JsonHelper.readIntOrDefault(json, "inputTimeoutSecond", flags.inputTimeoutSecond);
            flags.statusReportIntervalMinute = JsonHelper.readIntOrDefault(json, "statusReportIntervalMinute",
                    flags.statusReportIntervalMinute);
            flags.reKeyIntervalHour = JsonHelper.readIntOrDefault(json, "reKeyIntervalHour", flags.reKeyIntervalHour);
            flags.nfcUnlockNeedsUnlockButtonEnable = JsonHelper.readBooleanOrDefault(json, "nfcUnlockNeedsUnlockButtonEnable",
                    flags.nfcUnlockNeedsUnlockButtonEnable);
            flags.keepWakeUpEnable = JsonHelper.readBooleanOrDefault(json, "keepWakeUpEnable", flags.keepWakeUpEnable);
            flags.keepLedOnEnable = JsonHelper.readBooleanOrDefault(json, "keepLedOnEnable", flags.keepLedOnEnable);
            flags.nfcSwingWakeUpEnable = JsonHelper.readBooleanOrDefault(json, "nfcSwingWakeUpEnable",
                    flags.nfcSwingWakeUpEnable);
            // The synced and working flags start as copies of the saved flags, so all three sets
            // match right after loading.
            group.synced = group.saved.copy();
            group.working = group.saved.copy();
        }

        info.version = JsonHelper.readString(json, "firmwareVersion");

        JSONObject relation = json.optJSONObject("NinjaLockOptionDeviceRelation");
        ninjalockPaired = JsonHelper.readBoolean(relation, "ninjalockPaired");
        keypadPaired = JsonHelper.readBoolean(relation, "keypadPaired");
        groupId = JsonHelper.readInt(relation, "ninjalockGroupID");

    }

    // Debug output is disabled.
    static void log(final String message) {
    }

    // === Utilities ===
    public final NinjaLockDevice copy() {
        // The copy carries identity, pairing flags, group, settings and firmware info only. gatt,
        // seed, session token, listeners and the queue start fresh in the new object.
        NinjaLockDevice device = new NinjaLockDevice();

        try {
            device.bleName = bleName;
            device.deviceId = deviceId;
            device.ninjalockPaired = ninjalockPaired;
            device.keypadPaired = keypadPaired;
            device.groupId = groupId;

            if (settings != null) {
                device.settings = settings.copy();
            }
            if (info != null) {
                device.info = info.copy();
            }

        } catch (Exception e) {
            Guard.reset();
        }

        return device;
    }

    // === Connection ===
    public final void setListener(final DeviceCallback listener) {
        this.listener = listener;
    }

    public final boolean isListenerActive() {
        // Both fields must match: a null listener, or one set after connect began, counts as
        // inactive and makes the GATT callbacks close the link.
        return listener != null && listener == activeListener;
    }

    /**
     * Connects to the keypad and waits up to 15 seconds until it is ready.
     *
     * @return true when the keypad is ready
     */
    public final boolean connect() {
        if (device == null) {
            return false;
        }

        activeListener = listener;
        listener = listener;

        // A short scan and a bind of this device run on every call with a device, even when the
        // call returns early below.
        BleLockScanner.getInstance().scanBriefly(PRIORITY);
        BleLockScanner.getInstance().bindDevices(Arrays.asList(this));

        // A second caller while a connect is waiting gets false at once; a link that is already
        // ready returns true without reconnecting.
        if (this.isConnecting()) {
            return false;
        }
        if (this.isKeypadReady()) {
            return true;
        }

        // The latch is created before connectGatt, so callbacks that arrive during the wait
        // already see a pending connect.
        if (connectLatch == null) {
            connectLatch = new CountDownLatch(1);
        }

        connectGatt();

        boolean timedOut = true;

        try {
            connectStartTime = new Date();
            // await returns false after 15 s; an interrupt is caught and also leaves timedOut
            // true.
            timedOut = !connectLatch.await(15, TimeUnit.SECONDS);

        } catch (Exception e) {
        }
        // Clearing both ends the connecting state, so later drops take the listener path in the
        // GATT callback.
        connectStartTime = null;
        connectLatch = null;

        // Success needs the latch released before the timeout and a usable link. A release caused
        // by closeGatt leaves gatt null, so that case ends in false.
        if (!timedOut && this.isKeypadReady()) {
            if (!isListenerActive()) {
                this.closeGatt();
            }
            return true;
        } else {
            this.closeGatt();
            return false;
        }
    }

    /*package*/
    final void connectGatt() {
        // Clears the queue and closes any previous link, pausing 500 ms after closing it, before
        // opening a new one.
        intentionalDisconnect = false;
        queue.clear();

        BluetoothGatt gatt = this.gatt;
        // gatt is nulled before the old link is closed, so events from the old link fail the
        // device.gatt checks in the callback.
        this.gatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();

            AppUtils.sleepQuietly(500L);
        }
        // uuidSuffix is reset so that the new link's service discovery sets it again.
        uuidSuffix = null;
        if (gattCallback == null) {
            gattCallback = new NinjaGattCallback(this);
        }
        // autoConnect is false, so Android makes a direct connection attempt.
        this.gatt = device.connectGatt(NinjaLockApp.getInstance().getApplicationContext(), false, gattCallback);
        log("mGatt = " + this.gatt);
    }

    public final boolean disconnect() {
        // disconnect marks the drop as intentional, and closeGatt below differs only in marking it
        // as not intentional. Both null gatt first, release a waiting connect and clear the queue.
        intentionalDisconnect = true;

        final BluetoothGatt gatt = this.gatt;
        this.gatt = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
            }
        }

        if (connectLatch != null) {
            connectLatch.countDown();
        }
        queue.clear();
        return true;
    }

    /*package*/
    final boolean closeGatt() {
        intentionalDisconnect = false;

        final BluetoothGatt gatt = this.gatt;
        this.gatt = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();

            } catch (final Exception e) {
            }
        }
        if (connectLatch != null) {
            connectLatch.countDown();
        }
        queue.clear();
        return true;
    }

    public final boolean isKeypadReady() {
        if (gatt == null) {
            return false;
        } else if (connectionState != BluetoothGatt.STATE_CONNECTED) {
            return false;
        }

        // Ready means connected, with the written characteristic 4C490002 and the notifying
        // characteristic 4C490003 both found in the service.
        final BluetoothGattCharacteristic txChar = getCharacteristic("4C490002" + uuidSuffix);
        final BluetoothGattCharacteristic rxChar = getCharacteristic("4C490003" + uuidSuffix);
        return (txChar != null && rxChar != null);
    }

    public final boolean isConnecting() {
        return connectLatch != null;
    }

    // === Data Handling ===

    final public boolean requestSeed() {
        {
            // Nothing is written for SUBSCRIBE. When it reaches the head, CommandWriteTask hands
            // it straight to handleResponse, which starts the read chain on 4C490005.
            NinjaLockCommand command = NinjaLockCommand.subscribe();
            queue.enqueue(command);

            return true;
        }
    }

    final public boolean sendCommands(
            final int command,
            final boolean isContinue,
            final NinjaLockCommand.CommandCallback callback) {

        // A random one-byte command id is drawn on each call and passed to getSendKeysForKeypad.
        byte[] sendCmdId = new byte[1];
        Random random = new Random();
        random.nextBytes(sendCmdId);

        List<byte[]> commands = NinjaLockApi.getSendKeysForKeypad(
                command, deviceId, seed, sessionToken, sendCmdId, isContinue);
        // A null list means nothing was queued, and false is returned.
        if (commands != null) {
            for (byte[] data : commands) {
                NinjaLockCommand c = NinjaLockCommand.parse(data);

                // The callback is set only on commands whose bytes equal the last list entry, so
                // the caller hears back after the final reply. An earlier entry with identical
                // bytes would also get it.
                if (Arrays.equals(commands.get(commands.size() - 1), data)) {
                    c.responseCallback = callback;
                }
                queue.enqueue(c);
            }
            return true;
        }
        return false;
    }

    /**
     * Blocks, polling every 50 ms until the queue drains; the working flags become the
     * synced set only if the link stayed ready throughout.
     */
    final public boolean sendSyncCommand() {
        // The working settings are queued as bytes. The queue may still hold other commands, and
        // the loop below waits for all of them.
        NinjaLockCommand command = NinjaLockCommand.setOptionDevice(
                settings.working.toBytes());
        queue.enqueue(command);

        boolean result = this.isKeypadReady();
        while (result && queue.size() > 0) {
            AppUtils.sleepQuietly(50);
            result = this.isKeypadReady();
        }
        if (result) {
            settings.synced = settings.working.copy();
        }
        return result;

    }

    /**
     * Writes this keypad's key for the lock groupId (INIT_KEY, then SAVE_KEY) and blocks until the
     * keypad answers; code receives the lock id. Returns 0 or the StatusCode of the failed step.
     */
    public final int registerToServer(final int groupId, final StringBuffer code) {
        // lockId is the group id as text, and the key commands encrypt with it.
        this.groupId = groupId;
        lockId = String.valueOf(groupId);
        final Holder holder = new Holder(0);
        // The semaphore starts at zero, so the acquire below waits for one release: from
        // InitKeyCallback, from its SAVE_KEY callback, or after the 0xff response that
        // onCommandTimeout sends.
        semaphore = new Semaphore(0);
        queue.enqueue(NinjaLockCommand.initKey(new byte[0], new InitKeyCallback(this, new byte[0], holder, code)));
        semaphore.acquireUninterruptibly();
        return holder.value;
    }

    /*package*/
    final BluetoothGattCharacteristic getCharacteristic(final String characteristicUUID) {
        // Returns null when there is no link. The catch also turns a missing service, including a
        // UUID built from a null uuidSuffix, into null.
        if (this.gatt == null) {
            return null;
        }

        try {
            BluetoothGattService gattService = this.gatt.getService(
                    UUID.fromString("4C490001" + uuidSuffix));
            return gattService.getCharacteristic(
                    UUID.fromString(characteristicUUID));
        } catch (Exception e) {
            return null;
        }
    }

    /*package*/
    final void handleResponse(final NinjaLockCommand command) {
        int responseValue;
        // The result code is the third byte of ackBytes, sign-extended: 00 gives 0 and 0x88 gives
        // -120. Missing replies, or replies shorter than three bytes, give 0xff, the same code a
        // timeout reports.
        if (command.ackBytes != null && command.ackBytes.length > 2) {
            responseValue = command.ackBytes[2];
        } else {
            responseValue = 0xff;
        }
        if (command.sentBytes != null) {
            log("send data length = " + command.sentBytes.length
                    + " bytes = " + AppUtils.bytesToHex(command.sentBytes));
        }
        if (command.ackBytes != null) {
            log("response data length = " + command.ackBytes.length
                    + " bytes = " + AppUtils.bytesToHex(command.ackBytes));
        }

        switch (command.commandType) {
            case BT_SEED:
                // The session token is the last four bytes: a 12-byte reply gives bytes 8 to 11.
                if (command.ackBytes != null && command.ackBytes.length >= 4) {
                    int loc = command.ackBytes.length;
                    this.sessionToken = Arrays.copyOfRange(
                            command.ackBytes, loc - 4, loc);
                }
                // With a known deviceId and retryOnFailure set, a SUBSCRIBE follows to start the
                // read chain that ends connect. Otherwise the waiting connect is released straight
                // away.
                final boolean hasDeviceId = (this.deviceId != 0);

                if (hasDeviceId && this.retryOnFailure) {
                    this.requestSeed();

                } else {
                    if (connectLatch != null) {
                        connectLatch.countDown();
                    }
                }
                break;

            case SUBSCRIBE:
                // Reading 4C490005 starts the chain in NinjaGattCallback that ends with the
                // firmware version.
                gatt.readCharacteristic(this.getCharacteristic("4C490005" + uuidSuffix));
                break;

            case FW_UPDATE:
                // A firmware update reply empties the whole queue before the dequeue below.
                this.queue.clear();
                break;

            case INIT_KEY:
            case SAVE_KEY:
            case SEND_KEYS:
            case BOND_KEYS:
            case READ_NFC:
                if (command.responseCallback != null) {
                    command.responseCallback.onResponse(command, responseValue);
                }
                break;

            case FACTORY_RESET:
                if (command.responseCallback != null) {
                    command.responseCallback.onResponse(command, responseValue);
                }
                // A successful reset ends the session with an intentional disconnect, after the
                // callback has run.
                if (responseValue == 0) {
                    this.disconnect();
                }
                break;

            default:
                break;
        }

        // Each handled reply ends with a dequeue, after any callback has run.
        this.queue.dequeue();
    }

    @Override
    public final void onCommandReady(final NinjaLockCommand command) {
        log(command.commandType.name() + " didGetReady.");

        // The write is handed to the scanner's write handler instead of running on the thread that
        // made the command ready.
        BleLockScanner.getInstance().writeHandler.post(new CommandWriteTask(this, command));
    }

    @Override
    public final void onCommandTimeout(final NinjaLockCommand command) {
        log(command.commandType.name() + " Timeout! Phase " + command.getStatus().name());

        // Waiters get 0xff before the link is closed. Both key callbacks and the factory reset
        // callback treat 0xff as failure.
        if (command.responseCallback != null) {
            command.responseCallback.onResponse(command, 0xff);
        }

        this.closeGatt();
        if (isListenerActive()) {
            if (intentionalDisconnect) {
                this.listener.onConnectionLost(this);

            } else {
                this.listener.onError(ConnectionError.CONNECT_TIMEOUT);
            }
        }
    }

    public final boolean isSupportedDevice() {
        List<String> unsupported = Arrays.asList(
                "KP_00000011", "KP_00000012",
                "KP_00000014", "KP_00000020", "KP_00000022", "KP_00000023",
                "KP_00000025", "KP_00000026", "KP_00000030", "KP_00000038",
                "KP_00000039", "KP_00000040", "KP_00000048", "KP_00000050",
                "KP_00000053", "KP_00000055", "KP_00000056", "KP_00000059",
                "KP_00000067", "KP_00000070", "KP_00000071", "KP_00000086",
                "KP_00000093", "KP_00000094", "KP_00000097", "KP_00000100",
                "KP_00000102", "KP_00000108", "KP_00000109", "KP_00000110"
        );
        // A null or empty name counts as supported; any other name is supported unless it is in
        // the list.
        return (this.bleName == null || this.bleName.length() <= 0
                || !unsupported.contains(this.bleName));
    }

    @Override
    public final Object clone() {
        // clone returns copy, so no connection state is carried over.
        return copy();
    }
}
