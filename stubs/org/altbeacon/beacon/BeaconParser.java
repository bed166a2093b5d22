// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconParser {
    final List<int[]> identifierRanges = new ArrayList<>();
    byte[] match = new byte[0];
    int matchOffset, powerOffset, length;

    /**
     * Terms "m:2-3=0215" (bytes that must match, hex), "i:4-19" (an identifier), "p:24-24" (measured
     * power, signed); offsets count from the start of the manufacturer data, i.e. its company id.
     */
    public BeaconParser setBeaconLayout(String layout) {
        // Only m, i and p terms are read here; AltBeacon also takes d, s and x and rejects unknown
        // terms.
        for (String term : layout.split(",")) {
            String[] f = term.substring(2).split("[-=]");
            int start = Integer.parseInt(f[0]), end = Integer.parseInt(f[1]);
            length = Math.max(length, end + 1);
            if (term.charAt(0) == 'm') {
                matchOffset = start;
                match = new byte[end - start + 1];
                for (int k = 0; k < match.length; k++)
                    match[k] = (byte) Integer.parseInt(f[2].substring(2 * k, 2 * k + 2), 16);
            } else if (term.charAt(0) == 'i')
                identifierRanges.add(new int[]{start, end});
            else if (term.charAt(0) == 'p')
                powerOffset = start;
        }
        return this;
    }

    /** The beacon in a scan record's manufacturer data (AD type 0xFF) that fits the layout, or null. */
    Beacon fromScanData(byte[] record, int rssi) {
        // each AD structure: a length byte, then that many bytes: its type and its data
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int data = i + 2;
            if (record[i + 1] != (byte) 0xff || (record[i] & 0xff) - 1 < length || data + length > record.length)
                continue;
            boolean fits = true;
            for (int k = 0; k < match.length; k++)
                fits &= record[data + matchOffset + k] == match[k];
            if (!fits)
                continue;
            List<Identifier> ids = new ArrayList<>();
            for (int[] r : identifierRanges)
                ids.add(new Identifier(Arrays.copyOfRange(record, data + r[0], data + r[1] + 1)));
            return new Beacon(ids, rssi, record[data + powerOffset]);
        }
        return null;
    }
}
