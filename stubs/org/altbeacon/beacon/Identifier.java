// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** One identifier of a beacon: its bytes as advertised, most significant first. */
public class Identifier {
    final byte[] value;

    /**
     * Null uniqueId is accepted here; AltBeacon throws at once.
     */
    Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        return new Identifier(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    /**
     * AltBeacon throws beyond two bytes; this stub never does.
     */
    public int toInt() {
        int n = 0;
        for (byte b : value)
            n = n << 8 | b & 0xff;
        return n;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
