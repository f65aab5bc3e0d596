package org.obrenix.proj4j;

import org.obrenix.proj4j.proj.Projection;

/**
 * A coordinate reference system (datum plus projection). The projection maths is the served
 * proj4j's; this keeps the package's own types at the edges.
 */
public class CoordinateReferenceSystem {

    /** Geographic WGS84 (longitude/latitude in degrees). */
    public static final CoordinateReferenceSystem CS_GEO84 = new CoordinateReferenceSystem(
            new org.locationtech.proj4j.CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));

    final org.locationtech.proj4j.CoordinateReferenceSystem crs;
    private Projection projection;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public String[] getParameters() {
        return crs.getParameters();
    }

    public String getParameterString() {
        return crs.getParameterString();
    }

    public boolean isGeographic() {
        return Boolean.TRUE.equals(crs.isGeographic());
    }

    public Projection getProjection() {
        if (projection == null) {
            projection = Projection.of(crs.getProjection());
        }
        return projection;
    }
}
