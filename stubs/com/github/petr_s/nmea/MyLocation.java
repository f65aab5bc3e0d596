// NMEA parser (com.github.petr_s.nmea): small working replacement; a position read from NMEA, with its fix details.
package com.github.petr_s.nmea;

import android.location.Location;

/**
 * A Location (altitude above the WGS84 ellipsoid, as Android gives it) plus the GGA fix quality,
 * the geoid separation and the number of satellites used.
 */
public class MyLocation extends Location {
    public int fixQuality;
    public double geoidSeparation;
    public int satellitesUsed;

    public MyLocation(String provider) {
        super(provider);
    }

    /** GGA fix quality: 0 none, 1 GPS, 2 DGPS, 4 RTK fixed, 5 RTK float, 6 estimated ... */
    public int a() {
        return fixQuality;
    }

    /** Height of the geoid above the ellipsoid, in metres (GGA field 11). */
    public double c() {
        return geoidSeparation;
    }

    /** Satellites used in the fix. */
    public int d() {
        return satellitesUsed;
    }

    /** Whether this is a real fix. */
    public boolean e() {
        return fixQuality > 0;
    }
}
