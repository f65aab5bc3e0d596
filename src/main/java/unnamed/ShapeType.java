package unnamed;

/**
 * The shape types of a .shp file, with the code each has in the file.
 */
public enum ShapeType {
    NULL_SHAPE(0),
    POINT(1),
    POLYLINE(3),
    POLYGON(5),
    MULTIPOINT(8),
    POINT_Z(11),
    POLYLINE_Z(13),
    POLYGON_Z(15),
    MULTIPOINT_Z(18),
    POINT_M(21),
    POLYLINE_M(23),
    POLYGON_M(25),
    MULTIPOINT_M(28),
    MULTIPATCH(31);

    public final int code;

    ShapeType(int code) {
        this.code = code;
    }

    /** The type with the given code, or null for a code no shapefile uses. */
    public static ShapeType fromCode(int code) {
        for (ShapeType t : values()) {
            if (t.code == code) return t;
        }
        return null;
    }
}
