/*
 * Turns a comma-separated projection definition into a MapGeometry. The first field picks the
 * projection type and the other fields carry its parameters, while the datum, false easting and
 * northing and the arrays are passed straight through. For the spherical-Mercator family, LATLON
 * and MERCATORELIPSOIDAL, an absent offset takes the shared factory instance for the zoom, and a
 * real offset builds a new one. Any case that ends without a projection falls back to a
 * CircleOverlay.
 */
package unnamed;

public abstract class ProjectionFactory {

    /**
     * createProjection: devuelve la proyección definida por el primer campo del CSV de la definición.
     * Si no se puede crear, devuelve un CircleOverlay.
     */
    public static MapGeometry createProjection(String definidoDesdeFuncion, Datum datum, double FALSO_ESTE, double FALSO_NORTE,
                                               int identificador, double[] lza1, double[] lza2, double[] lza3, double[] lza4,
                                               int zoom, double[] offset) {
        // Only the whole string is trimmed; individual fields keep their spaces, except the UTM
        // zone, which is trimmed on its own.
        String[] spl = definidoDesdeFuncion.trim().split(",");
        // An offset counts as absent when it is null or its first two values are both zero; e.g.
        // {0,0} reuses the shared instance, {0,5} builds a new one.
        boolean no_hay_offset = ((offset != null && offset[0] == 0 && offset[1] == 0) || offset == null);
        // BD09 and GCJ02 also start with "MERCATORESFERICA", so they must be tested before the
        // generic prefix or they would get a CachedProjection.
        if (spl[0].startsWith("MERCATORESFERICA_BD09")) {
            if (no_hay_offset) return ProjectionTile.getTile(zoom, identificador);
            return new ProjectionTile(zoom, offset, identificador);
        }
        if (spl[0].startsWith("MERCATORESFERICA_GCJ02")) {
            if (no_hay_offset) return Gcj02Projection.obtain(zoom, identificador);
            return new Gcj02Projection(zoom, offset, identificador);
        }
        if (spl[0].startsWith("MERCATORESFERICA")) {
            if (no_hay_offset) return CachedProjection.get(zoom, identificador);
            return new CachedProjection(zoom, offset, identificador);
        }


        MapGeometry proj = null;
        // The switch needs an exact match on the first field, unlike the prefix tests above.
        switch (spl[0]) {
            case "LATLON":
                if (no_hay_offset) proj = ZoomProjection.forZoom(zoom);
                else proj = new ZoomProjection(zoom, offset);
                break;
            case "ThinPlate":
                // The fields after the name come in groups of four (origin x, origin y,
                // destination x, destination y), and leftovers are dropped; e.g. 10 fields give
                // (10-1)/4 = 2 control points.
                int actual, filas = (spl.length - 1) / 4;
                double orige[][] = new double[2][filas];
                double destino[][] = new double[2][filas];
                // The arrays keep their full size, so rows after a parse error stay at 0.
                try {
                    for (int i = 0; i < filas; i++) {
                        actual = i * 4;
                        orige[0][i] = Double.parseDouble(spl[actual + 1]);
                        orige[1][i] = Double.parseDouble(spl[actual + 2]);
                        destino[0][i] = Double.parseDouble(spl[actual + 3]);
                        destino[1][i] = Double.parseDouble(spl[actual + 4]);

                    }
                } catch (Exception ignored) {
                    // se usan los puntos leídos hasta el error
                }
                proj = new PixelProjection(FALSO_ESTE, FALSO_NORTE, orige, destino);
                break;
            case "Proj4j":
                // The projection receives the whole definition minus its leading "Proj4j," tag.
                proj = new ProjectedCoordinateSystem(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, definidoDesdeFuncion.replaceFirst("Proj4j,", ""));

                break;
            case "Mercator":
                proj = new ProjectedPoints(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4);
                break;
            case "MERCATORELIPSOIDAL":
                if (no_hay_offset) proj = EllipsoidalMercatorProjection.getInstance(zoom);
                else proj = new EllipsoidalMercatorProjection(zoom, offset);
                break;
            case "Mercator Ellipsoidal":
                proj = new MercatorEllipsoidalProjection(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, datum);
                break;
            case "UTM":
                int folio = -1;
                // The zone defaults to -1 when there is no second field; a non-numeric zone is not
                // caught here, so its NumberFormatException reaches the caller.
                if (spl.length >= 2) folio = Integer.parseInt(spl[1].trim());
                proj = new UtmProjection(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza3, lza4, datum, folio);
                break;
            case "GarminLatLon":
                proj = new GarminLatLonProjection(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza3, lza4);
                break;
            case "Equirectangular":
                // Needs exactly two fields; with any other count proj stays null and the fallback
                // is returned, and an unparsable value leaves 0.
                if (spl.length != 2) break;
                double lab = 0;
                try {
                    lab = Double.parseDouble(spl[1]);
                } catch (NumberFormatException ignored) {
                }
                proj = new EquirectangularProjection(datum, FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, lab);
                break;
            case "LambertConformalConic":
                // Needs seven fields, passed to the constructor in field order 1 to 6; parsing
                // runs in a different order (3, 4, 2, 1, 5, 6), so after a bad field every value
                // still to be parsed in that order stays 0.
                if (spl.length != 7) break;
                double lozg = 0, lola = 0, lolo = 0, staa = 0, stya = 0, lt1a = 0;
                try {
                    lozg = Double.parseDouble(spl[3]);
                    lola = Double.parseDouble(spl[4]);
                    lt1a = Double.parseDouble(spl[2]);
                    lolo = Double.parseDouble(spl[1]);
                    staa = Double.parseDouble(spl[5]);
                    stya = Double.parseDouble(spl[6]);
                } catch (NumberFormatException ignored) {

                }
                proj = new LambertConformalConicProjection(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, datum, lolo, lt1a, lozg, lola, staa, stya);
                break;
            case "(A)Lambert Azimuthual Equal Area":
                if (spl.length != 3) break;
                double lov = 0, latRad = 0;
                try {
                    lov = Double.parseDouble(spl[1]);
                    latRad = Double.parseDouble(spl[2]);
                } catch (NumberFormatException ignored) {

                }
                proj = new GeoTrackOverlay(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, datum, lov, latRad);
                break;
            case "American Polyconic":
                if (spl.length != 4) break;
                double LONG_MERI = 0, RUMBOS = 0, PARALEL = 0;
                try {
                    LONG_MERI = Double.parseDouble(spl[1]);
                    RUMBOS = Double.parseDouble(spl[2]);
                    PARALEL = Double.parseDouble(spl[3]);

                } catch (NumberFormatException ignored) {

                }
                proj = new AmericanPolyconicProjection(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, datum, LONG_MERI, RUMBOS, PARALEL);
                break;
            case "Transverse Mercator":
                if (spl.length != 6) break;
                // lof starts at 1, not 0, so it stays 1 if parsing stops before the third field.
                double lob = 0, lab1 = 0, lof = 1, fof = 0, fon = 0;
                try {
                    lob = Double.parseDouble(spl[1]);
                    lab1 = Double.parseDouble(spl[2]);
                    lof = Double.parseDouble(spl[3]);
                    fof = Double.parseDouble(spl[4]);
                    fon = Double.parseDouble(spl[5]);
                } catch (NumberFormatException ignored) {
                }
                proj = new TransverseMercatorProjection2(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, datum, lob, lab1, lof, fof, fon);
                break;
            case "Latitude/Longitude":
                // Uses the same class as "Equirectangular" with the last argument fixed at 0, so
                // no extra fields are needed.
                proj = new EquirectangularProjection(datum, FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, 0);
                break;
            default:
                try {
                    // Any other first field passes the whole definition to
                    // NamedGridCoordinateSystem; if that constructor throws, proj stays null.
                    proj = new NamedGridCoordinateSystem(FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4, definidoDesdeFuncion);
                } catch (Exception e) {

                }
                break;
        }
        // proj is null here after a wrong field count or a failed default case; the fallback gets
        // the datum, the false origin and lza1, lza2 and lza4, but not lza3.
        if (proj == null) return new CircleOverlay(datum, FALSO_ESTE, FALSO_NORTE, lza1, lza2, lza4);
        return proj;
    }



}
