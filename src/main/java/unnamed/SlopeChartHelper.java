/*
 * Builds elevation chart data in which each run of points with the same slope colour becomes its
 * own filled line. buildChart walks a track's slope segments, computing and caching them on the
 * track when absent. It reads the points of each segment's path range and starts a new data set
 * whenever the colour changes. A chart that already carries the slope flag is reused, with only
 * its position line refreshed. buildChartFromSegments works from segments alone, drawing straight
 * lines between segment ends plus points interpolated by addSegmentEntries.
 */
package unnamed;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class SlopeChartHelper {

    /**
     * Returns null when the track or its points are missing, or when there are no slope segments.
     * When dd is true and oy is positive, a position line is added using oy and v.
     */
    public static EntryDataSet buildChart(final Track track, final EntryDataSet dataSet, final boolean dd, final double oy, final float v, final int dddd, final boolean dd1, final boolean dd2) {
        ArrayList ddd2 = null;
        if (track == null || track.getPoints() == null) {
            return null;
        }
        // reuse an existing slope chart, replacing its position marker
        if (dataSet instanceof TrackChartData && ((TrackChartData)dataSet).graphFlags == 512) {
            final TrackChartData cds = new TrackChartData(track, 512, new ArrayList(dataSet.getDataSets()));
            final ILineDataSet st = (ILineDataSet)cds.getDataSetByLabel(Aplicacion.instance.getString(R.string.position), true);
            if (st != null) {
                cds.removeDataSet(st);
            }
            if (dd && oy > 0.0) {
                ChartUtils.addPositionLine(oy, v, cds);
            }
            return cds;
        }
        if (track.getSlopeSegments() == null) {
            track.setSlopeSegments(SlopeSegments.buildSlopeSegments(track));
        }
        final List<SlopeSegment> slopeSegments = track.getSlopeSegments();
        final List<TrackPath> paths = track.mergedSegments(false);
        if (slopeSegments.isEmpty()) {
            return null;
        }
        final TrackChartData cds2 = new TrackChartData(track, 512);
        // Thinning step: a track of 2500 points gives 3, so only path point indexes divisible by 3
        // are plotted, plus the first and last point of each range.
        final int ddddd = track.size() / 1000 + 1;
        final EntryXComparator comparator = new EntryXComparator();
        int previosColor = 0;
        double dProyAcum = 0.0;
        for (final SlopeSegment slopeSegment : slopeSegments) {
            int i = 0;
            do {
                // A segment with sub-segments is walked one sub-segment at a time. Without them,
                // the segment itself is used once.
                final SlopeSegment soon = (slopeSegment.soons == null) ? slopeSegment : slopeSegment.soons.get(i);
                final String label = String.format(Locale.getDefault(), "%,.1f %s", UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, soon.avgSlope * 100.0f), Aplicacion.instance.settings.slopeUnit);
                // -1 is used for skipped segments when dd2 is set. dd1 colours by the parent
                // segment's slope instead of the sub-segment's.
                final int actColor = (slopeSegment.skip && dd2) ? -1 : slopeToColor(dd1 ? slopeSegment.avgSlope : soon.avgSlope);
                int inicio;
                // A colour change closes the previous run, sorted by x, and restarts the distance
                // from the segment's distance from the start point.
                if (actColor != previosColor) {
                    if (ddd2 != null) {
                        Collections.sort(ddd2, comparator);
                        cds2.addDataSet(createDataSet(ddd2, dddd, previosColor));
                    }
                    ddd2 = new ArrayList();
                    previosColor = actColor;
                    dProyAcum = soon.dFromStartPoint;
                    inicio = 0;
                }
                else {
                    // When the colour continues, the segment's first point is skipped; a new
                    // colour starts at that point instead.
                    inicio = 1;
                }
                for (int j = soon.iSegStart; j <= soon.iSegEnd; ++j) {
                    final int dfin;
                    final int dinic;
                    final TrackPath tp = paths.get(j);
                    try {
                        final List<TrackPoint2> ptos = tp.readPoints();
                        final int iLastSeg = ptos.size() - 1;
                        if (j == soon.iSegStart) {
                            // The first path starts at iStart plus the skip, and the last path
                            // ends at iEnd capped to its last index. Paths in between are taken
                            // whole.
                            dinic = soon.iStart + inicio;
                        }
                        else {
                            dinic = 0;
                        }
                        if (j == soon.iSegEnd) {
                            dfin = Math.min(iLastSeg, soon.iEnd);
                        }
                        else {
                            dfin = iLastSeg;
                        }
                        for (int k = dinic; k <= dfin; ++k) {
                            final TrackPoint2 tpactual = ptos.get(k);
                            if (k % ddddd == 0 || k == dinic || k == dfin) {
                                ddd2.add(new Entry((float)(dProyAcum * Aplicacion.instance.settings.distanceScale), tpactual.altitude, label));
                            }
                            // Every point's distance is added, including points thinned out, so x
                            // positions stay exact.
                            dProyAcum += tpactual.distance;
                        }
                    }
                    finally {
                        // The read lock is released in finally for every path, even when reading
                        // fails.
                        tp.releaseReadLock();
                    }
                }
            } while (slopeSegment.soons != null && ++i < slopeSegment.soons.size());
        }
        // The last run is closed after the loop.
        Collections.sort(ddd2, comparator);
        cds2.addDataSet(createDataSet(ddd2, dddd, previosColor));
        if (dd && oy > 0.0) {
            ChartUtils.addPositionLine(oy, v, cds2);
        }
        // The chart-wide width is three times the line-width setting.
        cds2.setLineWidth(3.0f * Aplicacion.instance.settings.lineWidth);
        return cds2;
    }

    public static EntryDataSet buildChartFromSegments(final List<SlopeSegment> list, final int dddd) {
        if (list.isEmpty()) {
            return null;
        }
        final TrackChartData cds2 = new TrackChartData(null, 512);
        int previosColor = 0;
        ArrayList ddd2 = null;
        float x = 0.0f;
        float y = 0.0f;
        double dProyAcum = 0.0;
        for (final SlopeSegment slopeSegment : list) {
            int i = 0;
            do {
                final SlopeSegment soon = (slopeSegment.soons == null) ? slopeSegment : slopeSegment.soons.get(i);
                final String label = String.format(Locale.getDefault(), "%,.1f %s", UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, soon.avgSlope * 100.0f), Aplicacion.instance.settings.slopeUnit);
                final int actColor = slopeSegment.skip ? -1 : slopeToColor(soon.avgSlope);
                if (actColor != previosColor) {
                    if (ddd2 != null) {
                        // Closes the previous run at the end of the previous segment, so
                        // neighbouring runs meet.
                        ddd2.add(new Entry(x, y, label));
                        cds2.addDataSet(createDataSet(ddd2, dddd, previosColor));
                    }
                    ddd2 = new ArrayList();
                    previosColor = actColor;
                }
                ddd2.add(new Entry((float)(dProyAcum * Aplicacion.instance.settings.distanceScale), soon.altStart, label));
                // Segments longer than 15 distance units get interpolated points in between.
                if (soon.distance > 15.0) {
                    addSegmentEntries(soon, dProyAcum, ddd2, label);
                }
                x = (float)(Aplicacion.instance.settings.distanceScale * (dProyAcum + soon.distance));
                y = soon.altEnd;
                dProyAcum += soon.distance;
            } while (slopeSegment.soons != null && ++i < slopeSegment.soons.size());
        }
        // The final end point carries an empty label.
        ddd2.add(new Entry(x, y, ""));
        cds2.addDataSet(createDataSet(ddd2, dddd, previosColor));
        cds2.setLineWidth(3.0f * Aplicacion.instance.settings.lineWidth);
        return cds2;
    }

    public static void addSegmentEntries(final SlopeSegment slopeSegment, final double startProyDistace, final ArrayList<Entry> dddd, final String dddd2) {
        final double dPReferencia = 15.0;
        final float altdelta = slopeSegment.altEnd - slopeSegment.altStart;
        // Example: distance 40, altStart 100, altEnd 120 give 2 divisions, a step of 13.33 and a
        // climb of 6.67. Points are added at 13.33 (106.67) and 26.67 (113.33), then scaled by
        // distanceScale.
        final int divisores = (int)(slopeSegment.distance / dPReferencia);
        final float altpaso = altdelta / (divisores + 1);
        final double paso = slopeSegment.distance / (divisores + 1);
        for (int m = 1; m <= divisores; ++m) {
            dddd.add(new Entry((float)((m * paso + startProyDistace) * Aplicacion.instance.settings.distanceScale), slopeSegment.altStart + m * altpaso, dddd2));
        }
    }

    /**
     * ix becomes the line colour and iy the fill colour. The fill alpha is 208 out of 255.
     */
    public static LineDataSet createDataSet(final ArrayList<Entry> dddd, final int ix, final int iy) {
        final LineDataSet ds = new LineDataSet(dddd, null);
        ds.setAxisDependency(YAxis.AxisDependency.LEFT);
        ds.setColor(ix);
        ds.setDrawCircles(false);
        ds.setDrawValues(false);
        ds.resetCircleColors();
        ds.setLineWidth(Aplicacion.instance.settings.lineWidth);
        ds.setMode(LineDataSet.Mode.LINEAR);
        ds.setFillColor(iy);
        ds.setFillAlpha(208);
        ds.setDrawFilled(true);
        return ds;
    }

    /**
     * dSlope is a fraction, so 0.05 means 5 percent, and the percentage is truncated toward zero.
     * Below 1 percent in magnitude gives one fixed colour. With the threshold enabled, values at
     * or beyond plus or minus the threshold get their own fixed colours. Otherwise, with threshold
     * 10 and 5 percent, the lerp is (int)((10 - 5) * 7 / 10 + 0.5) = 4, and iBl = 4 * 255 / 7 =
     * 145 in bits 8 to 15. Positive and negative slopes use different base colours.
     */
    public static int slopeToColor(final double dSlope) {
        int slopeColor;
        final double dPer = dSlope * 100.0;
        if ((int)Math.abs(dPer) == 0) {
            slopeColor = -16711936;
        }
        else if (Aplicacion.instance.settings.colorThresholdEnabled && dPer >= Aplicacion.instance.settings.colorThreshold) {
            slopeColor = -16777216;
        }
        else if (Aplicacion.instance.settings.colorThresholdEnabled && dPer <= -Aplicacion.instance.settings.colorThreshold) {
            slopeColor = -8388480;
        }
        else {
            final int lerp = (int)(Math.abs((Aplicacion.instance.settings.colorThreshold - Math.min(Aplicacion.instance.settings.colorThreshold, Math.abs(dPer))) * 7.0 / Aplicacion.instance.settings.colorThreshold) + 0.5);
            final int iBl = Math.max(0, Math.min(7, lerp)) * 255 / 7;
            if (dPer > 0.0) {
                slopeColor = ((-65536) | (iBl << 8));
            }
            else {
                slopeColor = ((-16776961) | (iBl << 8));
            }
        }
        return slopeColor;
    }
}
