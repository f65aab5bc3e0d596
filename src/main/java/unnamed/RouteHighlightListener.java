/*
 * Passes a chart selection to StatsDrawerPanel.centerMapOnEntry along with the Track given at
 * construction. StatsDrawerPanel.renderTrack attaches it to the chart it styles.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Chart value selection callback that centers the map on the
 * selected chart point.
 */
public class RouteHighlightListener implements OnChartValueSelectedListener {
    private final StatsDrawerPanel panel;
    private final Track track;

    RouteHighlightListener(StatsDrawerPanel panel, Track track) {
        this.panel = panel;
        this.track = track;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        panel.centerMapOnEntry(track, e);
    }

    /**
     * Clearing the selection leaves the map where it is.
     */
    @Override
    public void onNothingSelected() {}
}
