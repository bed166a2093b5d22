package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;

import device.Keypad;
import device.Lock1;
import device.Lock2;
import device.Peripheral;

/** The Bluetooth device stand-ins found by the app's scanner and worked through its own connection classes. */
public class DeviceStandInTest extends AppTest {
    private Peripheral peer;

    @Before
    public void scan() {
        signUp("bt@example.com", "Passw0rd");
        BleLockScanner.getInstance().startScanning();
    }

    @After
    public void off() {
        peer.close();
    }

    @Test
    public void typeOneLockOpensAndCloses() throws Exception {
        Lock1 lock = new Lock1(server.url(), false);
        peer = lock;
        NinjaLockApi.createNinjaLock("Door", lock.device.getName(), "4E4C", 1.1f, "Asia/Tokyo", new Holder(0));
        assertTrue(BleLockScanner.getInstance().refreshLockList());
        Device door = BleLockScanner.getInstance().nearbyLocks.get(0);
        await(() -> door.status != null);
        door.status.setConnectionListener(quiet(NinjaLockConnection.ConnectionListener.class));
        assertTrue(door.status.connect());
        await(() -> door.status.statusData.label != null);
        assertEquals(80, door.status.statusData.mode);
        door.status.canSendCommands();
        await(() -> door.status.statusData.enabled);
        assertTrue(lock.locked);
        door.status.shouldRetry();
        await(() -> !door.status.statusData.enabled);
        assertFalse(lock.locked);
        await(() -> NinjaLockApi.getOperationLogs(door.deviceId, 1).size() == 2);  // the app logs both seconds later: not into the next test
    }

    @Test
    public void typeTwoLockIsRegisteredAndOpensAndCloses() throws Exception {
        Lock2 lock = new Lock2(server.url());
        peer = lock;
        await(() -> BleLockScanner.getInstance().countNearbyLocks() > 0);
        NinjaLock2Connection link = (NinjaLock2Connection) BleLockScanner.getInstance().pickNearestLock();
        link.newRegistration = true;
        assertTrue(link.connect());
        StringBuffer key = new StringBuffer();
        assertEquals(0, link.requestCipherKey(key, false));
        int lockId = NinjaLockApi.registerKey(link.device.getName(), key.toString(), "Door").deviceId;
        link.setRegistered(true);
        assertTrue(link.awaitResult());
        link.lockId = lockId;
        link.closeSession();
        assertTrue(link.awaitResult() && lock.registered && key.toString().equals(lock.key));
        link.canSendCommands();
        assertTrue(link.awaitResult() && link.statusData.enabled && lock.locked);
        link.shouldRetry();
        assertTrue(link.awaitResult() && !link.statusData.enabled && !lock.locked);
        assertEquals(80, link.statusData.mode);
    }

    @Test
    public void keypadIsRegisteredAndItsStatusRead() throws Exception {
        Keypad keypad = new Keypad(server.url());
        peer = keypad;
        int lockId = NinjaLockApi.createNinjaLock("Door", "NL_door", "4E4C", 2f, "Asia/Tokyo", new Holder(0)).deviceId;
        await(() -> BleLockScanner.getInstance().countKpDevices() > 0);
        NinjaLockDevice kp = BleLockScanner.getInstance().pickKpDevice();
        kp.setListener(quiet(NinjaLockDevice.DeviceCallback.class));
        assertTrue(kp.connect());
        StringBuffer code = new StringBuffer();
        assertEquals(0, kp.registerToServer(lockId, code));
        kp.deviceId = NinjaLockApi.updateKeypadKey(kp.bleName, code.toString(), "Keypad", lockId);
        kp.disconnect();
        assertTrue(kp.connect());
        assertEquals(keypad.firmware, kp.info.receivedVersion);
        kp.settings.tertiaryFlags.beep = !kp.settings.tertiaryFlags.beep;
        assertTrue(kp.sendSyncCommand());
        assertArrayEquals(kp.settings.tertiaryFlags.toBytes(), keypad.settings);
    }

    /** A listener that does nothing. */
    static <T> T quiet(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }
}
