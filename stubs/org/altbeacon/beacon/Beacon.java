// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {
    final List<Identifier> identifiers;
    final int rssi;
    /** Measured power: the rssi expected at one metre. */
    final int txPower;

    Beacon(List<Identifier> identifiers, int rssi, int txPower) {
        this.identifiers = identifiers;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public int getRssi() {
        return rssi;
    }

    /** Metres, by free-space path loss: every 20 dB below txPower is ten times farther. */
    public double getDistance() {
        // AltBeacon itself uses a fitted curve here.
        return Math.pow(10, (txPower - rssi) / 20.0);
    }
}
