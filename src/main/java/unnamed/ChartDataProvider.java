package unnamed;

/**
 * Adds a transformer per axis, the chart data and the visible x range.
 */
public interface ChartDataProvider extends ChartDataProvider2 {
    Matrix3 getTransformer(Transformer2.Axis axis);

    ChartDataContainer getData();

    float getHighestVisibleX();

    float getLowestVisibleX();
}
