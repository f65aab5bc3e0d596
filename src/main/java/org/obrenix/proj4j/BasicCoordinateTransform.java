package org.obrenix.proj4j;

/**
 * Transforms coordinates from one reference system to another (datum shift included).
 */
public class BasicCoordinateTransform {

    private final org.locationtech.proj4j.BasicCoordinateTransform transform;

    public BasicCoordinateTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target) {
        transform = new org.locationtech.proj4j.BasicCoordinateTransform(source.crs, target.crs);
    }

    /** Fills and returns tgt with src taken into the target system. */
    public ProjCoordinate transform(ProjCoordinate src, ProjCoordinate tgt) {
        transform.transform(src, tgt);
        return tgt;
    }
}
