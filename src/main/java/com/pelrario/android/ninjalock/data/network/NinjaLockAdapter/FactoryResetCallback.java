/*
 * Receives the result code of a FACTORY_RESET command, reports it through a shared Flag, and then
 * releases the semaphore so a thread waiting for the reset can go on. Codes 0 and 8 both set the
 * flag; code 8 also uploads a hidden log marked as successful.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.concurrent.Semaphore;

public final class FactoryResetCallback implements NinjaLockCommand.CommandCallback {
    final NinjaLockDevice device;
    final Flag flag;
    final Semaphore semaphore;

    public FactoryResetCallback(
            final NinjaLockDevice device,
            final Flag flag,
            final Semaphore semaphore) {
        this.device = device;
        this.flag = flag;
        this.semaphore = semaphore;
    }


    @Override
    public void onResponse(NinjaLockCommand ninjaLockCommand, int code) {
        if (code == 0) {
            flag.enabled = true;

        } else if (code == 8) {

            {
                OperationLog log = OperationLog.ofInfo("Keypad "
                        + device.bleName + " FACTORY_RESET result=" + Integer.toHexString(code));
                log.hardwareType = OperationLog.HardwareType.KEYPAD;
                log.success = true;
                log.operationType = OperationLog.OperationType.FACTORY_RESET;
                NinjaLockApi.uploadHiddenLog(this.device.groupId, log);
            }

            flag.enabled = true;

        } else {
            flag.enabled = false;
        }
        // The release happens for every code, including the 0xff sent on a timeout or a reply
        // shorter than three bytes, so each response frees one waiter.
        semaphore.release();
    }
}
