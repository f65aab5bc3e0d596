package org.obrenix.proj4j.proj;

import org.obrenix.proj4j.ProjCoordinate;

/**
 * A map projection working in degrees: project takes longitude/latitude (x/y) to projected
 * units, inverseProject goes back.
 */
public class Projection {

    protected final org.locationtech.proj4j.proj.Projection projection;

    public Projection(org.locationtech.proj4j.proj.Projection projection) {
        this.projection = projection;
    }

    /** Wraps the served projection, as a TransverseMercatorProjection where it is one. */
    public static Projection of(org.locationtech.proj4j.proj.Projection projection) {
        if (projection instanceof org.locationtech.proj4j.proj.TransverseMercatorProjection) {
            return new TransverseMercatorProjection((org.locationtech.proj4j.proj.TransverseMercatorProjection) projection);
        }
        return new Projection(projection);
    }

    public ProjCoordinate project(ProjCoordinate src, ProjCoordinate dst) {
        projection.project(src, dst);
        return dst;
    }

    public ProjCoordinate inverseProject(ProjCoordinate src, ProjCoordinate dst) {
        projection.inverseProject(src, dst);
        return dst;
    }

    /** Projection longitude (central meridian), radians. */
    public double getProjectionLongitude() {
        return projection.getProjectionLongitude();
    }

    public boolean getSouthernHemisphere() {
        return projection.getSouthernHemisphere();
    }
}
