// Stands in for a NinjaLock keypad (BLE name KP_…, service 4C490001-…-4B50), the peer of NinjaLockDevice.
package device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A keypad: frames as Peripheral describes them. It opens a frame with its key 2, its factory key (key 1)
 * or the key 2 INIT_KEY just brought, and answers under the same key. Readable: 4C490005 [battery %],
 * 4C490006 its name, 4C490008 its firmware version (4 bytes, last part first).
 */
public final class Keypad extends Peripheral {
    public int battery = 90;
    public String pendingKey;
    /** What SET_OPTION_DEVICE wrote last (SettingFlags.toBytes()). */
    public byte[] settings;

    public Keypad(String serverUrl) {
        super(serverUrl, "KP", 1, "4C490001-4E69-6E6A-6120-4C6F636B4B50", "4C490002-4E69-6E6A-6120-4C6F636B4B50", "4C490003-4E69-6E6A-6120-4C6F636B4B50");
        firmware = "1.0.10.0";
    }

    @Override
    protected void connected() {
        String[] parts = firmware.split("\\.");
        value("4C490005-4E69-6E6A-6120-4C6F636B4B50", new byte[]{(byte) battery});
        value("4C490006-4E69-6E6A-6120-4C6F636B4B50", device.getName().getBytes(StandardCharsets.UTF_8));
        value("4C490008-4E69-6E6A-6120-4C6F636B4B50", new byte[]{Byte.parseByte(parts[3]), Byte.parseByte(parts[2]), Byte.parseByte(parts[1]), Byte.parseByte(parts[0])});
    }

    @Override
    protected List<String> keys() {
        return Arrays.asList(key, factoryKey, pendingKey);
    }

    @Override
    protected byte[] answer(byte[] p) {
        switch (p[0]) {
            case 0x50:  // INIT_KEY [key 2 (16)]
                pendingKey = HEX.formatHex(p, 1, 17);
                break;
            case 0x51:  // SAVE_KEY
                key = pendingKey;
                break;
            case 0x2E:  // SET_OPTION_DEVICE [flags...]
                settings = Arrays.copyOfRange(p, 2, p.length);
                break;
            case 0x43:  // FW_UPDATE
                bootloader();
                break;
            case 0x44:  // FACTORY_RESET
                key = pendingKey = bondKey = null;
                settings = null;
                paired = false;
                passes.clear();
                break;
            default: {
                byte[] r = pairing(p);
                return r != null ? r : reply(p, 1);
            }
        }
        return reply(p, 0);
    }
}
