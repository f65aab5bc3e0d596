/*
 * Map overlay that lets the user draw shapes and waypoints into an in-memory Track. Touch
 * callbacks start or extend segments or drop waypoints, depending on mode, and each action pushes
 * an UndoKind onto actionHistory for undo to reverse. segmentPaths holds one screen Path per track
 * segment, each relative to its own offset. Touch methods extend the last path directly, while
 * loadItems rebuilds every path on a background task and swaps them in on the main thread, with
 * ready blocking draw meanwhile. draw strokes segments on layer 1 and waypoint icons on layer 2.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Creation and management of a path
 */
public class PathDrawer extends AbstractMapOverlay {
    /**
     * Shared application instance, used for settings, the event bus and posting work to the main
     * thread.
     */
    public final Aplicacion app = Aplicacion.instance;
    public Track track;
    /**
     * Scratch output of pixelToLatLon, reused by every touch method that converts a touch into a
     * point.
     */
    public final double[] lastPoint = new double[]{0, 0};
    /**
     * Last touched pixel. Moves whose Manhattan distance from it is under 5 are ignored, and
     * closeSegment zeroes it.
     */
    public final int[] lastScreenPoint = new int[]{0, 0};
    // drawing mode: below 2 segments are drawn by dragging, 2 adds POIs, above 2 adds segment points
    public int mode = 0;
    public boolean inSegment;
    /**
     * Stack of UndoKind entries, one per undoable action; undo pops from the end.
     */
    public final ArrayList actionHistory = new ArrayList<>();
    public Paint textPaint, linePaint, fillPaint;
    public CancellableTask pendingTask;
    /**
     * False while loadItems rebuilds the paths; draw does nothing until deliver sets it back.
     */
    public boolean ready = true;
    public float lineWidth = Aplicacion.instance.settings.trackLineWidth;
    public int lineColor = 0xFFFFFFFF;
    public int segmentColor = 0xA0FFFFFF;
    /**
     * Symbol given to every POI created by addPoi.
     */
    public int symbolId;

    /**
     * When true, closeSegment joins the segment back to its first point and fills it; setMode sets
     * it for modes 1, 4 and 6.
     */
    public boolean drawingEnabled;
    /**
     * Replaced by a new list on each change (syncPaths, discardSegment, deliver) rather than
     * edited in place.
     */
    public ArrayList segmentPaths;

    /**
     * Path coordinates are relative to offsetX/offsetY, the pixel of the segment's first point.
     * The instance is locked whenever its path is changed or drawn.
     */
    public static class ScreenPath {
        public int offsetX, offsetY;
        public final Path path = new Path();
    }

    @Override
    public void init() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new DashPaint();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        track = new Track();
        track.setFolder(WptFolders.validFolder("--?"));
        segmentPaths = new ArrayList<>();
        syncPaths();
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((MapOverlay) another);
    }

    public int comparePriority(MapOverlay another) {
        // Positive when the other overlay's priority is below 1050, zero when it is equal.
        return 1050 - another.getPriority();
    }

    @Override
    public int getPriority() {
        return 1050;
    }

    public enum UndoKind {SEGMENT, POI, BOTH_SEG_POI, POINT, BOTH_POINT_POI}

    /**
     * Only the drag modes below 2 start a segment on touch down; the point modes start one on
     * drag.
     */
    public void onTouchDown(int[] coords) {
        if (mapGeometry == null) return;
        if (mode < 2)
            startSegment(coords);
    }

    public void onTouchDrag(int[] coords) {
        if (mapGeometry == null) return;
        // From (100,100), a move to (102,102) has distance 4 and is ignored, while (103,102) has
        // distance 5 and is processed.
        if (Math.abs(lastScreenPoint[0] - coords[0]) + Math.abs(lastScreenPoint[1] - coords[1]) < 5)
            return;
        boolean continueSegment = true;
        // Modes above 2 add one point per touch. extendSegment returns false when the touch closed
        // the shape near its first point, and that also suppresses the POI below.
        if (mode > 2) {
            if (inSegment)
                continueSegment = extendSegment(coords);
            else
                startSegment(coords);
        }
        if (mode == 2 || mode > 4) {
            if (continueSegment) {
                addPoi(coords);
            }
        }
        // One history entry matches what this call added, so in modes 5 and up a closing touch
        // records only POINT. Modes below 2 record nothing here; finishSegment records them.
        if (mode == 2)
            actionHistory.add(UndoKind.POI);
        else if (mode == 3 || mode == 4)
            actionHistory.add(UndoKind.POINT);
        else if (mode > 4) {
            if (continueSegment)
                actionHistory.add(UndoKind.BOTH_POINT_POI);
            else
                actionHistory.add(UndoKind.POINT);
        }
    }

    public void onTouchMove(int[] coords) {
        if (mapGeometry == null) return;
        if (Math.abs(lastScreenPoint[0] - coords[0]) + Math.abs(lastScreenPoint[1] - coords[1]) < 5)
            return;
        if (mode < 2)
            extendSegment(coords);
    }

    /**
     * POI kinds remove the last waypoint, SEGMENT kinds drop the last segment, and POINT kinds
     * drop the last point; combined kinds do both.
     */
    public void undo() {
        if (mapGeometry == null) return;
        int count = actionHistory.size();
        if (count == 0) return;
        UndoKind kind = (UndoKind) actionHistory.get(count - 1);
        if (kind == UndoKind.POI || kind == UndoKind.BOTH_SEG_POI || kind == UndoKind.BOTH_POINT_POI) {
            List<Waypoint> wpts;
            wpts = track.getWaypoints();
            if (!wpts.isEmpty())
                removePoint(wpts.get(wpts.size() - 1));
        }
        if (kind == UndoKind.SEGMENT || kind == UndoKind.BOTH_SEG_POI)
            discardSegment();
        if (kind == UndoKind.POINT || kind == UndoKind.BOTH_POINT_POI)
            removeLastPoint();
        // The entry is popped even when there was nothing left to remove.
        actionHistory.remove(count - 1);
    }

    /**
     * The waypoint list is copied, edited and set back. A non-negative id marks a stored waypoint,
     * which is also deleted from the repository.
     */
    public final void removePoint(Waypoint point) {
        List<Waypoint> newLst = new ArrayList<>(track.getWaypoints());
        newLst.remove(point);
        track.setWaypoints(newLst);
        if (point.id > -1)
            TrackRepository.delete(point);
    }

    public void editWaypoint(Waypoint point) {
        MapGeometry proj = mapGeometry;
        if (proj == null) return;
        if (point != null) {
            // The waypoint is projected into the current map pixels first, so layer 2 can place it
            // without waiting for loadItems.
            point.projectInto(proj, new int[2]);
            point.markerType = Waypoint.OVERLAY.EDITABLE;
            track.addWaypoint(point, true);
        }
    }

    /**
     * Returns false when a drag-mode segment had fewer than 3 points. Its points and last screen
     * path are cleared, and it is removed unless it is the only segment. Otherwise it returns
     * true.
     */
    public final boolean closeSegment() {
        inSegment = false;
        lastScreenPoint[0] = 0;
        lastScreenPoint[1] = 0;

        TrackPath segment = track.getCurrent();

        if (mode < 2 && segment.size() < 3) {
            int cnt = track.getSegments().size();
            segment.setPoints(new ArrayList<>());
            ArrayList paths = segmentPaths;
            if (!paths.isEmpty()) {
                ScreenPath sp = (ScreenPath) paths.get(paths.size() - 1);
                synchronized (sp) {
                    sp.path.reset();
                }
            }
            // A lone segment is emptied rather than removed, so the track still has a current
            // segment.
            if (cnt > 1)
                discardSegment();
            return false;
        }

        // Draws the closing line back to the first point and appends that point again. For
        // example, points A, B, C become A, B, C, A, which undo then sees as an extra point.
        if (drawingEnabled) {
            ArrayList lst = segmentPaths;
            TrackPoint2 tp = segment.firstPoint();
            ScreenPath splnes = (ScreenPath) lst.get(lst.size() - 1);
            int[] x = new int[2];
            mapGeometry.latLonToPixel(tp.latitude, tp.longitude, x);
            synchronized (splnes) {
                splnes.path.lineTo(x[0] - splnes.offsetX, x[1] - splnes.offsetY);
            }
            // close the shape with its first point
            segment.appendPoint(tp, true);
            segment.colorIndex = segmentColor;
            segment.closed = true;
            segment.fillEnabled = true;
            segment.closedLoop = true;
            segment.closed = true;

        }
        return true;
    }

    /**
     * Removes the last track segment and its screen path together, then syncPaths realigns the two
     * counts. Nothing changes when the track has no segments.
     */
    public final void discardSegment() {
        inSegment = false;
        ArrayList<ScreenPath> lst = new ArrayList<>(segmentPaths);
        List<TrackPath> segments;
        segments = track.getSegments();
        int cnt = segments.size();
        int n = lst.size();
        if (cnt > 0) {
            track.removeLastSegment();
            if (n > 0)
                lst.remove(n - 1);
            segmentPaths = lst;
            syncPaths();
        }
    }

    /**
     * A single-point segment is discarded whole. Otherwise the last point goes, the shape is
     * reopened, and loadItems rebuilds every path from the track, because the incremental Path
     * cannot drop its last line.
     */
    public final void removeLastPoint() {
        TrackPath segment = track.getCurrent();
        int cnt = segment.size();
        if (cnt == 1) {
            discardSegment();
        } else if (cnt > 0) {
            segment.removePoint(cnt - 1);
            segment.closed = false;
            segment.fillEnabled = false;
            segment.closedLoop = false;
            loadItems(null, -1);
        }
    }

    public final synchronized boolean extendSegment(int[] coords) {
        // Auto-close applies only in modes 4 and 6 and only once the segment has more than 2
        // points.
        if ((mode == 4 || mode == 6) && track.getCurrent().size() > 2) {
            // The closing box is 32 density units on each axis; at density 2.0 that is 64 pixels.
            int distance = (int) (Aplicacion.instance.settings.density * 32.0f);
            GeoPoint firstP = track.getCurrent().firstPoint();
            if (firstP != null) {
                int[] firstPix = mapGeometry.latLonToPixel(firstP.latitude, firstP.longitude, new int[2]);
                // touching near the first point closes the segment
                if (Math.abs(firstPix[0] - coords[0]) < distance && Math.abs(firstPix[1] - coords[1]) < distance) {
                    closeSegment();
                    return false;
                }
            }
        }
        mapGeometry.pixelToLatLon(coords[0], coords[1], lastPoint);
        // Elevations not above -9999 are stored as 0.
        float ele = CompositeElevationProvider.getDefault().getElevation(lastPoint[0], lastPoint[1]);
        track.getCurrent().appendPoint(new TrackPoint2(lastPoint[1], lastPoint[0], (ele > -9999.0f ? ele : 0), 0), true);
        List<ScreenPath> lst = segmentPaths;
        ScreenPath splnes = lst.get(lst.size() - 1);
        synchronized (splnes) {
            // Lines are added relative to the path's offset, matching the coordinates loadItems
            // produces.
            splnes.path.lineTo(coords[0] - splnes.offsetX, coords[1] - splnes.offsetY);
        }
        lastScreenPoint[0] = coords[0];
        lastScreenPoint[1] = coords[1];
        return true;
    }

    /**
     * Builds a closed ring of count points at distance radius, the n-th at bearing n*360/count +
     * startBearing, mod 360. Count 4 with start 45 gives 45, 135, 225 and 315. Counts above 360
     * are ignored, and count 0 leaves an empty segment.
     */
    public void addCircle(double radius, int count, double startBearing, double centerLon, double centerLat, boolean filled) {
        if (mapGeometry == null) return;
        if (count > 360) return;
        TrackPath segment = track.startNewSegment();
        CompositeElevationProvider elevation = CompositeElevationProvider.getDefault();
        for (int n = 0; n < count; n++) {
            double[] pos = GeoMath.destinationPoint(centerLon, centerLat, (n * 360.0 / count + startBearing) % 360.0, radius);
            float ele = elevation.getElevation(pos[0], pos[1]);
            segment.appendPoint(new TrackPoint2(pos[1], pos[0], (ele > -9999.0f ? ele : 0), 0), false);
        }
        TrackPoint2 first = segment.firstPoint();
        // Repeating the first point closes the ring; the first point is null when count is 0.
        if (first != null) {
            segment.appendPoint(first, false);
        }
        if (filled) {
            segment.colorIndex = segmentColor;
        }
        segment.closed = true;
        segment.fillEnabled = filled;
        segment.closedLoop = true;
        segment.closed = true;
        segment.lineColor = lineColor;
        segment.lineWidth = lineWidth;
        actionHistory.add(UndoKind.SEGMENT);
    }

    /**
     * syncPaths must run after the new segment is created, so that the last path belongs to it.
     * The path's offset is then anchored at the touch pixel, so it begins at (0,0).
     */
    public final void startSegment(int[] coords) {
        inSegment = true;
        mapGeometry.pixelToLatLon(coords[0], coords[1], lastPoint);
        float ele = CompositeElevationProvider.getDefault().getElevation(lastPoint[0], lastPoint[1]);
        track.startNewSegment();
        TrackPath segment = track.getCurrent();
        segment.lineColor = lineColor;
        segment.lineWidth = lineWidth;
        segment.setName("");
        segment.appendPoint(new TrackPoint2(lastPoint[1], lastPoint[0], (ele > -9999.0f ? ele : 0), 0), true);
        syncPaths();
        List<ScreenPath> lst = segmentPaths;
        ScreenPath splnes = lst.get(lst.size() - 1);
        synchronized (splnes) {
            splnes.path.reset();
            lastScreenPoint[0] = coords[0];
            lastScreenPoint[1] = coords[1];
            splnes.offsetX = coords[0];
            splnes.offsetY = coords[1];
            splnes.path.moveTo(0, 0);
        }
    }

    public final void syncPaths() {
        ArrayList<ScreenPath> ol = new ArrayList<>(segmentPaths);
        // The path list is trimmed or padded to match the segment count. New entries stay empty
        // until loadItems fills them.
        while (ol.size() > track.getSegments().size())
            ol.remove(ol.size() - 1);
        while (track.getSegments().size() > ol.size())
            ol.add(new ScreenPath());
        segmentPaths = ol;
    }

    public final void addPoi(int[] coords) {
        mapGeometry.pixelToLatLon(coords[0], coords[1], lastPoint);
        float ele = CompositeElevationProvider.getDefault().getElevation(lastPoint[0], lastPoint[1]);
        Waypoint poi_tmp = new Waypoint(this.track, coords[0], coords[1], lastPoint[1], lastPoint[0], (ele > -9999.0f ? ele : 0), new Date(), symbolId, "", "");
        poi_tmp.markerType = Waypoint.OVERLAY.EDITABLE;
        track.addWaypoint(poi_tmp, false);
    }

    /**
     * Segments and paths are paired by index over the shorter list.
     */
    @Override
    public void draw(Canvas canvas, int layer, int originX, int originY, int width, int height, float rotation, float scale) {
        if (!ready) return;
        if (layer == 1) {
            List<ScreenPath> lst = segmentPaths;
            int requiredSize = lst.size();
            List<TrackPath> segments = track.getSegments();
            int currentSize = segments.size();
            for (int k = 0; k < requiredSize && k < currentSize; k++) {
                ScreenPath screenPath = lst.get(k);
                final Path p = screenPath.path;
                TrackPath segment = segments.get(k);
                linePaint.setColor(segment.lineColor);
                fillPaint.setColor(segment.colorIndex);
                linePaint.setStrokeWidth(segment.lineWidth / scale);
                //synchronize segment to avoid abort
                synchronized (screenPath) {
                    // Shifts the relative path to screen coordinates, draws it and shifts it back
                    // under the lock, so stored coordinates stay offset-relative. With offset 500
                    // and origin 400, it moves by +100 and then by -100.
                    p.offset(-originX + screenPath.offsetX, -originY + screenPath.offsetY);
                    if (!canvas.quickReject(p, Canvas.EdgeType.BW)) {
                        if (segment.fillEnabled)
                            canvas.drawPath(p, fillPaint);
                        canvas.drawPath(p, linePaint);
                    }
                    p.offset(originX - screenPath.offsetX, originY - screenPath.offsetY);
                }

            }
        } else if (layer == 2) {
            // The canvas is scaled by 1/scale while positions are multiplied by scale, so icons
            // and text keep a constant screen size while their positions follow the map.
            canvas.save();
            float k = 1.0f / scale;
            canvas.scale(k, k);
            for (Waypoint wp : track.getWaypoints()) {
                canvas.save();
                canvas.translate((wp.pixelX - originX) * scale, (wp.pixelY - originY) * scale);
                canvas.rotate(rotation);
                // Icons are created lazily on first draw.
                if (wp.bitmap == null) wp.createIcon(true);
                canvas.drawBitmap(wp.bitmap, -wp.iconOffsetX, -wp.iconOffsetY, null);
                if (app.settings.appWptName)
                    canvas.drawText(wp.getName(), (wp.labelX - wp.iconOffsetX), (wp.labelY - wp.iconOffsetY), textPaint);
                canvas.restore();
            }
            canvas.restore();
        }
    }

    @Override
    public void setDrawing(boolean enable) {
    }

    public void setDrawingEnabled(boolean enable) {
        drawingEnabled = enable;
    }

    /**
     * A pending rebuild is cancelled so that only the latest result is delivered.
     */
    @Override
    public void loadItems(MapSource source, int totalWaypoints) {
        super.loadItems(source, totalWaypoints);
        if (mapGeometry == null) return;
        ready = false;
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        final MapGeometry proj = mapGeometry;
        // The projection, track and segment list are captured, so the task works on the state as
        // it was at submit time.
        final Track trk = track;
        final List<TrackPath> segments = trk.getSegments();
        pendingTask = new CancellableTask() {
            public final void deliver(final ArrayList paths) {
                if (cancelled) return;
                // syncPaths trims or pads the delivered list to the current segment count, in case
                // segments changed while the task ran.
                segmentPaths = paths;
                syncPaths();
                ready = true;
                app.eventBus.post(new EventType(0));

            }

            @Override
            public void run() {
                final ArrayList paths = new ArrayList<>();
                int[] lastPix = new int[2];
                int[] buff = new int[2];
                for (TrackPath seg : segments) {
                    ScreenPath stpl = new ScreenPath();
                    paths.add(stpl);
                    GeoPoint p = seg.firstPoint();
                    // When a segment has no first point, its offset stays 0 and lastPix keeps the
                    // previous segment's pixel.
                    if (p != null) {
                        proj.latLonToPixel(p.latitude, p.longitude, buff);
                        lastPix[0] = stpl.offsetX = buff[0];
                        lastPix[1] = stpl.offsetY = buff[1];
                    }
                    try {
                        TrackPoint2 trkp;
                        Iterator<TrackPoint2> ptIt = seg.readPoints().iterator();
                        while (ptIt.hasNext()) {
                            trkp = ptIt.next();
                            proj.latLonToPixel(trkp.latitude, trkp.longitude, buff);
                            // Points that project onto the previous pixel are skipped; the first
                            // point always matches its offset, so it adds no line.
                            if (buff[0] != lastPix[0] || buff[1] != lastPix[1]) {
                                stpl.path.lineTo(buff[0] - stpl.offsetX, buff[1] - stpl.offsetY);
                                lastPix[0] = buff[0];
                                lastPix[1] = buff[1];
                            }
                        }
                    } finally {
                        // The read lock is released even if projecting a point throws.
                        seg.releaseReadLock();
                    }
                }
                // Cancellation is checked between stages; deliver checks it again because cancel
                // can arrive after the post.
                if (cancelled) return;
                //reproject pois
                for (Waypoint wp : trk.getWaypoints())
                    wp.projectInto(proj, buff);
                if (cancelled) return;
                app.runOnMainThread(() -> deliver(paths));
            }
        };
        executor.submit(pendingTask);
    }

    @Override
    public void setZoomLevel(float zoom, boolean finished) {
        linePaint.setStrokeWidth(app.settings.trackLineWidth / zoom);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setMode(int nmode) {
        if (mapGeometry == null) return;
        if (inSegment) {
            // A successful close in modes 4 and 6 appended the first point again, and POINT lets
            // undo remove that closing point.
            if (closeSegment() && (mode == 4 || mode == 6)) {
                actionHistory.add(UndoKind.POINT);
            }
        }
        mode = nmode;
        setDrawingEnabled(mode == 1 || mode == 4 || mode == 6);
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setSegmentColor(int color) {
        segmentColor = color;
    }

    public void finishSegment() {
        if (mapGeometry == null) return;
        // Drag modes record the whole segment as one SEGMENT entry, and only when it survived
        // closeSegment.
        if (mode < 2 && closeSegment())
            actionHistory.add(UndoKind.SEGMENT);
    }

    public void setSymbolId(int id) {
        symbolId = id;
    }

    public Track getTrack() {
        return track;
    }

    public boolean isIdle() {
        return mode < 2;
    }

    /**
     * The old track is captured before being replaced, and its waypoints are deleted from the
     * repository on the worker pool. History and paths then start empty.
     */
    public void reset() {
        super.reset();
        if (mapGeometry == null) return;

        if (!track.getWaypoints().isEmpty()) {
            Track toDel = this.track;
            Aplicacion.instance.getWorkerPool().execute(() -> clearTrack(toDel));
        }
        this.track = new Track();
        track.setFolder(WptFolders.validFolder("--?"));
        actionHistory.clear();
        segmentPaths = new ArrayList<>();
        syncPaths();
    }

    public static void clearTrack(Track track) {
        TrackRepository.deleteList(track.getWaypoints());
    }
}
