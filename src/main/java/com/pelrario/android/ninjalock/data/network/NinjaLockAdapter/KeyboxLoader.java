/*
 * Fills the shared KeyboxManager from a BleLockScanner scan for its keyboxId, adding only devices
 * whose bleName markSerialUsed has not seen, then reports the list, or null if empty, to the
 * listener.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.data.network.device.Device;

import java.util.List;

public final class KeyboxLoader implements Runnable {
    final KeyboxManager manager;
    public KeyboxLoader(KeyboxManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        String keyboxId = manager.keyboxId;
        List<Device> devices = BleLockScanner.getInstance().listLocks(keyboxId);

        for (Device device : devices) {
            if (manager.markSerialUsed(device.bleName))
                continue;

            manager.addKeybox(device);
        }

        if (manager.listener != null) {
            if (manager.keyboxes.size() > 0)
                manager.listener.onKeyboxesLoaded(manager.keyboxes);
            else
                manager.listener.onKeyboxesLoaded(null);
        }

        // Cleared only after the listener returns, so during that callback loading still reads
        // true.
        manager.loading = false;
    }
}
