// Stands in for a type-2 NinjaLock (BLE name NL_…, service 4C490001-…-2032), the peer of NinjaLock2Connection.
package device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A type-2 lock: frames as Peripheral describes them. Until SAVE_KEY it keys its
 * sessions with the factory key; SET_CONNECT_MODE 1 makes it advertise manufacturer data [locked, battery].
 * Its state is in the public fields; a test moves the thumbturn by hand with {@link #position}.
 */
public final class Lock2 extends Peripheral {
    public boolean locked, registered, autoLock, left, pin, timedPin, nfc;
    public int battery = 80, autoLockSeconds, angle = 90, additionalDegree, flags;
    /** Thumbturn angle in degrees (left +, right -) and the start position SET_START_POSITION took. */
    public int position, start;
    public byte[] cycledPassword;
    /** {OperationLog.OperationType code, epoch seconds}, oldest first. */
    public final List<long[]> history = new ArrayList<>();

    public Lock2(String serverUrl) {
        super(serverUrl, "NL", 2, "4C490001-4E69-6E6A-6120-4C6F636B2032", "4C490002-4E69-6E6A-6120-4C6F636B2032", "4C490003-4E69-6E6A-6120-4C6F636B2032");
    }

    @Override
    protected byte[] manufacturerData() {
        return registered ? new byte[]{(byte) (locked ? 1 : 0), (byte) battery} : null;
    }

    @Override
    protected byte[] answer(byte[] p) {
        switch (p[0]) {
            case 0x12:  // TURN [dir]: to the open side that way
                left = p[2] != 0;
                // falls through
            case 0x10:  // LOCK
            case 0x11:  // UNLOCK
                locked = p[0] == 0x10;
                history.add(new long[]{p[0], System.currentTimeMillis() / 1000});
                // falls through
            case 0x04:  // GET_STATUS
                return reply(p, 0, (byte) (locked ? 1 : 0), (byte) battery);
            case 0x20:  // SET_LOCK_DEGREE [dir, angle/5]
                left = p[2] != 0;
                angle = (p[3] & 0xFF) * 5;
                break;
            case 0x21:  // SET_CONNECT_MODE [registered]
                registered = p[2] != 0;
                break;
            case 0x22:  // SET_AUTOLOCK [on, seconds u16]
                autoLock = p[2] != 0;
                autoLockSeconds = (p[3] & 0xFF) | (p[4] & 0xFF) << 8;
                break;
            case 0x25:  // SET_PASSWORD [0xFF, on]
                pin = p[3] != 0;
                break;
            case 0x27:  // SET_TIMED_PASSWORD [0xFF, on]
                timedPin = p[3] != 0;
                break;
            case 0x2C:  // SET_NFC_ADDRESS [0xFF, on]
                nfc = p[3] != 0;
                break;
            case 0x2D:  // old SET_NFC_UNLOCK [on]
                nfc = p[2] != 0;
                break;
            case 0x26:  // SET_CYCLED_PASSWORD [14 bytes]
                cycledPassword = Arrays.copyOfRange(p, 2, p.length);
                break;
            case 0x28:  // SET_START_POSITION
                start = position;
                break;
            case 0x29:  // GET_CURRENT_POSITION -> [id, seq, dir (0 right), angle/5, 0]
                return concat(reply(p, position > start ? 1 : 0, (byte) (Math.abs(position - start) / 5)), new byte[1]);
            case 0x2B:  // SET_ADDITIONAL_DEGREE [on, degree/5]
                additionalDegree = p[2] != 0 ? (p[3] & 0xFF) * 5 : 0;
                break;
            case 0x40: {  // READ_HISTORY [max] -> records {type u16, seconds u32}
                byte[] records = new byte[0];
                for (long[] h : history.subList(Math.max(0, history.size() - p[2]), history.size())) {
                    records = concat(records, new byte[]{(byte) h[0], (byte) (h[0] >> 8), (byte) h[1], (byte) (h[1] >> 8), (byte) (h[1] >> 16), (byte) (h[1] >> 24)});
                }
                return reply(p, 0, records);
            }
            case 0x43:  // FW_UPDATE
                bootloader();
                break;
            case 0x44:  // FACTORY_RESET: forgets its key and registration, stays linked
                key = null;
                registered = paired = false;
                passes.clear();
                bondKey = null;
                break;
            case 0x50:  // INIT_KEY [force] -> a new key; a forced one (re-initialization) registers the lock again
                registered |= p[1] != 0;
                return reply(p, 0, random(16));
            case 0x51:  // SAVE_KEY [key]: the next session is keyed with it
                key = HEX.formatHex(p, 1, p.length);
                break;
            case 0x7F:  // F_INIT [flags]
                flags = p[2] & 0xFF;
                break;
            default: {
                byte[] r = pairing(p);
                return r != null ? r : reply(p, 1);
            }
        }
        return reply(p, 0);
    }
}
