package org.obrenix.proj4j.proj;

/**
 * Transverse Mercator (UTM and national grids).
 */
public class TransverseMercatorProjection extends Projection {

    public TransverseMercatorProjection(org.locationtech.proj4j.proj.TransverseMercatorProjection projection) {
        super(projection);
    }

    /** UTM zone (1..60) whose central meridian is nearest to the given longitude in radians. */
    public static int getZoneFromNearestMeridian(double longitude) {
        return org.locationtech.proj4j.proj.TransverseMercatorProjection.getZoneFromNearestMeridian(longitude);
    }
}
