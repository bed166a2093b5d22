/*
 * Second half of registerToServer. When INIT_KEY succeeds, it queues SAVE_KEY with the same bytes,
 * and only that command's reply writes the final status and releases device.semaphore. Any
 * INIT_KEY failure sets a StatusCode in the holder and releases at once, so the caller blocked on
 * the semaphore wakes once per registration.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;

public final class InitKeyCallback implements NinjaLockCommand.CommandCallback {
    final NinjaLockDevice device;
    final byte[] bytes;
    final Holder holder;
    final StringBuffer buffer;

    public InitKeyCallback(
            final NinjaLockDevice device,
            final byte[] bytes,
            final Holder holder,
            final StringBuffer buffer) {
        this.device = device;
        this.bytes = bytes;
        this.holder = holder;
        this.buffer = buffer;
    }

    @Override
    public void onResponse(NinjaLockCommand ninjaLockCommand, int code) {
        if (code == 0) {

            NinjaLockCommand saveKey = NinjaLockCommand.saveKey(bytes, new NinjaLockCommand.CommandCallback() {
                @Override
                public void onResponse(NinjaLockCommand c, int code) {
                    boolean satisfy = (code == 0);
                    if (satisfy) {
                        holder.value = StatusCode.SUCCESS.code;
                    } else {
                        // A null ackBytes and a reply that was stored but failed map to different
                        // status codes. The same split is applied to INIT_KEY failures below.
                        if (c.ackBytes == null) {
                            holder.value = StatusCode.INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT.code;
                        } else {
                            holder.value = StatusCode.INITIALIZE_ERROR_SAVE_KEY_FAILED.code;
                        }
                    }

                    // The lock id is appended whether SAVE_KEY succeeded or not, and before the
                    // release, so the caller sees it when it wakes.
                    buffer.append(device.lockId);
                    device.semaphore.release();
                }
            });

            device.queue.enqueue(saveKey);

        } else {
            if (ninjaLockCommand.ackBytes == null) {
                holder.value = StatusCode.INITIALIZE_ERROR_INIT_KEY_FAILED_DECRYPT.code;
            } else {
                holder.value = StatusCode.INITIALIZE_ERROR_INIT_KEY_FAILED.code;
            }
            device.semaphore.release();
        }
    }

}
