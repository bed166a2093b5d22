// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

/**
 * AltBeacon's also declares service-binding methods.
 */
public interface BeaconConsumer {
    /** Called on the main thread after bind(), once the manager is ready to watch regions. */
    void onBeaconServiceConnect();
}
