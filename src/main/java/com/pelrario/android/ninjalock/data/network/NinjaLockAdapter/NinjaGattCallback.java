/*
 * Handles the Android GATT events for one keypad and drives connection setup. The steps are:
 * connect, discover services, enable notifications on 4C490003 and then on 4C49000A, fetch a seed,
 * and then either authenticate through the command queue or release the waiting connect call.
 * Notifications on 4C490003 are replies to the head command of the queue; they are checked against
 * the sent id, decrypted by command type and passed to device.handleResponse. Reads of 4C490005,
 * 4C490006 and 4C490008 form a chain that ends with the firmware version and marks the keypad
 * ready. Apart from connection changes, events from a BluetoothGatt other than device.gatt are
 * ignored.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import static com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice.log;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class NinjaGattCallback extends BluetoothGattCallback {

    final NinjaLockDevice device;

    NinjaGattCallback(final NinjaLockDevice device) {
        super();
        this.device = device;
    }

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        log("status=" + status + ", newState=" + newState);

        // The state is stored for any gatt, before the checks below. It is the value that
        // isKeypadReady and CommandWriteTask test.
        device.connectionState = newState;

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // A null device.gatt means closeGatt or disconnect already ran, so a connection that
            // completes afterwards is ignored.
            if (device.gatt == null) {
                return;

            } else if (device.gatt != gatt) {
                device.gatt = gatt;
            }

            // If the listener was replaced since connect began, the link is dropped instead of
            // continuing setup.
            if (!device.isListenerActive()) {
                device.closeGatt();

            } else {
                gatt.discoverServices();
            }

        } else if (newState == BluetoothGatt.STATE_DISCONNECTING ||
                newState == BluetoothGatt.STATE_DISCONNECTED) {

            // A pending connectLatch means connect() is still waiting. Each drop is retried after
            // 200 ms while less than 14 seconds have passed since the start, inside connect's
            // 15-second wait. For example, a drop at 13.9 s reconnects and a drop at 14.1 s closes
            // the link, which counts the latch down.
            if (device.connectLatch != null) {
                if (!device.isListenerActive()) {
                    device.closeGatt();

                } else if (device.connectStartTime != null) {
                    long timeout = device.connectStartTime.getTime() + 14 * 1000L;
                    if ((new Date()).getTime() < timeout) {
                        AppUtils.sleepQuietly(200L);
                        device.connectGatt();

                    } else {
                        device.closeGatt();
                    }
                }

            } else {
                // disconnect keeps intentionalDisconnect true and closeGatt sets it false, so the
                // check below sees the same value that chose the call here.
                if (device.intentionalDisconnect) {
                    device.disconnect();
                } else {
                    device.closeGatt();
                }

                if (device.isListenerActive()) {
                    // An intentional disconnect is reported as a lost connection; any other drop
                    // reaches the listener as CONNECT_TIMEOUT.
                    if (device.intentionalDisconnect) {
                        device.listener.onConnectionLost(device);
                    } else {
                        device.listener.onError(NinjaLockDevice.ConnectionError.CONNECT_TIMEOUT);
                    }
                }
            }
        }
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        super.onServicesDiscovered(gatt, status);

        if (device.gatt != gatt) {
            return;
        }
        // Two service UUIDs are accepted. The suffix of the one found is stored and used to build
        // every characteristic UUID; it stays as connectGatt left it, null, when neither is found.
        BluetoothGattService service = gatt.getService(UUID.fromString("4C490001-4E69-6E6A-6120-4C6F636B2032"));
        if (service != null) {
            device.uuidSuffix = "-4E69-6E6A-6120-4C6F636B2032";
        } else {
            service = gatt.getService(UUID.fromString("4C490001-4E69-6E6A-6120-4C6F636B4B50"));
            if (service != null) {
                device.uuidSuffix = "-4E69-6E6A-6120-4C6F636B4B50";
            }
        }

        if (service == null) {
            // With no known service, nothing further happens here, and a waiting connect is left
            // to its 15-second timeout or to a disconnect.
            log("Unknown Keypad UUIDs = " + gatt.getServices());

        } else {
            final BluetoothGattCharacteristic nextCharacteristic = device
                    .getCharacteristic("4C490003" + device.uuidSuffix);
            enableNotifications(gatt, nextCharacteristic);
        }
    }

    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        if (device.gatt != gatt) {
            return;
        }

        boolean done = false;

        // The next descriptor is written only after the previous write completes, so notifications
        // are enabled in order: 4C490003 first, then 4C49000A from its completion.
        if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("4C490003" + device.uuidSuffix)) {
            final BluetoothGattCharacteristic nextCharacteristic = device
                    .getCharacteristic("4C49000A" + device.uuidSuffix);
            // If enabling 4C49000A cannot even start, done is set so that the seed step runs now
            // instead of waiting for a write callback.
            done = !enableNotifications(gatt, nextCharacteristic);
        }

        if (done || descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("4C49000A" + device.uuidSuffix)) {
            // The seed comes from NinjaLockApi.getSvSeed and is passed to every later encrypt and
            // decrypt call.
            device.seed = NinjaLockApi.getSvSeed();
            log("SvSeed=" + AppUtils.bytesToHex(device.seed));

            // With autoAuthenticate, a BT_SEED command carrying the seed and sequence is queued,
            // and handleResponse continues setup from its reply. Otherwise setup stops here and
            // the waiting connect is released.
            if (device.autoAuthenticate) {
                NinjaLockCommand command = NinjaLockCommand.withSeedByte(
                        device.seed, device.sequence);
                device.queue.enqueue(command);

            } else if (device.connectLatch != null) {
                device.connectLatch.countDown();
            }
        }
    }

    /**
     * Returns false if the notification switch or the descriptor write fails to start, or if
     * anything throws, for example on a null characteristic or a missing 2902 client configuration
     * descriptor.
     */
    private static boolean enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        try {
            boolean result1 = gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean result2 = gatt.writeDescriptor(descriptor);

            return result1 && result2;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (device.gatt != gatt) {
            return;
        }
        device.writeDone = true;
    }

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (device.gatt != gatt) {
            return;
        }

        // A failed read is reissued for the same characteristic with no retry limit; a successful
        // read is handled like a notification.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (gatt != null) {
                gatt.readCharacteristic(characteristic);
            }
        } else {
            handleValue(characteristic);
        }
    }

    @Override
    public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if (device.gatt != gatt) {
            return;
        }
        handleValue(characteristic);
    }

    private void handleValue(final BluetoothGattCharacteristic characteristic) {
        try {
            // Every value, on any characteristic, is passed raw to the listener's onData before it
            // is interpreted.
            byte[] value = characteristic.getValue();
            log("value=" + AppUtils.bytesToHex(value));

            if (device.callback != null) {
                device.callback.onData(value);
            }

            if (characteristic.getUuid().toString().equalsIgnoreCase("4C490003" + device.uuidSuffix)) {
                // A notification on 4C490003 is the reply to the command at the head of the queue;
                // with an empty queue it is dropped.
                if (device.queue.size() > 0) {
                    NinjaLockCommand c = device.queue.peekCommand();
                    c.responseBytes = value;
                    log("\n  Command " + c.commandType.name());
                    log("\n  response encrypted " + AppUtils.bytesToHex(c.responseBytes));

                    // A reply carries the sent command id with the top bit set: sent 0x12 expects
                    // 0x92, and sent 0x92 also expects 0x92. In raw mode the id is expected
                    // unchanged.
                    byte expectedId = (byte) (c.sentBytes[0] | 0x80);
                    if (AppFlags.rawMode) {
                        expectedId = c.sentBytes[0];
                    }
                    Byte actualId = c.responseBytes[0];
                    // On a mismatch, the reply is decrypted only for logging. The link is then
                    // closed, which clears the queue, and handleResponse is not called.
                    if (actualId != expectedId) {
                        log("レスポンスIDが食い違っている! expected "
                                + AppUtils.bytesToHex(new byte[]{expectedId})
                                + " actual "
                                + AppUtils.bytesToHex(new byte[]{actualId}));
                        c.ackBytes = NinjaLockApi.decryptKeypadCommandsFor(
                                device.groupId, device.deviceId,
                                c.responseBytes, device.seed, device.sessionToken);
                        if (c.ackBytes != null) {
                            log("\n  response raw " + AppUtils.bytesToHex(c.ackBytes));
                        }
                        device.closeGatt();
                        return;
                    }

                    // The decryption is chosen by command type. INIT_KEY and SAVE_KEY use the same
                    // 1 and 2 as their encryption, BT_SEED is kept as received, and BOND_KEYS also
                    // takes the command's data.
                    switch (c.commandType) {
                        case BT_SEED:
                            c.ackBytes = c.responseBytes;
                            break;

                        case INIT_KEY:
                            c.ackBytes = NinjaLockApi.decryptKeypadCommand(
                                    device.groupId, device.bleName,
                                    c.responseBytes, 1, device.lockId,
                                    device.seed, device.sessionToken);
                            break;

                        case SAVE_KEY:
                            c.ackBytes = NinjaLockApi.decryptKeypadCommand(
                                    device.groupId, device.bleName,
                                    c.responseBytes, 2, device.lockId,
                                    device.seed, device.sessionToken);
                            break;

                        case BOND_KEYS:
                            c.ackBytes = NinjaLockApi.decryptBondKeysForKeypad(
                                    device.groupId, device.deviceId,
                                    device.seed, device.sessionToken,
                                    c.data, c.responseBytes);
                            break;

                        default:
                            c.ackBytes = NinjaLockApi.decryptKeypadCommandsFor(
                                    device.groupId, device.deviceId,
                                    c.responseBytes, device.seed, device.sessionToken);
                            break;
                    }
                    if (AppFlags.rawMode) {
                        c.ackBytes = c.responseBytes;
                    }
                    // When decryption returns null, the received bytes are kept as ackBytes, so
                    // handleResponse reads its result code from them.
                    if (c.ackBytes == null) {
                        c.ackBytes = c.responseBytes;
                    }
                    log("\n  response raw " + AppUtils.bytesToHex(c.ackBytes));

                    if (device.callback != null) {
                        device.callback.onCommandError(c, null);
                    }
                    // handleResponse reads the result code at ackBytes[2], runs the command's
                    // callback and dequeues it.
                    device.handleResponse(c);
                }

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("4C490005" + device.uuidSuffix)) {
                // Read chain: a value on 4C490005 triggers a read of 4C490006, which triggers a
                // read of 4C490008; only the last read ends setup.
                BluetoothGattCharacteristic gattCharacteristic =
                        device.getCharacteristic("4C490006" + device.uuidSuffix);
                device.gatt.readCharacteristic(gattCharacteristic);

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("4C490006" + device.uuidSuffix)) {
                // The device name is decoded but not used.
                new String(value, Charset.forName("UTF-8"));

                BluetoothGattCharacteristic gattCharacteristic =
                        this.device.getCharacteristic("4C490008" + this.device.uuidSuffix);
                this.device.gatt.readCharacteristic(gattCharacteristic);

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("4C490008" + device.uuidSuffix)) {
                int[] versions = new int[4];
                for (int i = 0; i < value.length; i++) {
                    byte[] b = {value[i]};
                    if (i < versions.length) {
                        versions[i] = AppUtils.bytesToInt(b, ByteOrder.LITTLE_ENDIAN);
                    }
                }

                String version = String.format(Locale.ENGLISH,
                        "%d.%d.%d.%d",
                        versions[3], versions[2], versions[1], versions[0]);

                // receivedVersion takes the keypad's value in every case, while version changes
                // only when updateFirmwareVersion returns true.
                device.info.receivedVersion = version;

                final boolean updated = NinjaLockApi.updateFirmwareVersion(
                        device.groupId, device.deviceId, device.info.receivedVersion);
                if (updated) {
                    device.info.version = version;
                }

                // Setup ends here. A waiting connect is released; otherwise an active listener is
                // told the device is ready; otherwise the link is closed.
                if (device.connectLatch != null) {
                    device.connectLatch.countDown();

                } else if (device.isListenerActive()) {
                    device.listener.onDeviceReady();

                } else {
                    device.closeGatt();
                }

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("4C49000A" + device.uuidSuffix)) {

            } else {
                log(characteristic.getUuid().toString());
            }

        } catch (Exception e) {
            // Any exception while handling a value, such as an empty response array or a null
            // gatt, is caught here, and only Guard.reset runs.
            Guard.reset();
        }
    }
}
