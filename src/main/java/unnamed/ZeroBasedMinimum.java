package unnamed;

import com.github.mikephil.charting.data.ChartData;

public class ZeroBasedMinimum implements AxisMinimumProvider {

    @Override
    public float getMinimum(StrokeStyle o, LineDataProvider eventsChart) {
        float max = eventsChart.getYChartMax();
        float min = eventsChart.getYChartMin();
        ChartData data = eventsChart.getLineData();
        // A set that spans zero (positive maximum, negative minimum) is filled to zero.
        if (o.getYMax() > 0f && o.getYMin() < 0f)
            return 0f;
        if (data.getYMax() > 0)
            max = 0f;
        if (data.getYMin() < 0)
            min = 0f;
        // A set with no negative values returns the chart minimum, raised to 0 when data goes negative.
        // Otherwise it returns the maximum, set to 0 when data goes positive.
        return o.getYMin() >= 0.0f ? min : max;
    }

}
