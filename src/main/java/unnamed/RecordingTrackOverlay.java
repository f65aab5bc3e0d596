package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The track being recorded: its line, waypoints and extremes over the map. TrackLogger adds each
 * new point with addPathPoint; the whole line is rebuilt when the map, the layer or the track
 * changes.
 */
public class RecordingTrackOverlay extends MarkerOverlay {
    public static final int PRIORITY = 500;
    public Track track;
    /**
     * The line in map pixels of the current layer.
     */
    public Path path = new Path();
    public Paint pathPaint;
    public LoadTask pendingTask;

    public RecordingTrackOverlay() {
        drawing = true;
    }

    public void setTrack(Track track) {
        this.track = track;
        loadItems(null, -1);
    }

    /**
     * Extends the line to a new point in map pixels; a new segment starts a new sub-path.
     */
    public synchronized void addPathPoint(int x, int y, boolean newSegment) {
        if (newSegment || path.isEmpty()) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    /**
     * Drops the drawn line; it comes back with the next rebuild.
     */
    public synchronized void clear() {
        path = new Path();
    }

    @Override
    public void init() {
        super.init();
        pathPaint = new DashPaint();
    }

    @Override
    public void updatePaintColors() {
        super.updatePaintColors();
        AppSettings settings = Aplicacion.instance.settings;
        pathPaint.setColor(settings.trackColor);
        pathPaint.setStrokeWidth(settings.trackWidth / zoomLevel);
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean update) {
        super.setZoomLevel(zoomLevel, update);
        if (pathPaint != null) pathPaint.setStrokeWidth(Aplicacion.instance.settings.trackWidth / zoomLevel);
    }

    /**
     * Projects the track's points and waypoints on the current layer in the background and swaps
     * the new line in on the main thread.
     */
    @Override
    public void loadItems(MapSource map, int zoomIndex) {
        super.loadItems(map, zoomIndex);
        final MapGeometry geometry = mapGeometry;
        final Track current = track;
        if (geometry == null || current == null) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new LoadTask() {
            @Override
            public void run() {
                Path newPath = new Path();
                int[] xy = new int[2];
                List<TrackPath> segments = new ArrayList<>(current.getSegments());
                for (TrackPath segment : segments) {
                    List<TrackPoint2> points = segment.getPoints();
                    int n = points.size();
                    for (int i = 0; i < n && !cancelled; i++) {
                        TrackPoint2 p = points.get(i);
                        geometry.latLonToPixel(p.latitude, p.longitude, xy);
                        if (i == 0) newPath.moveTo(xy[0], xy[1]);
                        else newPath.lineTo(xy[0], xy[1]);
                    }
                }
                for (Waypoint w : new ArrayList<>(current.getWaypoints())) {
                    w.projectInto(geometry, xy);
                }
                for (Waypoint w : new Waypoint[]{current.maxAltWaypoint, current.minAltWaypoint, current.maxSpeedWaypoint}) {
                    if (w != null) w.projectInto(geometry, xy);
                }
                if (cancelled) return;
                Aplicacion.instance.runOnMainThread(() -> {
                    if (cancelled) return;
                    synchronized (RecordingTrackOverlay.this) {
                        path = newPath;
                    }
                    Aplicacion.instance.eventBus.post(new EventType(0));
                });
            }
        };
        executor.submit(pendingTask);
    }

    /**
     * Pass 1 draws the line, pass 2 the waypoints and the extremes.
     */
    @Override
    public void draw(Canvas canvas, int pass, int left, int top, int width, int height, float rotation, float scale) {
        Track current = track;
        if (!drawing || current == null || mapGeometry == null) {
            return;
        }
        if (pass == 1) {
            synchronized (this) {
                path.offset(-left, -top);
                canvas.drawPath(path, pathPaint);
                path.offset(left, top);
            }
        } else if (pass == 2) {
            drawMarkers(new ArrayList<>(current.getWaypoints()), canvas, left, top, rotation, zoomLevel);
            drawSpecialMarkers(current, canvas, left, top, rotation, zoomLevel);
        }
    }

    @Override
    public void collectItems(List toCollect, MapOverlay.ViewParams params) {
        Track current = track;
        if (current == null || !drawing) return;
        for (Waypoint w : new ArrayList<>(current.getWaypoints())) {
            if (w.isVisibleIn(params)) toCollect.add(w);
        }
    }

    @Override
    public int getMarkerIconResId() {
        return R.drawable.bola_36;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public int compareTo(Object other) {
        return PRIORITY - ((MapOverlay) other).getPriority();
    }
}
