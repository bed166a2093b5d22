/*
 * Holds lazily created singleton state for keybox discovery: the keyboxId being loaded, the
 * loading flag that KeyboxLoader clears and NinjaEntranceService checks, the serials already
 * handled, and the keyboxes found along with the listener told of them.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.data.network.device.Device;

import java.util.ArrayList;
import java.util.List;

public final class KeyboxManager {
    private static KeyboxManager instance;

    public ArrayList<String> usedSerials;

    public boolean loading;

    public String keyboxId;
    public  ArrayList<Device> keyboxes;

    public KeyboxListener listener;
    public interface KeyboxListener {
        void onKeyboxesLoaded(List<Device> keyboxes);
    }

    public static KeyboxManager getInstance()
    {
        if (instance == null)
            instance = new KeyboxManager();
        return instance;
    }

    /**
     * Check-then-add: returns false and records the serial the first time, and returns true for
     * any repeat.
     */
    public boolean markSerialUsed(String serial)
    {
        if (usedSerials.contains(serial))
            return true;

        usedSerials.add(serial);
        return false;
    }

    public void addKeybox(Device keybox)
    {
        keyboxes.add(keybox);
    }

    public boolean containsState(NinjaLockConnection status)
    {
        if (keyboxes == null)
            return false;
        for (Device keybox : keyboxes) {
            // Compares by reference, so only the same status object counts as a match.
            if (keybox.status == status)
                return true;
        }
        return false;
    }
}
