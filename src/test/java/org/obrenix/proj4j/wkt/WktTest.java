/*
 * Checks that a WKT projected system in US survey feet, once parsed and turned into proj4
 * parameters, puts a point where the metre-based equivalent does, expressed in feet.
 */
package org.obrenix.proj4j.wkt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.obrenix.proj4j.BasicCoordinateTransform;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;

public class WktTest {

    /** A grid in US survey feet (false easting 500000 m given in feet) gives the metre grid's coordinates in feet. */
    @Test
    public void linearUnitInUsSurveyFeet() {
        // The false easting of 1640416.6666666667 ft is 500000 m divided by 0.3048006096012192 m
        // per US survey foot. Apart from the unit, everything matches the metre definition below.
        String wkt = "PROJCS[\"TM 3W ftUS\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
                + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
                + "PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",-3],PARAMETER[\"scale_factor\",0.9996],"
                + "PARAMETER[\"false_easting\",1640416.6666666667],PARAMETER[\"false_northing\",0],"
                + "UNIT[\"US survey foot\",0.3048006096012192,AUTHORITY[\"EPSG\",\"9003\"]]]";
        CoordinateReferenceSystem feet = new CRSFactory().createFromParameters("noname", Wkt.parse(wkt).toProj4Params());
        CoordinateReferenceSystem metres = new CRSFactory().createFromParameters("noname",
                "+proj=tmerc +lat_0=0 +lon_0=-3 +k=0.9996 +x_0=500000 +y_0=0 +datum=WGS84");
        // Longitude -1, latitude 40: two degrees east of the central meridian.
        ProjCoordinate p = new ProjCoordinate(-1, 40);
        ProjCoordinate f = new BasicCoordinateTransform(CoordinateReferenceSystem.CS_GEO84, feet).transform(p, new ProjCoordinate());
        ProjCoordinate m = new BasicCoordinateTransform(CoordinateReferenceSystem.CS_GEO84, metres).transform(p, new ProjCoordinate());
        // Dividing metres by the metres-per-foot factor gives feet, checked to 0.01 ft. The false
        // northing is 0 in both systems, so y scales by the same factor.
        assertEquals(m.x / 0.3048006096012192, f.x, 0.01);
        assertEquals(m.y / 0.3048006096012192, f.y, 0.01);
    }
}
