package unnamed;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Line chart data built from one track, remembering the track and the series flags it was built
 * with so that ChartUtils.buildLineData can reuse it for the same track and flags.
 */
public class TrackChartData extends LineData {
    public final Object track;
    public final int graphFlags;

    public TrackChartData(Object track, int graphFlags) {
        super();
        this.track = track;
        this.graphFlags = graphFlags;
    }

    public TrackChartData(Object track, int graphFlags, List dataSets) {
        super(dataSets);
        this.track = track;
        this.graphFlags = graphFlags;
    }

    /** Sets the line width of every line data set. */
    public void setLineWidth(float width) {
        for (Object set : getDataSets()) {
            if (set instanceof LineDataSet) {
                ((LineDataSet) set).setLineWidth(width);
            }
        }
    }
}
