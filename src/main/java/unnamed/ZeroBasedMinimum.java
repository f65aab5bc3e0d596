package unnamed;

public class ZeroBasedMinimum implements AxisMinimumProvider {

    @Override
    public float getMinimum(StrokeStyle o, LineChart2 eventsChart) {
        float max = eventsChart.getYChartMax();
        float min = eventsChart.getYChartMin();
        ChartData data = eventsChart.getLineData();
        // Positive width with a negative offset pins the minimum to zero.
        if (o.getWidth() > 0f && o.getOffset() < 0f)
            return 0f;
        if (data.getMaxValue() > 0)
            max = 0f;
        if (data.getMinValue() < 0)
            min = 0f;
        // A non-negative offset returns the chart minimum, raised to 0 when data goes negative.
        // Otherwise it returns the maximum, set to 0 when data goes positive.
        return o.getOffset() >= 0.0f ? min : max;
    }

}
