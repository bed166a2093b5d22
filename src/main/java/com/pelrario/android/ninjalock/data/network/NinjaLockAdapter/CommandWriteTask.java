/*
 * Runs on the scanner's write handler for the command at the head of a device's queue. It turns
 * the command's payload into the bytes to send, writes them in chunks to the 4C490002
 * characteristic, and then tells the device's listener that the write finished. The reply arrives
 * later through the GATT callback, which checks it against sentBytes, so sentBytes must be set
 * here before any response can be matched. SUBSCRIBE never touches the radio and is answered at
 * once.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import static com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice.log;

import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;

final class CommandWriteTask implements Runnable {
    final NinjaLockDevice device;
    final NinjaLockCommand command;

    CommandWriteTask(final NinjaLockDevice device, final NinjaLockCommand command) {
        this.device = device;
        this.command = command;
    }

    @Override
    public final void run() {
        device.queue.markHeadSent();

        switch (command.commandType) {
            // SUBSCRIBE sends nothing. handleResponse is called straight away, which starts the
            // read chain on 4C490005 and dequeues the command, so neither the write below nor
            // onCommandComplete runs for it.
            case SUBSCRIBE: {
                device.handleResponse(command);
                return;
            }
            // Keypad key commands are encrypted with the lock id and BLE name. SAVE_KEY passes 2
            // and INIT_KEY passes 1, the same values the GATT callback passes when decrypting
            // their replies.
            case SAVE_KEY: {
                command.sentBytes = NinjaLockApi.encryptKeypadCommand(
                        device.groupId, device.bleName, command.payload, 2,
                        device.lockId, device.seed, device.sessionToken);
                break;
            }
            case INIT_KEY: {
                command.sentBytes = NinjaLockApi.encryptKeypadCommand(
                        device.groupId, device.bleName, command.payload, 1,
                        device.lockId, device.seed, device.sessionToken);
                break;
            }
            // SEND_KEYS, BOND_KEYS and BT_SEED write their payload unchanged.
            case SEND_KEYS:
                command.sentBytes = command.payload;
                break;

            case BOND_KEYS:
                command.sentBytes = command.payload;
                break;

            case READ_NFC: {
                ArrayList<byte[]> temp = NinjaLockApi.encryptCommandList(
                        device.groupId, device.deviceId, Arrays.asList(command.payload),
                        device.seed, device.sessionToken);
                // Only the first encrypted block is sent. If encryption returns null or an empty
                // list, sentBytes is left as it was, and the write below is skipped when it is
                // null.
                if (temp != null && temp.size() > 0) {
                    command.sentBytes = temp.get(0);
                }
                break;
            }
            case BT_SEED:
                command.sentBytes = command.payload;
                break;

            default: {
                // A factory reset is first reported as a hidden log. If that upload fails, the
                // switch is left before encrypting, so no new bytes are prepared for this command.
                if (command.commandType == NinjaLockCommand.CommandType.FACTORY_RESET) {
                    OperationLog log = OperationLog.ofInfo(device.bleName + "にファクトリーリセットコマンドを送信");
                    log.hardwareType = OperationLog.HardwareType.KEYPAD;
                    log.operationType = OperationLog.OperationType.FACTORY_RESET;
                    final boolean uploaded = NinjaLockApi.uploadHiddenLog(device.groupId, log);
                    if (!uploaded) {
                        break;
                    }
                }

                ArrayList<byte[]> temp = NinjaLockApi.encryptCommandList(
                        device.groupId, device.deviceId, Arrays.asList(command.payload),
                        device.seed, device.sessionToken);
                if (temp != null && temp.size() > 0) {
                    command.sentBytes = temp.get(0);
                }
                // Unlike READ_NFC, the other commands fall back to the plain payload when
                // encryption yields nothing.
                if (command.sentBytes == null) {
                    command.sentBytes = command.payload;
                }
                break;
            }
        }
        // Raw mode overrides every branch that reaches here, including the fallback, and sends the
        // payload unencrypted. The response id check in the GATT callback reads the same flag.
        if (AppFlags.rawMode) {
            command.sentBytes = command.payload;
        }
        log("\n  Command " + command.commandType.name()
                + "\n  writing raw " + AppUtils.bytesToHex(command.payload)
                + "\n  writing encrypted " + AppUtils.bytesToHex(command.sentBytes));

        // Writing needs a GATT, a connected state and bytes to send. Without them nothing is
        // written, but onCommandComplete below still runs.
        if (device.gatt != null
                && device.connectionState == BluetoothGatt.STATE_CONNECTED
                && command.sentBytes != null) {
            final BluetoothGattCharacteristic txChar = device
                    .getCharacteristic("4C490002" + device.uuidSuffix);
            if (txChar != null) {
                final byte[] value = command.sentBytes;
                int charProperty = txChar.getProperties();

                int start = 0;
                int remain;
                while (start != value.length) {
                    // closeGatt or disconnect nulls device.gatt, which stops the chunk loop part
                    // way.
                    if (device.gatt == null) {
                        break;
                    }

                    // Chunks are at most 500 bytes: a 1200-byte value goes out as 500, 500 and 200
                    // bytes.
                    remain = Math.min(500, value.length - start);

                    byte[] sendBytes = Arrays.copyOfRange(value, start, start + remain);
                    txChar.setValue(sendBytes);

                    boolean success = false;
                    int count = 0;
                    // Each chunk is tried up to 10 times, with 10 ms pauses, while the GATT stays
                    // open. After the tenth failed attempt, start still advances to the next
                    // chunk.
                    while (!success && device.gatt != null && count < 10) {
                        success = device.gatt.writeCharacteristic(txChar);
                        log("write data = " + AppUtils.bytesToHex(sendBytes) + " result = " + success);
                        if (!success) {
                            ++count;
                            AppUtils.sleepQuietly(10);
                        }
                    }
                    start += sendBytes.length;
                }
            }
        }

        if (device.callback != null) {
            device.callback.onCommandComplete(command);
        }
    }
}
