package unnamed;

import android.graphics.Paint;

public class ChartDescription extends TextStyle {

    public String description = "Description Label";
    /**
     * Null until assigned, so getChartData can return null.
     */
    public PooledPointF chartData;
    public Paint.Align alignment = Paint.Align.RIGHT;


    public ChartDescription() {
        textSize = 8f;
        // The default of 8 is in dp; from here on textSize holds pixels.
        textSize = DensityUtils.dpToPx(textSize);
    }

    /**
     * Returns the relative position of the description on the chart.
     *
     * @return position object
     */
    public PooledPointF getChartData() {
        return chartData;
    }

    /**
     * Returns the text to be shown as the description.
     *
     * @return description text
     */
    public String getDescription() {
        return description;
    }

    /**
     * Custom text alignment of the description text.
     *
     * @return custom paint text align
     */
    public Paint.Align getAlignment() {
        return alignment;
    }


    public void setDescription(String description) {
        this.description = description;
    }
}
