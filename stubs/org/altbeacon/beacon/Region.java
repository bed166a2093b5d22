// A stand-in for the AltBeacon Android Beacon Library, written for this app.
package org.altbeacon.beacon;

public class Region {
    final String uniqueId;
    final Identifier[] identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        identifiers = new Identifier[]{id1, id2, id3};
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** A null identifier matches any value. */
    boolean matches(Beacon beacon) {
        for (int i = 0; i < identifiers.length; i++)
            if (identifiers[i] != null && (i >= beacon.identifiers.size() || !identifiers[i].equals(beacon.identifiers.get(i))))
                return false;
        return true;
    }

    /** A region is known by its unique id. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
