package unnamed;

import com.github.mikephil.charting.data.Entry;

/**
 * Chart value selection callback that centers the map on the
 * selected chart point.
 */
public class RouteHighlightListener implements au4 {
    private final StatsDrawerPanel panel;
    private final Track track;

    RouteHighlightListener(StatsDrawerPanel panel, Track track) {
        this.panel = panel;
        this.track = track;
    }

    /**
     * Tapping a chart point centers the map on the matching position in this listener's track; h
     * is unused.
     */
    @Override
    public void a(Entry e, w93 h) {
        panel.centerMapOnEntry(track, e);
    }

    @Override
    public void b() {}
}
