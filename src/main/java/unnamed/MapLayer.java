package unnamed;

/**
 * The UTM projection of one zone and hemisphere (used for UTM coordinates and grids).
 */
public class MapLayer extends TransverseMercatorProjection3 {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    private int zone;
    private boolean north;

    /** Zone 1, north, on the current datum. */
    public MapLayer() {
        this(MapSource.getCurrentConfig(), 1, true);
    }

    public MapLayer(Datum datum, int zone, boolean north) {
        super(datum, 0, 0, 0.9996, 500000, 0);
        configure(north, zone);
    }

    public int getZone() {
        return zone;
    }

    public boolean isNorth() {
        return north;
    }

    public void setZone(int zone) {
        this.zone = zone;
        centralMeridian = Math.toRadians(zone * 6 - 183);
    }

    public void configure(boolean north, int zone) {
        this.north = north;
        falseNorthing = north ? 0 : 10000000;
        setZone(zone);
    }

    /** The UTM latitude band letter: C (80S..72S) to X (72N..84N). */
    public static char latitudeBand(double latitude) {
        final int i = (int) Math.floor((Math.max(-80, Math.min(84, latitude)) + 80) / 8);
        return BANDS.charAt(Math.min(i, BANDS.length() - 1));
    }

    /** Whether a latitude band letter lies north of the equator (N and after). */
    public static boolean isNorthern(char band) {
        return Character.toUpperCase(band) >= 'N';
    }
}
