package unnamed;

/**
 * Reads the one field a vector-tile value holds.
 */
public final class ProtoValues {
    private ProtoValues() {
    }

    /**
     * The value's set field as a Java object (Double, Float, Long, Boolean or String); a value
     * with no field set gives a plain Object.
     */
    public static Object convert(VectorTileOuterClass.Tile.Value2 value) {
        if (value.hasDoubleValue()) return value.getDoubleValue();
        if (value.hasFloatValue()) return value.getFloatValue();
        if (value.hasIntValue()) return value.getIntValue();
        if (value.hasBoolValue()) return value.getBoolValue();
        if (value.hasStringValue()) return value.getStringValue();
        if (value.hasSintValue()) return value.getSintValue();
        if (value.hasUintValue()) return value.getUintValue();
        return new Object();
    }
}
