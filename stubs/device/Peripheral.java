// Stands in for what the Bluetooth devices share (Lock1, Lock2, Keypad): their radio, as the phone sees it under Robolectric's Bluetooth shadows.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Bluetooth LE peripheral: it announces itself to the account server stand-in ("hardware", which gives
 * the factory key), advertises its name, service UUID and manufacturer data to the LE scans of the phone's
 * adapter every second, takes one GATT link at a time (the app's writes go to {@link #received}, replies
 * go out with {@link #notify(byte[])}), and, for Lock2 and Keypad, speaks the frames:
 * BT_SEED in clear, then AES-GCM under a key of the seed and token.
 */
public abstract class Peripheral {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static final SecureRandom RANDOM = new SecureRandom();
    private static int count = 200;

    /** A pass that SEND_KEYS gave: type 1 PIN, 2 timed PIN, 3 NFC; from/to in epoch seconds, 0 = none. */
    public record Pass(int type, int index, boolean available, String code, long from, long to) {}

    public final BluetoothDevice device;
    public final String factoryKey;
    /** Out of range (or switched off) while false: no advertising, no new links; see {@link #drop()}. */
    public volatile boolean inRange = true;
    public int rssi = -60;
    /** Cipher key (hex) of a lock or keypad; null = the factory key. */
    public String key;
    public final List<Pass> passes = new ArrayList<>();
    public boolean paired;
    public String bondKey;
    /** Its firmware version: what the last DFU image said (the image is the version's text). */
    public String firmware;
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "device radio");
        thread.setDaemon(true);
        return thread;
    });
    BluetoothGattService service;
    BluetoothGattCharacteristic notifier;
    BluetoothGatt link;
    BluetoothGattCallback app;
    byte[] seed, token;
    String session;
    /** In DFU mode: the object received so far, the type of the one selected (1 init packet, 2 data), the way back to the application. */
    private ByteArrayOutputStream image;
    private int object;
    private Runnable application;

    protected Peripheral(String serverUrl, String prefix, double version, String service, String write, String notify) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("4E:4C:00:00:%02X:%02X", count / 256, count % 256));
        shadowOf(device).setName(String.format("%s_%08d", prefix, count++));
        this.service = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | (write.equals(notify) ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0), 0);
        this.service.addCharacteristic(writer);
        notifier = write.equals(notify) ? writer : new BluetoothGattCharacteristic(UUID.fromString(notify), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        if (notifier != writer) this.service.addCharacteristic(notifier);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(serverUrl + "hardware").openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(new JSONObject().put("bleName", device.getName()).put("version", version).toString().getBytes(StandardCharsets.UTF_8));
            factoryKey = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        radio.scheduleAtFixedRate(this::advertise, 0, 1, TimeUnit.SECONDS);
    }

    /** Switches the device off for good (its radio thread ends). */
    public void close() {
        radio.shutdownNow();
    }

    /** The link drops from the device's side (out of range, battery out). */
    public void drop() {
        radio.execute(() -> {
            if (link != null) shadowOf(link).notifyDisconnection(device.getAddress());
        });
    }

    /** Manufacturer-specific data to advertise (company id 0xFFFF), null for none. */
    protected byte[] manufacturerData() {
        return null;
    }

    /** A new link is up; seed and token are gone. */
    protected void connected() {
    }

    /** What the app wrote (one writeCharacteristic), on the radio thread. */
    protected void received(byte[] value) {
        if (value[0] == 0) {  // BT_SEED [0, seq, seed...] -> [0x80, 0, 0, token]
            seed = Arrays.copyOfRange(value, 2, value.length);
            token = random(4);
            session = key != null ? key : factoryKey;
            notify(concat(new byte[]{(byte) 0x80, 0, 0}, token));
            return;
        }
        for (String k : keys()) {
            byte[] plain = k == null ? null : crypt(Cipher.DECRYPT_MODE, k, value);
            if (plain == null || plain[0] != value[0]) continue;
            byte[] reply = answer(plain);
            if (reply != null) notify(crypt(Cipher.ENCRYPT_MODE, k, reply));
            return;
        }
    }

    /** The keys a frame may come under, tried in order; a lock: the one its session was keyed with. */
    protected List<String> keys() {
        return Collections.singletonList(session);
    }

    /** The plain reply to a plain frame, null for none. */
    protected byte[] answer(byte[] plain) {
        return null;
    }

    /** SEND_KEYS and BOND_KEYS, alike for a lock and a keypad; null for other frames. */
    protected byte[] pairing(byte[] p) {
        if (p[0] == 0x54) {  // [0x54, cmdId, index, count, paired, type, passIndex, available, L, code(L), from u32, to u32]
            if (p[2] == 0) passes.clear();
            paired = p[4] != 0;
            if (p.length > 5) passes.add(new Pass(p[5], p[6], p[7] != 0, new String(p, 9, p[8], StandardCharsets.US_ASCII), u32(p, 9 + p[8]), u32(p, 13 + p[8])));
            return reply(p, 0);
        }
        if (p[0] == 0x55) {  // [0x55, iv, keypadId u32, bond key(16)]
            bondKey = HEX.formatHex(p, 6, 22);
            return reply(p, 0);
        }
        return null;
    }

    /** FW_UPDATE: after the reply the device restarts into its bootloader, Nordic Secure DFU (service 0xFE59), as "<name>_FWUP". */
    protected void bootloader() {
        radio.schedule(() -> {
            String name = device.getName();
            BluetoothGattService app = service;
            BluetoothGattCharacteristic appNotifier = notifier;
            application = () -> restart(name, app, appNotifier);
            BluetoothGattService dfu = new BluetoothGattService(UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            control.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
            dfu.addCharacteristic(control);
            dfu.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
            image = new ByteArrayOutputStream();
            restart(name + "_FWUP", dfu, control);
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The device restarts: the link drops and it comes up under the name with the GATT service (notifying on the characteristic). */
    private void restart(String name, BluetoothGattService service, BluetoothGattCharacteristic notifier) {
        if (link != null) shadowOf(link).notifyDisconnection(device.getAddress());
        link = null;
        shadowOf(device).setName(name);
        this.service = service;
        this.notifier = notifier;
    }

    /**
     * A DFU control-point request, answered [0x60, opcode, 1 (success), data]: 6 SELECT [type] -> max object size, offset 0,
     * CRC 0 (nothing kept from an earlier try); 3 CALCULATE_CHECKSUM -> offset, CRC-32 of the object type's bytes; 4 EXECUTE
     * of the data object: the image (one object) becomes the firmware and the device restarts into it soon after; CREATE, PRN: success.
     */
    private void dfu(byte[] v) {
        CRC32 crc = new CRC32();
        crc.update(image.toByteArray());
        ByteBuffer reply = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{0x60, v[0], 1});
        if (v[0] == 6) {
            object = v[1];
            image.reset();
            reply.putInt(4096).putLong(0);
        } else if (v[0] == 3) {
            reply.putInt(image.size()).putInt((int) crc.getValue());
        }
        notify(Arrays.copyOf(reply.array(), reply.position()));
        if (v[0] == 4 && object == 2) {
            firmware = image.toString(StandardCharsets.US_ASCII);
            image = null;
            radio.schedule(application, 500, TimeUnit.MILLISECONDS);
        }
    }

    /** [opcode | 0x80, seq, result, data...] */
    protected static byte[] reply(byte[] plain, int result, byte... data) {
        return concat(new byte[]{(byte) (plain[0] | 0x80), plain.length > 1 ? plain[1] : 0, (byte) result}, data);
    }

    /** Notifies the linked app, if any, on the notify characteristic. */
    protected void notify(byte[] value) {
        BluetoothGatt gatt = link;
        if (gatt == null || !shadowOf(gatt).isConnected()) return;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(notifier.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Sets the value of a readable characteristic. */
    protected void value(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            service.addCharacteristic(characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, 0));
        }
        characteristic.setValue(value);
    }

    /** Session frame crypto: key = first 16 bytes of SHA-256(K | seed | token); frame = opcode, nonce(12), AES-GCM of the plain frame. */
    byte[] crypt(int mode, String k, byte[] frame) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(HEX.parseHex(k));
            digest.update(seed);
            SecretKeySpec secret = new SecretKeySpec(digest.digest(token), 0, 16, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(mode, secret, new GCMParameterSpec(128, frame, 1, 12));
                return cipher.doFinal(frame, 13, frame.length - 13);
            }
            byte[] nonce = random(12);
            cipher.init(mode, secret, new GCMParameterSpec(128, nonce));
            return concat(new byte[]{frame[0]}, nonce, cipher.doFinal(frame));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static long u32(byte[] bytes, int at) {
        return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    /** A connectGatt of the app: the device serves its GATT table on it and sees its writes. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { callback.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { callback.onServicesDiscovered(g, status); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { callback.onCharacteristicRead(g, c, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { radio.execute(() -> callback.onDescriptorWrite(g, d, status)); }  // later, as a radio answers
            @Override public void onReadRemoteRssi(BluetoothGatt g, int any, int status) { callback.onReadRemoteRssi(g, rssi, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { callback.onMtuChanged(g, mtu, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                radio.schedule(() -> {  // (before the app's callback, which may write the next packet at once)
                    if (g != link) return;
                    if (image == null) received(value);
                    else if (c.getUuid().equals(notifier.getUuid())) dfu(value);
                    else image.writeBytes(value);
                }, 20, TimeUnit.MILLISECONDS);
                callback.onCharacteristicWrite(g, c, status);
            }
        });
        // the app keeps the handle connectGatt returns, so the link comes up a moment later
        if (inRange) radio.schedule(() -> {
            link = gatt;
            app = callback;
            seed = token = null;
            if (image == null) connected();
            shadow.notifyConnection(device.getAddress());
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void advertise() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!inRange || !adapter.isEnabled()) return;
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
            byte[] name = device.getName().getBytes(StandardCharsets.UTF_8), data = manufacturerData();
            byte[] record = concat(new byte[]{2, 1, 6, 17, 7}, uuid.array(), new byte[]{(byte) (name.length + 1), 9}, name,
                    data == null ? new byte[0] : concat(new byte[]{(byte) (data.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, data));
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    scan.scanCallback().onScanResult(1, result);
                }
            }
        } catch (RuntimeException e) {
            // the phone has no scanner now; the next second tries again
        }
    }
}
