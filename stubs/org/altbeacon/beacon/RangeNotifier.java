// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    /** The region's beacons seen in the last scan period (maybe none). */
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
