// Stands in for a type-1 NinjaLock (BLE name NL_…, Nordic UART service, or service FFE0 on the Wi-Fi model), the peer of NinjaLockV1Adapter.
package device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A type-1 lock: text commands "NAME:argument". READ_PWD_SEED makes a seed
 * ("PWD_SEED:&lt;hex&gt;"); every other command must start with the first 8 bytes of HMAC-SHA256(password,
 * seed), the password being the one held when that seed was made, else "PassWord Error". A status is two
 * notifications: "locked+power=&lt;mV&gt;" (or "unlocked…") and "mac=" with the 6 address bytes. Settings
 * commands get no reply. Writes the app splits (20 bytes on the UART) are joined until 30 ms pass quietly.
 */
public final class Lock1 extends Peripheral {
    public boolean locked, left, wifi;
    public int battery = 80, degree = 90, autoLockSeconds;
    /** Current password (hex), at first the factory key; SET_BT_PWD changes it for the next seed. */
    public String password, ssid, wifiKey;
    private byte[] prefix;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ScheduledFuture<?> flush;

    public Lock1(String serverUrl, boolean wifiModel) {
        super(serverUrl, "NL", wifiModel ? 1.0 : 1.1, wifiModel ? "0000FFE0-0000-1000-8000-00805F9B34FB" : "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                wifiModel ? "0000FFE1-0000-1000-8000-00805F9B34FB" : "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                wifiModel ? "0000FFE1-0000-1000-8000-00805F9B34FB" : "6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        password = factoryKey;
    }

    @Override
    protected void received(byte[] value) {
        buffer.writeBytes(value);
        if (flush != null) flush.cancel(false);
        flush = radio.schedule(this::command, 30, TimeUnit.MILLISECONDS);
    }

    private void command() {
        byte[] v = buffer.toByteArray();
        buffer.reset();
        String s = new String(v, StandardCharsets.ISO_8859_1);
        int at = s.startsWith("READ_PWD_SEED:") ? 0 : 8, colon = s.indexOf(':', at);
        if (colon < 0) return;
        String name = s.substring(at, colon), arg = s.substring(colon + 1);
        if (!name.equals("READ_PWD_SEED") && !Arrays.equals(prefix, Arrays.copyOf(v, 8))) {
            notify("PassWord Error".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        switch (name) {
            case "READ_PWD_SEED":
                byte[] seed = random(8);
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(HEX.parseHex(password), "HmacSHA256"));
                    prefix = Arrays.copyOf(mac.doFinal(seed), 8);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                notify(("PWD_SEED:" + HEX.formatHex(seed)).getBytes(StandardCharsets.US_ASCII));
                break;
            case "LOCK":
            case "UNLOCK":
                locked = name.equals("LOCK");
                // falls through
            case "READ_STATUS":
                notify(((locked ? "locked" : "unlocked") + "+power=" + (4000 + 16 * battery)).getBytes(StandardCharsets.US_ASCII));
                notify(concat("mac=".getBytes(StandardCharsets.US_ASCII), HEX.parseHex(device.getAddress().replace(":", ""))));
                break;
            case "SET_BT_PWD":
                byte[] next = Arrays.copyOfRange(v, colon + 1, v.length);
                password = HEX.formatHex(next);
                notify(concat("bt pwd=".getBytes(StandardCharsets.US_ASCII), next));
                break;
            case "AUTOLOCK":
                autoLockSeconds = Integer.parseInt(arg);
                break;
            case "LEFT_LOCK_MODE":
            case "RIGHT_LOCK_MODE":
                left = name.startsWith("LEFT");
                break;
            case "LOCKDEGREE":
                degree = Integer.parseInt(arg);
                break;
            case "OPEN_WIFI":
            case "CLOSE_WIFI":
                wifi = name.startsWith("OPEN");
                break;
            case "SSID":
                ssid = arg;
                break;
            case "KEY":
                wifiKey = arg;
                break;
            case "SET_BT_NAME":
                org.robolectric.Shadows.shadowOf(device).setName(arg);
                break;
            default:  // IP, PORT: fixed in this firmware
                break;
        }
    }
}
