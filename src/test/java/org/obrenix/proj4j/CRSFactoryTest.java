/*
 * Checks CRSFactory against two known points: the British National Grid worked example, projected
 * directly, and the UTM zone 30 origin, transformed from WGS84 and back again.
 */
package org.obrenix.proj4j;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRSFactoryTest {

    /** The national grid worked example: 52°39'27.2531"N 1°43'4.5177"E (OSGB36) is E 651409.903, N 313177.270. */
    @Test
    public void projectsToTheBritishNationalGrid() {
        CoordinateReferenceSystem bng = new CRSFactory().createFromName("EPSG:27700");
        // ProjCoordinate takes x then y, so longitude comes first. 1 + 43/60 + 4.5177/3600 ≈
        // 1.71792 and 52 + 39/60 + 27.2531/3600 ≈ 52.65757. Calling the projection alone applies
        // no datum shift, and the input is already OSGB36.
        ProjCoordinate out = bng.getProjection().project(
                new ProjCoordinate(1 + 43 / 60.0 + 4.5177 / 3600, 52 + 39 / 60.0 + 27.2531 / 3600), new ProjCoordinate());
        // A tolerance of one centimetre on coordinates in metres.
        assertEquals(651409.903, out.x, 0.01);
        assertEquals(313177.270, out.y, 0.01);
    }

    /** UTM 30N (ETRS89): the central meridian on the equator is the false origin, 500000 / 0. */
    @Test
    public void transformsWgs84ToUtm() {
        CoordinateReferenceSystem utm = new CRSFactory().createFromParameters("noname",
                "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
        ProjCoordinate out = new BasicCoordinateTransform(CoordinateReferenceSystem.CS_GEO84, utm)
                .transform(new ProjCoordinate(-3, 0), new ProjCoordinate());
        assertEquals(500000, out.x, 0.001);
        assertEquals(0, out.y, 0.001);
        ProjCoordinate back = new BasicCoordinateTransform(utm, CoordinateReferenceSystem.CS_GEO84)
                .transform(new ProjCoordinate(500000, 4427757.219), new ProjCoordinate());
        assertEquals(-3, back.x, 1e-7);
    }
}
