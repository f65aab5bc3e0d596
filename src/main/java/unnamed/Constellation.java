package unnamed;

/**
 * Satellite systems, each with its index into the sky view's filter (below 8), dot colour, name and
 * icon (0: none).
 */
public enum Constellation {
    NAVSTAR(0, 0xff4caf50, "GPS"),
    GLONASS(1, 0xfff44336, "GLONASS"),
    GALILEO(2, 0xff2196f3, "Galileo"),
    QZSS(3, 0xffff9800, "QZSS"),
    IRNSS(4, 0xff795548, "NavIC"),
    BEIDOU(5, 0xff9c27b0, "BeiDou"),
    SBAS(6, 0xff607d8b, "SBAS"),
    UNKNOWN(7, 0xff9e9e9e, "?");

    public final int index;
    public final int color;
    public final String label;
    public final int iconRes = 0;

    Constellation(int index, int color, String label) {
        this.index = index;
        this.color = color;
        this.label = label;
    }
}
