package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the export of a single {@link Track} as an HTML report.
 *
 * <p>Produces a zipped directory containing:
 * <ul>
 *   <li>{@code index.html} — the full report page (statistics tables + PNG charts)</li>
 *   <li>{@code images/graphN.png} — individual metric charts rendered with a {@link Canvas}</li>
 *   <li>{@code doc.kml} — the track geometry for the embedded Google Maps view</li>
 * </ul>
 */
public abstract class TrackHtmlExporter {

    /**
     * Shares a zip file with other apps through a {@link FileProvider} content URI.
     *
     * @param file The file to share.
     */
    public static void shareFile(final File file) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        sharingIntent.setType("application/zip");

        Uri uri;
        try {
            // The authority must match the FileProvider declared for the app. A file outside that
            // provider's configured paths throws, and the share ends with an error message.
            uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", file);
        } catch (Exception ex) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
            return;
        }

        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The activity is started from Aplicacion.instance rather than from an activity, and
        // Android requires NEW_TASK outside an activity context.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This lets the receiving app read the content URI.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // startActivity throws when no app handles the intent, and the user gets the error
            // message instead.
            Aplicacion.instance.startActivity(sharingIntent);
        } catch (Exception ex) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
        }
    }


    /**
     * Exports {@code track} to a zipped HTML report on a worker thread. Displays a
     * "this may take some time" message first.
     *
     * @param track        The track to export.
     * @param routeForView Pass {@code -1} to export all segments, or a segment index to limit
     *                     the charts to that segment.
     */
    public static void exportInBackground(final Track track, final int routeForView) {
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, Toast.LENGTH_SHORT, 4);
        // The report writes files and renders bitmaps, so it runs on a worker thread. Messages are
        // posted through the OnMain helpers.
        Aplicacion.instance.getWorkerPool().submit(new Runnable() {
            public void run() {
                writeHtmlReport(track, routeForView);
            }
        });
    }

    /** Number formatter that subclasses can override to customise tick labels. */
    public static class AxisFormatter {
        /**
         * Rounds to one decimal place using Aplicacion.fallbackLocale, so 12.34 gives 12.3 with
         * that locale's separator.
         */
        public String format(float val) {
            return (String.format(Aplicacion.fallbackLocale, "%.1f", val));
        }
    }

    /**
     * Renders a single metric chart (or overlays it onto an existing bitmap) using
     * {@link android.graphics.Canvas} and returns the bitmap.
     *
     * @param bmp                      Existing bitmap to draw onto, or {@code null} to create a new
     *                                 one with grid lines and bottom axis labels.
     * @param dDensity                 The Android display density.
     * @param scaleLeftLabel           Unit suffix of the y axis labels.
     * @param scaleLeftFactor          Factor applied to the y values in the labels.
     * @param axisBottomLabel          Unit suffix of the x axis labels.
     * @param axisBottomFactor         Factor applied to the x values in the labels.
     * @param axisBottomLabelFormatter Formatter of the x axis labels.
     * @param option                   Series index; selects the colour and the label column.
     * @param trkes                    Per segment x values.
     * @param trkns                    Per segment y values.
     * @param h                        Bitmap width in pixels.
     * @param w                        Bitmap height in pixels.
     * @param max                      Maximum y value across all segments.
     * @param min                      Minimum y value across all segments.
     * @param pos                      x value of a vertical marker line, or {@code <= 0} for none.
     * @return The bitmap with the chart drawn on it.
     */
    public static Bitmap drawChart(Bitmap bmp, float dDensity, String scaleLeftLabel, float scaleLeftFactor, String axisBottomLabel, float axisBottomFactor, AxisFormatter axisBottomLabelFormatter, int option, ArrayList trkes, ArrayList trkns, int h, int w, float max, float min, float pos) {
        final Paint paintBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint paintColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint paintGeneral = new Paint(Paint.ANTI_ALIAS_FLAG);

        // draw lines
        paintBlack.setARGB(255, 0, 0, 0);
        paintBlack.setStyle(Paint.Style.STROKE);
        paintBlack.setStrokeWidth(2);

        paintColor.setStyle(Paint.Style.STROKE);
        paintColor.setStrokeWidth(2);

        paintGeneral.setStyle(Paint.Style.FILL);
        paintGeneral.setStrokeWidth(1);

        // small charts get narrow margins and fewer labels
        final boolean small = (h / dDensity) < 240;
        // small is decided from the bitmap width in dp, before the sides are swapped. 800 px at
        // density 2 is 400 dp and gets a 30 dp margin. 400 px at density 2 is 200 dp and gets a 4
        // dp margin.
        int margin = 30;
        if (small) {
            margin = 4;
        }

        //create a bitmap to draw the graph
        Bitmap result = bmp;
        if (bmp == null) {
            result = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(result);

        // This save is paired with the restore at the end, which drops the rotation and shift.
        canvas.save();
        // width: horizontal extent of the chart; h: vertical extent
        int width;
        // The bitmap is h pixels wide and w pixels high. A portrait bitmap is rotated 90 degrees
        // about its centre and shifted so that all drawing happens in a landscape frame. After
        // either branch, width is the longer side and h the shorter.
        if (h < w) {
            // portrait bitmap: draw rotated so the x axis runs along the long side
            canvas.rotate(90, h / 2f, w / 2f);
            canvas.translate(h / 2f - w / 2f, w / 2f - h / 2f);
            width = w;
        } else {
            width = h;
            h = w;
        }
        // calc limits
        float maxlen = 0;
        // Segments are laid end to end on the x axis, so maxlen is the sum of each segment's last
        // x value, and empty segments add nothing. Segments ending at 3 and 5 give a maxlen of 8.
        for (float[] s : (ArrayList<float[]>) trkes) {
            if (s.length > 0) {
                maxlen += s[s.length - 1];
            }
        }
        float maxVal = max - min;
        float ySpan = maxVal != 0 ? maxVal : 1f;
        float hSeg = h - margin * 2 * dDensity;
        Path graph = new Path();
        // Grid lines are drawn only on a new bitmap, so overlaid series reuse the grid of the
        // first one.
        if (bmp == null) {
            // Showing the grid lines
            paintBlack.setStrokeWidth(1);
            paintBlack.setARGB(180, 200, 200, 200);
            float hBottom = margin * dDensity;
            float hTop = h - hBottom;
            canvas.drawLine(0, hTop, width - 1, hTop, paintBlack);
            canvas.drawLine(0, hBottom, width - 1, hBottom, paintBlack);

            float xstep = width / 4f;
            canvas.drawLine(xstep, 0, xstep, h, paintBlack);
            canvas.drawLine(width / 2f, 0, width / 2f, h, paintBlack);
            canvas.drawLine(width * 3 / 4f, 0, width * 3 / 4f, h, paintBlack);

            canvas.drawLine(0, hBottom + hSeg / 2f, width, hBottom + hSeg / 2f, paintBlack);
            canvas.drawLine(0, hBottom + hSeg / 4f, width, hBottom + hSeg / 4f, paintBlack);
            canvas.drawLine(0, hBottom + hSeg * 3f / 4f, width, hBottom + hSeg * 3f / 4f, paintBlack);

            paintBlack.setARGB(255, 0, 0, 0);
            paintBlack.setStrokeWidth(2);
        }
        float textSize = 10f * dDensity;
        float txtleftxl;
        paintGeneral.setTextSize(textSize);
        // The series index picks both the colour and the quarter of the width where the y labels
        // go, so up to four overlaid series keep their labels apart. Every index above 2 shares
        // the last column and colour.
        switch (option) {
            case 0:
                txtleftxl = 4f * dDensity;
                paintGeneral.setARGB(255, 222, 48, 48);
                paintColor.setARGB(255, 222, 48, 48);
                break;
            case 1:
                txtleftxl = 4f * dDensity + width / 4f;
                paintGeneral.setARGB(255, 127, 217, 92);
                paintColor.setARGB(255, 127, 217, 92);
                break;
            case 2:
                txtleftxl = 4f * dDensity + width / 2f;
                paintGeneral.setARGB(255, 92, 213, 213);
                paintColor.setARGB(255, 92, 213, 213);
                break;
            default:
                txtleftxl = 4f * dDensity + width * 3 / 4f;
                paintGeneral.setARGB(255, 186, 92, 217);
                paintColor.setARGB(255, 186, 92, 217);
        }
        // Large charts get five y labels at the quarter gridlines. Small charts get only max and
        // min, at half the text size.
        if (!small) {
            if (max > -Float.MAX_VALUE && min < Float.MAX_VALUE) {
                //the y axis value
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (max)) + scaleLeftLabel, txtleftxl, 24 * dDensity, paintGeneral);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (min)) + scaleLeftLabel, txtleftxl, h - 36f * dDensity, paintGeneral);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (min + maxVal / 2f)) + scaleLeftLabel, txtleftxl, h / 2f - 6 * dDensity, paintGeneral);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (min + maxVal / 4f)) + scaleLeftLabel, txtleftxl, hSeg * 3f / 4f + 24f * dDensity, paintGeneral);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (min + 3f * maxVal / 4f)) + scaleLeftLabel, txtleftxl, 24f * dDensity + hSeg / 4f, paintGeneral);
            }
        } else {
            if (max > -Float.MAX_VALUE && min < Float.MAX_VALUE) {
                //the y axis value
                paintGeneral.setTextSize(paintGeneral.getTextSize() / 2f);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (max)) + scaleLeftLabel, txtleftxl, textSize, paintGeneral);
                canvas.drawText(String.format(Aplicacion.fallbackLocale, "%.1f", scaleLeftFactor * (min)) + scaleLeftLabel, txtleftxl, h - 6f * dDensity, paintGeneral);
            }
        }
        // put segments track

        float previousMaxlen = 0f;
        // The path starts at x 0 on the first value of the first non-empty segment. Later segments
        // continue the same path, so the end of one segment is joined to the start of the next by
        // a straight line.
        for (float[] s : (ArrayList<float[]>) trkns)
            if (s.length > 0) {
                graph.moveTo(0, h - (margin * dDensity + (s[0] - min) * hSeg / ySpan));
                break;
            }
        for (int k = 0, len = trkes.size(); k < len; k++) {
            float[] trkesk = (float[]) trkes.get(k);
            float[] trknsk = (float[]) trkns.get(k);
            for (int i = 0, leni = trkesk.length; i < leni; i++) {
                // x is offset by the end of all earlier segments and then scaled so that maxlen
                // fills the width. y maps min to the bottom margin line and max to the top one,
                // with screen y pointing down. With h 640, margin 30 and density 1, hSeg is 580,
                // min lands at y 610 and max at y 30.
                graph.lineTo((trkesk[i] + previousMaxlen) * width / maxlen, h - (margin * dDensity + (trknsk[i] - min) * hSeg / ySpan));

            }
            // An empty segment leaves the offset unchanged, matching how maxlen was summed.
            previousMaxlen = trkesk.length > 0 ? previousMaxlen + trkesk[trkesk.length - 1] : previousMaxlen;
        }

        // Bottom labels are written only by the call that creates the bitmap, so series overlaid
        // later do not print them again. Values are scaled by axisBottomFactor, and each label is
        // moved 50 dp left of its gridline.
        if (!small && bmp == null) {
            float total = maxlen * axisBottomFactor;
            float labelShift = 50f * dDensity;
            float yBottom = h - textSize;
            canvas.drawText(axisBottomLabelFormatter.format(total) + axisBottomLabel, width - labelShift, yBottom, paintGeneral);
            canvas.drawText(axisBottomLabelFormatter.format(3f * total / 4f) + axisBottomLabel, width * 3 / 4f - labelShift, yBottom, paintGeneral);
            canvas.drawText(axisBottomLabelFormatter.format(total / 2f) + axisBottomLabel, width / 2f - labelShift, yBottom, paintGeneral);
            canvas.drawText(axisBottomLabelFormatter.format(total / 4f) + axisBottomLabel, width / 4f - labelShift, yBottom, paintGeneral);
        }

        //draw things
        canvas.drawPath(graph, paintColor);

        // Redrawing the same path shifted by one pixel thickens the 2 px stroke. Small charts get
        // two passes and others get three.
        graph.offset(1f, 1f);
        canvas.drawPath(graph, paintColor);
        if (!small) {
            graph.offset(1f, 1f);
            canvas.drawPath(graph, paintColor);
        }
        // The marker uses the same x scale as the path. Callers in this class always pass -1, so
        // no marker is drawn from here.
        if (pos > 0) {
            float xpos = width * pos / maxlen;

            canvas.drawLine(xpos, 1, xpos, h - 1, paintBlack);

        }
        canvas.restore();
        return (result);
    }


    /**
     * Computes the selected data series of a track and draws them into one bitmap
     * with {@link #drawChart}.
     *
     * @param track        The track to chart.
     * @param h            One side of the output bitmap in pixels.
     * @param w            The other side of the output bitmap in pixels.
     * @param hr           Include heart-rate series (only over time and when sensor data exists).
     * @param alt          Include elevation series.
     * @param vel          Include speed series.
     * @param pen          Include grade series.
     * @param option       {@code 0} for distance on the x axis, {@code 1} for time.
     * @param routeForView Pass {@code -1} to include all segments, or a segment index.
     * @return The chart bitmap, or {@code null} when no series was drawn.
     */
    public static Bitmap buildChart(Track track, int h, int w, boolean hr, boolean alt, boolean vel, boolean pen, int option, int routeForView) {
        String labelBottom;
        float factorBottom;
        AxisFormatter f;
        if (option == 0) {
            AppSettings settings = Aplicacion.instance.settings;
            labelBottom = settings.distanceUnit;
            factorBottom = (float) settings.distanceFactor;
            f = new AxisFormatter();
        } else {
            // x values are milliseconds, shown as hh:mm
            f = new AxisFormatter() {
                @Override
                public String format(float val) {
                    int h = (int) (val / (60f * 60f * 1000f));
                    return (String.format(Aplicacion.fallbackLocale, "%02d:%02d", h, ((int) (val) - h * 60 * 60 * 1000) / (60 * 1000)));

                }
            };
            labelBottom = "";
            factorBottom = 1f;
        }
        int my_w = w;
        int my_h = h;

        // my_w is made the longer side and passed as drawChart's h, which is the bitmap width. The
        // chart bitmap is therefore always landscape and never rotated.
        if (h > w) {
            my_w = h;
            my_h = w;
        }

        List route = track.getSegments();
        int segCount = route.size();
        ArrayList trkes = new ArrayList<>(segCount);
        ArrayList trkns = new ArrayList<>(segCount);
        float density = Aplicacion.instance.getResources().getDisplayMetrics().density;
        int maxpoints;

        int wr;
        if (routeForView == -1) {
            wr = track.size();
        } else {
            // route.get throws when routeForView is not a valid segment index.
            TrackPath tp = (TrackPath) route.get(routeForView);
            wr = tp.size();
        }
        // maxpoints is one more than the point count divided by 1000, so 2500 points give 3 and
        // anything under 1000 gives 1. When routeForView is set, only that segment's points are
        // counted.
        maxpoints = wr / 1000;
        maxpoints++;

        Bitmap ret;
        int seg_num;
        TrackSpeedCalculator.SegmentStats chartData;

        // Series are drawn in the order elevation, speed, grade, heart rate. The first one drawn
        // creates the bitmap and its grid, and each later one is overlaid on it. seg_num counts
        // only series actually drawn, so a series' colour and label column depend on which series
        // came before it.
        if (alt) {
            float maxalt = -Float.MAX_VALUE;
            float minalt = Float.MAX_VALUE;
            for (int n = 0; n < segCount; n++) {
                if (routeForView != -1 && n != routeForView) {
                    continue;
                }
                TrackPath tp = (TrackPath) route.get(n);
                chartData = ChartDataBuilder.buildBucketedSeries(tp.copyPoints(), option, maxpoints);
                trkes.add(chartData.xValues);
                trkns.add(chartData.yValues);
                if (chartData.maxValue > maxalt) {
                    maxalt = chartData.maxValue;
                }
                if (chartData.minValue < minalt) {
                    minalt = chartData.minValue;
                }
            }
            AppSettings settings = Aplicacion.instance.settings;
            ret = drawChart(null, density, settings.altitudeUnit, (float) settings.altitudeFactor, labelBottom, factorBottom, f, 0, trkes, trkns, my_w, my_h, maxalt, minalt, -1);
            seg_num = 1;
        } else {
            ret = null;
            seg_num = 0;
        }
        if (vel) {//speed now
            // The lists are reused for each series. drawChart only reads them during the call, so
            // clearing them afterwards does not affect a series already drawn.
            trkes.clear();
            trkns.clear();
            float maxvel = -Float.MAX_VALUE;
            float minvel = Float.MAX_VALUE;
            for (int i = 0; i < segCount; i++) {
                if (routeForView != -1 && i != routeForView) {
                    continue;
                }
                TrackPath tp = (TrackPath) route.get(i);

                chartData = ChartDataBuilder.buildSpeedByTime(tp.copyPoints(), option);
                trkes.add(chartData.xValues);
                trkns.add(chartData.yValues);
                if (chartData.maxValue > maxvel) {
                    maxvel = chartData.maxValue;
                }
                if (chartData.minValue < minvel) {
                    minvel = chartData.minValue;
                }
            }
            // pace units are charted as the matching speed unit
            String labelvel;
            float factorvel;
            // A pace setting is charted in the matching speed unit with a fixed factor. Any other
            // unit uses its own label and factor from the settings.
            switch (Aplicacion.instance.settings.speedUnit) {
                case "min/km":
                    labelvel = " km/h";
                    factorvel = 3.6f;
                    break;
                case "min/mi":
                    labelvel = " mph";
                    factorvel = 2.2369363f;
                    break;
                default:
                    labelvel = Aplicacion.instance.settings.speedUnit;
                    factorvel = (float) Aplicacion.instance.settings.speedFactor;
            }
            // The speed axis is always anchored at 0 rather than at the smallest speed.
            ret = drawChart(ret, density, labelvel, factorvel, labelBottom, factorBottom, f, seg_num, trkes, trkns, my_w, my_h, maxvel, 0f, -1);
            seg_num++;
        }
        if (pen) {// pendiente
            trkes.clear();
            trkns.clear();
            float maxpen = -Float.MAX_VALUE;
            float minpen = Float.MAX_VALUE;
            for (int i = 0; i < segCount; i++) {
                if (routeForView != -1 && i != routeForView) {
                    continue;
                }
                TrackPath tp = (TrackPath) route.get(i);
                chartData = ChartDataBuilder.buildSpeedByDistance(tp.copyPoints(), option);
                trkes.add(chartData.xValues);
                trkns.add(chartData.yValues);
                if (chartData.maxValue > maxpen) {
                    maxpen = chartData.maxValue;
                }
                if (chartData.minValue < minpen) {
                    minpen = chartData.minValue;
                }
            }

            // Grade values are multiplied by 100 in the labels and suffixed with " %".
            ret = drawChart(ret, density, " %", 100.0f, labelBottom, factorBottom, f, seg_num, trkes, trkns, my_w, my_h, maxpen, minpen, -1);

            seg_num++;
        }
        HeartRateZones stats = track.getHeartRateZones();
        // Heart rate is charted only over time (option 1) and only when sensor 0 statistics hold
        // data.
        if (hr && option == 1 && stats != null && stats.getStats(0).hasData()) {//pulso
            trkes.clear();
            trkns.clear();
            float maxbpm = -Float.MAX_VALUE;
            float minbpm = Float.MAX_VALUE;
            for (int i = 0; i < segCount; i++) {
                if (routeForView != -1 && i != routeForView) {
                    continue;
                }

                TrackPath tp = (TrackPath) route.get(i);
                chartData = ChartDataBuilder.buildConvertedSeries(0, tp.copyPoints(), option, maxpoints);
                trkes.add(chartData.xValues);
                trkns.add(chartData.yValues);
                if (chartData.maxValue > maxbpm) {
                    maxbpm = chartData.maxValue;
                }
                if (chartData.minValue < minbpm) {
                    minbpm = chartData.minValue;
                }
            }
            ret = drawChart(ret, density, " ", 1.0f, labelBottom, factorBottom, f, seg_num, trkes, trkns, my_w, my_h, maxbpm, minbpm, -1);

        }
        // Returns null only when no series flag was set, or when heart rate was the only one
        // requested and its conditions failed.
        return (ret);
    }


    /**
     * Calculates the geographic bounding box of all provided track paths.
     *
     * @param routes The list of {@link TrackPath}s to include.
     * @return A {@code double[4]} array of the form {@code [minLat, maxLat, minLng, maxLng]},
     *         or {@code null} if no points could be read.
     */
    public static double[] computeBounds(List routes) {
        double bounds[] = new double[4];
        // Integer extremes serve as sentinels. No real latitude or longitude reaches them, so a
        // bound still equal to one means no point was read.
        bounds[0] = Integer.MAX_VALUE;     // minLat
        bounds[1] = Integer.MIN_VALUE;     // maxLat
        bounds[2] = Integer.MAX_VALUE;     // minLon
        bounds[3] = Integer.MIN_VALUE;     // maxLon
        for (TrackPath t : (List<TrackPath>) routes) {
            try {
                for (TrackPoint2 tp : t.readPoints()) {
                    if (tp.longitude > bounds[3]) {
                        bounds[3] = tp.longitude;
                    }
                    if (tp.latitude > bounds[1]) {
                        bounds[1] = tp.latitude;
                    }
                    if (tp.longitude < bounds[2]) {
                        bounds[2] = tp.longitude;
                    }
                    if (tp.latitude < bounds[0]) {
                        bounds[0] = tp.latitude;
                    }
                }
            } finally {
                // This runs in finally so each path's read lock is released even when reading its
                // points throws.
                t.releaseReadLock();
            }
        }
        // in case no points are read
        for (int i = 0; i < 4; i++) {
            if (bounds[i] == Integer.MAX_VALUE || bounds[i] == Integer.MIN_VALUE) {
                bounds = null;
                break;
            }
        }
        return bounds;
    }

    /**
     * Orchestrates the complete HTML report generation:
     * <ol>
     *   <li>Creates the sub-directory {@code OruxMaps_<trackname>} under
     *       {@link AppSettings#reportsDir}, with a timestamp appended if it already exists.</li>
     *   <li>Writes a {@code doc.kml} file for the embedded Google Maps viewer.</li>
     *   <li>Writes {@code index.html} with the map canvas, chart images (calls
     *       {@link #buildChart} per metric and saves each as a PNG), statistics
     *       tables, and per-segment route tables.</li>
     *   <li>Zips the directory and deletes the loose files.</li>
     *   <li>Displays the zip path and shares the zip.</li>
     * </ol>
     *
     * @param track        The track to export.
     * @param routeForView Which segment to include; {@code -1} for all.
     */
    public static void writeHtmlReport(Track track, int routeForView) {
        String folderpath = Aplicacion.instance.settings.reportsDir;
        String folderName = "OruxMaps_" + FileUtils.trimString(track.getName());
        File hmtlFolder = new File(folderpath, folderName);
        // An existing folder is not reused. The current time in milliseconds is appended so an
        // earlier export is neither overwritten nor mixed in.
        if (hmtlFolder.exists()) {
            folderName = folderName + "_" + System.currentTimeMillis();
            hmtlFolder = new File(folderpath, folderName);
        }
        // The export ends without any message when the report folder cannot be created.
        if (!SafFileHelper.createDirectories(Aplicacion.instance, hmtlFolder)) {
            return;
        }
        File imagesFolder = new File(hmtlFolder, "images");
        SafFileHelper.createDirectories(Aplicacion.instance, imagesFolder);
        // the map page loads the track from this kml
        KmlWriter.exportTrackKml(hmtlFolder.getAbsolutePath(), track, false, "doc.kml", false, false, false);
        File destFile = new File(hmtlFolder, "index.html");

        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, destFile, false), "UTF8"))) {
            bw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
            bw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n");
            bw.write("<head>\n");
            bw.write("<meta name=\"author\" content=\"OruxMaps\"/>\n");
            bw.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");

            double[] bounds = computeBounds(track.getSegments());
            // The map script is written only when there is at least one point. The map is centred
            // on the middle of the bounding box.
            if (bounds != null) {
                bw.write("<script src=\"https://maps.googleapis.com/maps/api/js?v=3.exp&sensor=false\"></script>\n");
                bw.write("<script type=\"text/javascript\" src=\"https:www.trackviewer.example/geoxml3.js\"></script>\n");

                bw.write("<script type=\"text/javascript\">\n");
                bw.write("function initialize() {\n");

                bw.write("var centro = new google.maps.LatLng(" + ((bounds[1] + bounds[0]) / 2) + "," + ((bounds[3] + bounds[2]) / 2) + ");\n");
                bw.write("var mapOptions = { zoom : 11, center : centro};\n");
                bw.write("var map = new google.maps.Map(document.getElementById('map-canvas'), mapOptions);\n");
                bw.write("var kmlParser = new geoXML3.parser({ map : map });");
                // The relative path resolves next to index.html, so doc.kml must stay in the
                // report folder.
                bw.write("kmlParser.parse('./doc.kml');\n");
                bw.write("}\n");
                bw.write("google.maps.event.addDomListener(window, 'load', initialize);\n");
                bw.write("</script>\n");
            }
            bw.write(
                    "<style>"
                            + "#map-canvas {min-height: 480px; margin: 0px; padding: 0px; max-width: 80%;}"
                            + "</style>\n");
            bw.write("</head>\n");

            bw.write("<body>\n");
            bw.write("<div align=\"center\"><div id=\"map-canvas\"></div></div>");
            bw.write("<div align=\"center\">");
            bw.write(TrackReportHtml.buildTrackHtml(track, true));
            bw.write("</div>");

            int h = 640;
            int w = 800;

            String imageName = "graph1";
            Bitmap bmp;
            String msg = Aplicacion.instance.getString(R.string.alt) + ", " + Aplicacion.instance.getString(R.string.dc_velocidad) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            // The 800 and 640 arguments give an 800 x 640 landscape bitmap. Charts 1 to 6, 8 and 9
            // always set elevation, speed or grade, so buildChart returns a bitmap for them.
            bmp = buildChart(track, w, h, false, true, true, false, 0, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);

            imageName = "graph2";
            msg = Aplicacion.instance.getString(R.string.alt) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, true, false, false, 0, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);

            imageName = "graph3";
            msg = Aplicacion.instance.getString(R.string.dc_velocidad) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, false, true, false, 0, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);

            imageName = "graph4";
            msg = Aplicacion.instance.getString(R.string.dc_pendiente) + " (" + Aplicacion.instance.getString(R.string.over_dist) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, false, false, true, 0, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
            //Over time
            imageName = "graph5";
            msg = Aplicacion.instance.getString(R.string.alt) + ", " + Aplicacion.instance.getString(R.string.dc_velocidad) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, true, true, false, 1, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
            // altura
            imageName = "graph6";
            msg = Aplicacion.instance.getString(R.string.alt) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, true, false, false, 1, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
            // frecuencia cardiaca
            HeartRateZones stats = track.getHeartRateZones();
            if (stats != null && stats.getStats(0).hasData()) {

                imageName = "graph7";
                bmp = buildChart(track, w, h, true, false, false, false, 1, routeForView);
                msg = Aplicacion.instance.getString(R.string.graph_heart) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") ";
                // buildChart repeats the sensor check, so null here means nothing was drawn. The
                // heading and the image are then left out together.
                if (bmp != null) {
                    bw.write("<p align=\"center\">" + msg + "</p><br />");
                    bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
                    FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
                }
            }

            // velocidad
            imageName = "graph8";
            msg = Aplicacion.instance.getString(R.string.dc_velocidad) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, false, true, false, 1, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
            // pendiente del terreno
            imageName = "graph9";
            msg = Aplicacion.instance.getString(R.string.dc_pendiente) + " (" + Aplicacion.instance.getString(R.string.over_time) + ") ";
            bw.write("<p align=\"center\">" + msg + "</p><br />");
            bmp = buildChart(track, w, h, false, false, false, true, 1, routeForView);
            bw.write("<p align=\"center\"><img src=\"images/" + imageName + ".png\" align=\"center\" /></p><br /><br /><br />");
            FileUtils.saveBitmapPng(new File(imagesFolder, imageName + ".png"), bmp);
            bw.write("<p align=\"center\">" + Aplicacion.instance.getString(R.string.parciales) + "</p><br />");
            String table = TrackReportHtml.buildTableHtml(track);
            bw.write("<div align=\"center\">" + table + "</div><br />");
            if (track.getSegments().size() > 1) {
                bw.write("<h2 align=\"center\">" + Aplicacion.instance.getString(R.string.segmento) + "</h2><br />");
                bw.write("<div align=\"center\">");
                for (TrackPath tp : track.getSegments()) {
                    String tableSeg = TrackReportHtml.buildRouteHtml(tp);
                    bw.write(tableSeg);
                }
                bw.write("</div><br />");
            }
            bw.write("</body>\n");
            bw.write("</html>\n");
            // index.html must be fully on disk before the folder is zipped, because the writer is
            // only closed after this block.
            bw.flush();
            // The zip is placed next to the report folder and takes the folder's name.
            String fullzippedhtml = hmtlFolder.getParent() + File.separator + folderName + ".zip";
            File oFile = new File(fullzippedhtml);
            try {
                (new Unzipper()).zipFolder(hmtlFolder.getAbsolutePath(), oFile.getAbsolutePath(), true);
            } catch (Exception e) {
                Log.e("oruxmaps->", "error zipping-->" + track.getName());
                Aplicacion.instance.showToastResourceOnMain(R.string.stats_exported_ko, Toast.LENGTH_SHORT, 3);
                return;
            }
            // The loose files are deleted only after zipping has succeeded.
            SafFileHelper.deleteRecursive(Aplicacion.instance, hmtlFolder, true);
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.stats_exported_ok) + " :" + oFile.getAbsolutePath(), Toast.LENGTH_LONG, 1);
            FileUtils.scanMedia(oFile, Aplicacion.instance);
            shareFile(oFile);

        } catch (Exception e) {

            // Any exception while writing the report ends the export with the failure message, and
            // no zip is made.
            Aplicacion.instance.showToastResourceOnMain(R.string.stats_exported_ko, Toast.LENGTH_SHORT, 3);
        }
    }
}
