package unnamed;

/**
 * Gives the y value down to which a line data set's fill is drawn in its chart.
 */
public interface AxisMinimumProvider {
    float getMinimum(StrokeStyle set, LineDataProvider chart);
}
