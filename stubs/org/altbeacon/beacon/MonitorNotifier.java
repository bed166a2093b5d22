// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

/**
 * Lacks AltBeacon's INSIDE and OUTSIDE constants.
 */
public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    /** state: 1 inside, 0 outside; follows each enter and exit. */
    void didDetermineStateForRegion(int state, Region region);
}
