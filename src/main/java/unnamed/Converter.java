package unnamed;

/**
 * Maps one MapPoint to another; implementations define the transformation.
 */
public abstract interface Converter {
    public abstract MapPoint convert(MapPoint mp);
}
