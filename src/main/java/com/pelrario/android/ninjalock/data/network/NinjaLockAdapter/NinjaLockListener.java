/*
 * Callbacks for raw incoming bytes and for a command that completes or fails with a message.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

public interface NinjaLockListener {
    void onData(final byte[] data);
    void onCommandComplete(final NinjaLockCommand command);
    void onCommandError(final NinjaLockCommand command, final String message);
}
