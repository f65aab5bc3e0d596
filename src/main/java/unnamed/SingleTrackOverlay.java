/*
 * Draws one track on the map canvas as precomputed paths plus waypoint markers and labels.
 * loadItems takes a snapshot of the map geometry and layers, cancels any earlier LoadTask and
 * submits a new one. buildSegments then projects track points into one Path per segment and
 * waypoints into pixels, and applySegments installs the result on the main thread and sets
 * drawing. draw renders the segments in view mode 1 and the markers and labels in mode 2, and does
 * nothing while drawing is false. The stroke width or dash effect follows the zoom scale given to
 * setZoomLevel.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public class SingleTrackOverlay extends AbstractMapOverlay {
    public final Aplicacion app = Aplicacion.instance;
    /**
     * Holds dash effects keyed by the zoom scale times ten, so each tenth of scale builds its
     * effect once.
     */
    public final SparseArray pathEffectCache = new SparseArray();
    public Track trackLayer;
    public LoadTask pendingTask;
    public Bitmap markerBitmap;
    public Track waypointLayer;
    /**
     * Replaced as a whole by applySegments; each path is stored relative to its own first pixel.
     */
    public Segment2[] segments;
    public float zoomScale = 1.0f;
    /**
     * Taken from the current layer's tileId in loadItems; draw uses it to thin out the distance
     * labels.
     */
    public int zoomCode;
    public float strokeScale;
    public float textOffsetY;
    public float markerOffsetX;
    public float markerTop;
    public boolean drawing;
    public boolean showLabels;
    public boolean drawLabels;
    public boolean fixedStroke;
    public boolean showTracks;
    public boolean advancedMode;
    public Paint labelPaint;
    public Paint labelStrokePaint;
    public Paint linePaint;
    public Paint haloPaint;

    public SingleTrackOverlay() {
        this.strokeScale = 1.0f;
    }

    /**
     * With fixedStroke the line gets a plain width scaled by 0.4; otherwise setZoomLevel switches
     * it to a dashed effect.
     */
    public SingleTrackOverlay(boolean fixedStroke) {
        super();
        this.fixedStroke = fixedStroke;
        this.strokeScale = 0.4f;
    }

    @Override
    public void draw(Canvas canvas, int viewMode, int originX, int originY, int mapWidth, int mapHeight, float correction, float scale) {
        float labelX;
        float labelY;
        List labels;
        int step;
        int i;
        if (!this.drawing) {
            return;
        }
        // Mode 1 draws the track lines and mode 2 the markers and labels; any other mode draws
        // nothing.
        switch (viewMode) {
            case 1:
                if (this.segments != null) {
                    for (Segment2 segment : this.segments) {
                        // The path is shifted into view coordinates for the draw and shifted back
                        // right after, so its stored coordinates stay relative to the segment's
                        // first point; for example, offsetX 500 with originX 300 moves it by +200
                        // and then by -200.
                        segment.path.offset(-originX + segment.offsetX, -originY + segment.offsetY);
                        // Paths whose bounds fall fully outside the clip are skipped.
                        if (!canvas.quickReject(segment.path, Canvas.EdgeType.BW)) {
                            canvas.drawPath(segment.path, this.linePaint);
                        }
                        segment.path.offset(originX - segment.offsetX, originY - segment.offsetY);
                    }
                }
                break;
            case 2:
                canvas.save();
                // Scaling the canvas by 1/scale while multiplying positions by scale keeps markers
                // and text at a constant screen size; with scale 2 the canvas is halved and each
                // offset doubled.
                float inverse = 1.0f / scale;
                canvas.scale(inverse, inverse);
                if (this.zoomCode > 7 && this.waypointLayer != null) {
                    labels = this.waypointLayer.getWaypoints();
                    int size = labels.size();
                    // Above zoom code 13 every waypoint is labelled, above 10 every fifth, and
                    // otherwise every tenth, starting at index step-1, so step 5 visits 4, 9, 14
                    // and so on. At zoom code 7 or below none of these are drawn.
                    step = this.zoomCode > 13 ? 1 : this.zoomCode > 10 ? 5 : 10;
                    for (i = step - 1; i < size; i += step) {
                        Waypoint waypoint = (Waypoint) labels.get(i);
                        canvas.save();
                        canvas.translate((waypoint.pixelX - originX) * scale, (waypoint.pixelY - originY) * scale);
                        // Rotating by correction after the translate turns each marker about its
                        // own anchor.
                        canvas.rotate(correction);
                        canvas.drawBitmap(this.markerBitmap, this.markerOffsetX, this.markerTop, null);
                        // Centres the name horizontally on the marker.
                        labelX = (-this.labelPaint.measureText(waypoint.getName())) / 2.0f;
                        canvas.drawText(waypoint.getName(), labelX, this.textOffsetY, this.labelPaint);
                        canvas.restore();
                    }
                }
                if (this.trackLayer != null && this.showTracks) {
                    labels = this.trackLayer.getWaypoints();
                    // Iterating backwards draws the first waypoints last, so they end up on top.
                    for (i = labels.size() - 1; i >= 0; i--) {
                        Waypoint info = (Waypoint) labels.get(i);
                        canvas.save();
                        canvas.translate((info.pixelX - originX) * scale, (info.pixelY - originY) * scale);
                        canvas.rotate(correction);
                        // Icons are created lazily on the first draw.
                        if (info.bitmap == null) {
                            info.createIcon(true);
                        }
                        canvas.drawBitmap(info.bitmap, -info.iconOffsetX, -info.iconOffsetY, null);
                        if (this.drawLabels) {
                            labelX = info.labelX - info.iconOffsetX;
                            labelY = info.labelY - info.iconOffsetY;
                            // The white stroked halo is drawn first and the text over it.
                            canvas.drawText(info.getName(), labelX, labelY, this.haloPaint);
                            canvas.drawText(info.getName(), labelX, labelY, this.labelStrokePaint);
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();
                break;
        }
    }

    @Override
    public void loadItems(MapSource source, int even_odd) {
        super.loadItems(source, even_odd);
        // Nothing is built when the base class leaves mapGeometry null.
        if (this.mapGeometry == null) {
            return;
        }
        this.zoomCode = this.mapSource.tiles[this.layerIndex].tileId;
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }
        // Fields are copied into finals so the background task works on the layers as they were at
        // submission, even if setTrackLayer changes them later.
        final MapGeometry geometry = this.mapGeometry;
        final Track track = this.trackLayer;
        final Track waypoints = this.waypointLayer;
        if (track != null) {
            // drawing stays false until applySegments installs the new paths, so the old segments
            // are not drawn in the meantime.
            this.drawing = false;
            LoadTask buildTask = new LoadTask() {
                @Override
                public void run() {
                    buildSegments(geometry, track, waypoints, this, true, true);
                }
            };
            this.pendingTask = buildTask;
            executor.submit(buildTask);
        }
    }

    @Override
    public void updatePaintColors() {
        // Width grows with the track-width setting and shrinks as zoomScale grows; for example,
        // 0.4 * 10 / 2 gives 2.
        this.linePaint.setStrokeWidth(this.strokeScale * this.app.settings.trackWidth / this.zoomScale);
        this.linePaint.setColor(this.app.settings.trackColor);
    }

    @Override
    public int compareTo(Object obj) {
        return this.comparePriority((MapOverlay) obj);
    }

    public int comparePriority(MapOverlay overlay) {
        // Returns 250 minus the other overlay's priority; against another overlay at 250 the
        // result is 0.
        return 250 - overlay.getPriority();
    }

    @Override
    public void collectItems(List list, MapOverlay.ViewParams viewParams) {
        // Labels are collected only when showLabels is on and a track layer is set.
        if (this.showLabels && this.trackLayer != null) {
            this.trackLayer.collectVisible(list, viewParams);
        }
    }

    @Override
    public void init() {
        this.linePaint = new DashPaint();
        this.labelStrokePaint = new Paint(1);
        this.labelPaint = new Paint(1);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // -16777216 is opaque black, and Paint(1) sets the anti-alias flag.
        this.labelPaint.setColor(-16777216);
        this.labelPaint.setTextSize(Aplicacion.instance.settings.txtMult * 12.0f);
        this.labelStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelStrokePaint.setColor(-16777216);
        this.labelStrokePaint.setTextSize(Aplicacion.instance.settings.txtMult * 10.0f);
        this.haloPaint = new Paint(1);
        this.haloPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // -1 is opaque white; the stroke style makes this paint a halo drawn behind the label
        // text.
        this.haloPaint.setColor(-1);
        this.haloPaint.setTextSize(Aplicacion.instance.settings.txtMult * 10.0f);
        this.haloPaint.setStyle(Paint.Style.STROKE);
        this.haloPaint.setStrokeWidth(Aplicacion.instance.settings.txtMult * 2.0f);
        this.markerBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_km);
        // The marker is anchored at its bottom centre, and the text sits 0.56 of the marker height
        // above that anchor.
        this.markerOffsetX = (-this.markerBitmap.getWidth()) / 2.0f;
        this.markerTop = -this.markerBitmap.getHeight();
        this.textOffsetY = this.markerTop * 0.56f;
    }

    public Track getWaypoints() {
        return this.waypointLayer;
    }

    public void setShowLabels(boolean on) {
        this.showLabels = on;
    }

    /**
     * A non-null layer re-derives the distance waypoints and starts a rebuild; null only clears
     * the reference and leaves the existing segments in place.
     */
    public void setTrackLayer(Track popLayer, boolean showTracks, boolean advancedMode, boolean drawLabels) {
        this.showTracks = showTracks;
        this.advancedMode = advancedMode;
        this.trackLayer = popLayer;
        this.drawLabels = drawLabels;
        if (popLayer != null) {
            this.updateTrackLayer();
            this.loadItems(this.mapSource, this.layerIndex);
        }
    }

    @Override
    public int getPriority() {
        return 250;
    }

    public final void updateTrackLayer() {
        // Distance waypoints exist only in advanced mode; otherwise draw skips them.
        this.waypointLayer = this.advancedMode ? TrackImport.splitTrackByDistance(this.trackLayer) : null;
    }

    /**
     * Builds the new segment array locally and hands it over through applySegments, so it can run
     * on the executor thread.
     */
    public void buildSegments(final MapGeometry geometry, final Track track, final Track waypoints, final LoadTask task, final boolean projectWaypoints, final boolean postToMainThread) {
        int[] pixelBuffer = new int[2];
        int[] pointBuffer = new int[2];
        List<TrackPath> trackPaths = track.getSegments();
        int pathCount = trackPaths.size();
        Segment2[] segments = new Segment2[pathCount];
        for (int segmentIndex = 0; segmentIndex < pathCount; segmentIndex++) {
            TrackPath segment = trackPaths.get(segmentIndex);
            segments[segmentIndex] = new Segment2();
            int pointCount = segment.size();
            // Segments with one point or none stay as empty paths and never call readPoints.
            if (pointCount <= 1) {
                continue;
            }
            List<TrackPoint2> pointList = segment.readPoints();
            // Keeps at most about decimation points per segment. For example, 1000 points with
            // decimation 200 gives step 6, and 50 points gives step 1, which keeps every point. A
            // decimation of zero throws ArithmeticException.
            int step = pointCount / Aplicacion.instance.settings.decimation + 1;
            TrackPoint2 first = pointList.get(0);
            geometry.latLonToPixel(first.latitude, first.longitude, pixelBuffer);
            // Coordinates are relative to the first point's pixel, which is stored as offsetX and
            // offsetY for draw to translate by.
            segments[segmentIndex].path.moveTo(0.0f, 0.0f);
            segments[segmentIndex].offsetX = pixelBuffer[0];
            segments[segmentIndex].offsetY = pixelBuffer[1];
            pointBuffer[0] = pixelBuffer[0];
            pointBuffer[1] = pixelBuffer[1];
            for (int pointIndex = step; pointIndex < pointCount; pointIndex += step) {
                TrackPoint2 point = pointList.get(pointIndex);
                geometry.latLonToPixel(point.latitude, point.longitude, pixelBuffer);
                // Points that land on the same pixel as the last added point are dropped.
                if (pixelBuffer[0] != pointBuffer[0] || pixelBuffer[1] != pointBuffer[1]) {
                    segments[segmentIndex].path.lineTo(pixelBuffer[0] - segments[segmentIndex].offsetX, pixelBuffer[1] - segments[segmentIndex].offsetY);
                    pointBuffer[0] = pixelBuffer[0];
                    pointBuffer[1] = pixelBuffer[1];
                }
            }
            // The last point is always appended, even if the stride skipped it or it repeats a
            // pixel.
            TrackPoint2 last = pointList.get(pointCount - 1);
            geometry.latLonToPixel(last.latitude, last.longitude, pixelBuffer);
            segments[segmentIndex].path.lineTo(pixelBuffer[0] - segments[segmentIndex].offsetX, pixelBuffer[1] - segments[segmentIndex].offsetY);
            // Called only for segments whose points were read above.
            segment.releaseReadLock();
        }
        // Cancellation is checked between phases, so an outdated build stops early and never
        // replaces newer segments.
        if (task != null && task.isCancelled()) {
            return;
        }
        if (projectWaypoints) {
            List<Waypoint> trackPoints = track.getWaypoints();
            for (int i = 0; i < trackPoints.size(); i++) {
                trackPoints.get(i).projectInto(geometry, pixelBuffer);
            }
        }
        if (task != null && task.isCancelled()) {
            return;
        }
        if (waypoints != null) {
            List<Waypoint> waypointInfos = waypoints.getWaypoints();
            for (int i = 0; i < waypointInfos.size(); i++) {
                waypointInfos.get(i).projectInto(geometry, pixelBuffer);
            }
        }
        if (task != null && task.isCancelled()) {
            return;
        }
        // The swap into the overlay runs on the main thread when postToMainThread is set, and
        // otherwise runs inline on the calling thread.
        Runnable runnable = () -> SingleTrackOverlay.this.applySegments(task, segments);
        if (postToMainThread) {
            this.app.runOnMainThread(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float scale, boolean isPinchGesture) {
        this.zoomScale = scale;
        // With fixedStroke only the width is rescaled; otherwise the cached or newly built dash
        // effect for this scale is applied.
        if (this.fixedStroke) {
            this.linePaint.setStrokeWidth(this.strokeScale * this.app.settings.trackWidth / scale);
        } else {
            this.updatePathEffect();
        }
    }

    public final void applySegments(LoadTask task, Segment2[] newSegments) {
        // Checked again because the task may have been cancelled after its runnable was posted.
        if (task != null && task.isCancelled()) {
            return;
        }
        this.segments = newSegments;
        this.drawing = true;
        // Posts EventType(0) on the app event bus once the new segments are in place.
        this.app.eventBus.post(new EventType(0));
    }

    public final void updatePathEffect() {
        // The scale is truncated to tenths, so 1.57 and 1.5 both give key 15 and share one effect.
        int cacheKey = (int) (this.zoomScale * 10.0);
        ComposePathEffect cachedEffect = (ComposePathEffect) this.pathEffectCache.get(cacheKey);
        if (cachedEffect != null) {
            this.linePaint.setPathEffect(cachedEffect);
            return;
        }
        // Dash spacing is txtMult*10/zoomScale and corner radius is txtMult*5/zoomScale, so
        // both shrink as the zoom grows.
        PathDashPathEffect dashEffect = new PathDashPathEffect(this.createDashPath(new Path(), this.zoomScale, 3.0f), Aplicacion.instance.settings.txtMult * 10.0f / this.zoomScale, 0.0f, PathDashPathEffect.Style.ROTATE);
        ComposePathEffect pathEffect = new ComposePathEffect(dashEffect, new CornerPathEffect(Aplicacion.instance.settings.txtMult * 5.0f / this.zoomScale));
        this.pathEffectCache.put(cacheKey, pathEffect);
        this.linePaint.setPathEffect(pathEffect);
    }

    public static class Segment2 {
        public final Path path = new Path();
        public int offsetX;
        public int offsetY;
    }
}
