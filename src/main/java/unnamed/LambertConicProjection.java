/*
 * Builds Proj4 parameter strings for Lambert conformal conic projections with two standard
 * parallels, and keeps ready-made instances for several national and state grids. Each angle and
 * offset goes into the string unconverted, so angles must already be in degrees. The four French
 * zones share the NTF datum and the Paris meridian, and differ only in origin latitude, parallels
 * and false origin.
 */
package unnamed;

/**
 * Lambert conformal conic with two standard parallels (angles in degrees), and the national grids
 * built on it.
 */
public class LambertConicProjection extends Proj4Projection {

    /** NTF on the Clarke 1880 (IGN) ellipsoid; the zones' central meridian is Paris. */
    public static final Datum NTF = new Datum("NTF", "France", 6378249.2, 6356515.0, -168, -60, 320, 0, 0, 0, 0);
    /**
     * Longitude of the Paris meridian in degrees, passed unchanged as lon_0 of every French zone.
     */
    public static final double PARIS = 2.337229166667;

    public static final LambertConicProjection FRANCE_LAMBERT_I = new LambertConicProjection(NTF, 49.5, PARIS, 48.598522847174, 50.395911631678, 600000, 200000);
    public static final LambertConicProjection FRANCE_LAMBERT_II = new LambertConicProjection(NTF, 46.8, PARIS, 45.898918964419, 47.696014502038, 600000, 200000);
    public static final LambertConicProjection FRANCE_LAMBERT_III = new LambertConicProjection(NTF, 44.1, PARIS, 43.199291275544, 44.996093814511, 600000, 200000);
    public static final LambertConicProjection FRANCE_LAMBERT_IV = new LambertConicProjection(NTF, 42.165, PARIS, 41.560387840948, 42.767663557651, 234.358, 185861.369);
    /** GDA94 (GRS 80), Victoria. */
    public static final LambertConicProjection VICGRID94 = new LambertConicProjection(
            new Datum("GDA 94", "Australia", "GRS 80", 0, 0, 0, 0, 0, 0, 0), -37, 145, -36, -38, 2500000, 2500000);
    /** AGD66 (Australian National), Victoria. */
    public static final LambertConicProjection VICTORIA_ISG = new LambertConicProjection(
            TransverseMercatorProjection3.VICTORIA_AMG.projection, -37, 145, -36, -38, 2500000, 4500000);
    /** NAD83 (GRS 80), Montana (zone 2500). */
    public static final LambertConicProjection MONTANA_STATE_PLANE = new LambertConicProjection(
            new Datum("NAD 83", "North America", "GRS 80", 0, 0, 0, 0, 0, 0, 0), 44.25, -109.5, 45, 49, 600000, 0);

    public LambertConicProjection(Datum datum, double latitudeOrigin, double centralMeridian, double standardParallel1,
                                  double standardParallel2, double falseEasting, double falseNorthing) {
        // Java's double-to-string form is what lands in the string, so VICGRID94 yields "+proj=lcc
        // +lat_0=-37.0 +lon_0=145.0 +lat_1=-36.0 +lat_2=-38.0 +x_0=2500000.0 +y_0=2500000.0".
        super(datum, "+proj=lcc +lat_0=" + latitudeOrigin + " +lon_0=" + centralMeridian + " +lat_1=" + standardParallel1
                + " +lat_2=" + standardParallel2 + " +x_0=" + falseEasting + " +y_0=" + falseNorthing);
    }
}
