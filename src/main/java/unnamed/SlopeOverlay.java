/*
 * Draws a track on the map with each stretch coloured by its slope, plus distance markers and
 * waypoints. setTrack stores the track and flags and calls loadItems, which cancels any earlier
 * job and hands a LoadTask to the executor. On the worker, computeSegments turns each SlopeSegment
 * into a Path relative to its first pixel and projects the waypoints. It then posts applyResult to
 * the main thread, which stores the paths, turns drawing on and posts an event. draw renders the
 * paths in pass 1 and the icons in pass 2; nothing is drawn while `drawing` is false.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.util.Iterator;
import java.util.List;

public class SlopeOverlay extends AbstractMapOverlay {
    public Track track;
    public Track filteredTrack;
    /**
     * Holds the track's TrackPath segments; SlopeSegment.iSegStart..iSegEnd index into this list.
     */
    public List pendingSegments;
    /**
     * Holds one SlopeSegment per coloured stretch; each produces one SegmentPath at the same
     * position.
     */
    public List trackList;
    public LoadTask pendingTask;
    public boolean drawing;
    public boolean showWaypoints;
    /**
     * -1 means no stretch is highlighted.
     */
    public int highlightIndex;
    public Bitmap markerBitmap;
    public int zoomLevel;
    public boolean useFilter;
    public Paint dashPaint;
    public Paint pathPaint;
    public Paint outlinePaint;
    public Paint labelPaint;
    public Paint strokePaint;
    public final Aplicacion app = Aplicacion.instance;
    /**
     * Stroke widths and the corner radius are divided by this, so lines keep a steady on-screen
     * width when the canvas is scaled.
     */
    public float zoomScale = 1.0F;
    /**
     * Built on a worker thread and assigned only on the main thread, in applyResult.
     */
    public SlopeOverlay.SegmentPath[] segments;
    /**
     * Set in init so the marker bitmap is centred horizontally and sits above its point.
     */
    public float markerOffsetX;
    public float markerOffsetY;
    public float labelOffsetY;
    public boolean showLabels;

    public SlopeOverlay() {
        this.highlightIndex = -1;
    }

    public static void computeSegmentsFor(SlopeOverlay overlay, MapGeometry geometry, List pendingSegments, List trackList, Track filteredTrack, LoadTask task) {
        overlay.computeSegments(geometry, pendingSegments, trackList, filteredTrack, task);
    }

    /**
     * The waypoints of the distance-split track are the markers drawn in pass 2. A null value,
     * when the filter is off, turns those markers off.
     */
    private void updateFilteredTrack() {
        this.filteredTrack = this.useFilter?TrackImport.splitTrackByDistance(this.track):null;
    }

    // pass 1 draws the slope segments, pass 2 the markers and waypoints
    @Override
    public void draw(Canvas canvas, int passId, int orgx, int orgy, int rasterY, int rasterWidth, float mlonlat, float mscale) {
        if(this.drawing) {
            int markerSpacing;
            switch(passId) {
                case 1:
                    if(this.segments != null) {
                        for(markerSpacing = 0; markerSpacing < this.segments.length; ++markerSpacing) {
                            SlopeOverlay.SegmentPath layer2 = this.segments[markerSpacing];
                            // Paths are stored relative to their first point, so this shifts the
                            // path into view coordinates for the current origin. Example: offsetX
                            // 500 and orgx 480 shift it by +20. The opposite shift after drawing
                            // puts the stored path back for the next frame.
                            layer2.path.offset((float)(-orgx + layer2.offsetX), (float)(-orgy + layer2.offsetY));
                            // Skips the stroke when the path's bounds lie fully outside the clip.
                            if(!canvas.quickReject(layer2.path, Canvas.EdgeType.BW)) {
                                // The highlighted stretch is drawn solid in its own colour. Every
                                // other stretch gets a black, 1.6× wider solid underlay with the
                                // dashed colour line on top.
                                if(this.highlightIndex == markerSpacing) {
                                    this.pathPaint.setColor(layer2.color);
                                    canvas.drawPath(layer2.path, this.pathPaint);
                                } else {
                                    this.pathPaint.setColor(-16777216);
                                    canvas.drawPath(layer2.path, this.pathPaint);
                                    this.dashPaint.setColor(layer2.color);
                                    canvas.drawPath(layer2.path, this.dashPaint);
                                }
                            }

                            layer2.path.offset((float)(orgx - layer2.offsetX), (float)(orgy - layer2.offsetY));
                        }
                    }
                // Case 1 has no break of its own; it falls through to this break.
                case 0:
                default:
                    break;
                case 2:
                    canvas.save();
                    // Scaling the canvas by 1/mscale while multiplying positions by mscale keeps
                    // icons and text at a fixed pixel size while their positions follow the map.
                    float scale = 1.0F / mscale;
                    canvas.scale(scale, scale);
                    if(this.zoomLevel > 7 && this.filteredTrack != null) {
                        List markers = this.filteredTrack.getWaypoints();
                        int markerCount = markers.size();
                        // Shows every marker above zoom 13, every 5th from 11 to 13, and every
                        // 10th from 8 to 10. The loop starts at spacing−1, so spacing 5 draws
                        // indices 4, 9, 14 and so on.
                        markerSpacing = this.zoomLevel > 13?1:(this.zoomLevel > 10?5:10);

                        for(int markerIndex = markerSpacing - 1; markerIndex < markerCount; markerIndex += markerSpacing) {
                            Waypoint marker = (Waypoint)markers.get(markerIndex);
                            canvas.save();
                            canvas.translate((marker.pixelX - orgx) * mscale, (marker.pixelY - orgy) * mscale);
                            canvas.rotate(mlonlat);
                            canvas.drawBitmap(this.markerBitmap, this.markerOffsetX, this.markerOffsetY, (Paint)null);
                            // Centres the label horizontally under the bitmap.
                            float labelX = -this.labelPaint.measureText(marker.getName()) / 2.0F;
                            canvas.drawText(marker.getName(), labelX, this.labelOffsetY, this.labelPaint);
                            canvas.restore();
                        }
                    }

                    if(this.track != null && this.showWaypoints) {
                        List waypoints = this.track.getWaypoints();

                        // Walks backwards so the first waypoint is drawn last and ends up on top.
                        for(int waypointIndex = waypoints.size() - 1; waypointIndex >= 0; --waypointIndex) {
                            Waypoint waypoint = (Waypoint)waypoints.get(waypointIndex);
                            canvas.save();
                            canvas.translate((waypoint.pixelX - orgx) * mscale, (waypoint.pixelY - orgy) * mscale);
                            canvas.rotate(mlonlat);
                            if(waypoint.bitmap == null) {
                                waypoint.createIcon(true);
                            }

                            canvas.drawBitmap(waypoint.bitmap, -waypoint.iconOffsetX, -waypoint.iconOffsetY, (Paint)null);
                            if(this.showLabels) {
                                // The white stroke pass drawn first forms a halo behind the black
                                // text drawn over it.
                                canvas.drawText(waypoint.getName(), waypoint.labelX - waypoint.iconOffsetX, waypoint.labelY - waypoint.iconOffsetY, this.strokePaint);
                                canvas.drawText(waypoint.getName(), waypoint.labelX - waypoint.iconOffsetX, waypoint.labelY - waypoint.iconOffsetY, this.outlinePaint);
                            }

                            canvas.restore();
                        }
                    }

                    canvas.restore();
            }

        }
    }

    @Override
    public void loadItems(final MapSource geometry, int targetZoom) {
        super.loadItems(geometry, targetZoom);
        // Nothing is loaded while mapGeometry is null.
        if(this.mapGeometry != null) {
            // Snapshots are taken so the job works on one consistent set of values even if
            // setTrack changes the fields while it runs.
            this.zoomLevel = this.mapZoom;
            // A cancelled task's result is dropped in computeSegments and applyResult, so only the
            // newest load is applied.
            if(this.pendingTask != null) {
                this.pendingTask.cancel();
            }

            final MapGeometry mapGeom = this.mapGeometry;
            final Track snapTrack = this.track;
            final Track snapFiltered = this.filteredTrack;
            final List snapPending = this.pendingSegments;
            final List snapTrackList = this.trackList;
            // With no track, the method returns before `drawing` is touched, so the previous state
            // stays as it was.
            if(snapTrack == null) {
                return;
            }

            // Hides the old paths until the new result arrives. If computeSegmentsFor throws, the
            // exception is swallowed, applyResult never runs and drawing stays off.
            this.drawing = false;
            this.pendingTask = new LoadTask() {
                @Override
                public void run() {
                    try {
                        SlopeOverlay.computeSegmentsFor(SlopeOverlay.this, mapGeom, snapPending, snapTrackList, snapFiltered, this);
                    } catch (Exception ignored) {
                    }

                }
            };
            this.executor.submit(this.pendingTask);
        }

    }

    @Override
    public void collectItems(List feature, MapOverlay.ViewParams params) {
    }

    @Override
    public void updatePaintColors() {
        // The underlay paint is 1.6× wider, so it shows as a border around the dashed line.
        // Example: trackWidth 5 at zoomScale 1 gives 5 and 8.
        this.dashPaint.setStrokeWidth(this.app.settings.trackWidth / this.zoomScale);
        this.pathPaint.setStrokeWidth(this.app.settings.trackWidth * 1.6F / this.zoomScale);
        this.dashPaint.setColor(this.app.settings.trackColor);
    }

    @Override
    public void init() {
        this.dashPaint = new DashPaint();
        // Dashes run 6 dp on and 2 dp off. ComposePathEffect applies the inner effect first, so
        // corners are rounded by 5 dp/zoomScale before dashing.
        float[] intervals = new float[]{Aplicacion.instance.settings.density * 6.0F, Aplicacion.instance.settings.density * 2.0F};
        DashPathEffect dashEffect = new DashPathEffect(intervals, 0.0F);
        CornerPathEffect cornerEffect = new CornerPathEffect(Aplicacion.instance.settings.density * 5.0F / this.zoomScale);
        ComposePathEffect composedEffect = new ComposePathEffect(dashEffect, cornerEffect);
        this.dashPaint.setPathEffect(composedEffect);
        this.pathPaint = new DashPaint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; -16777216 is opaque black and -1 is opaque white.
        this.outlinePaint = new Paint(1);
        this.outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.outlinePaint.setColor(-16777216);
        this.labelPaint = new Paint(1);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint.setColor(-16777216);
        this.labelPaint.setTextSize(12.0F * Aplicacion.instance.settings.density);
        this.outlinePaint.setTextSize(10.0F * Aplicacion.instance.settings.density);
        this.strokePaint = new Paint(1);
        this.strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.strokePaint.setColor(-1);
        this.strokePaint.setTextSize(10.0F * Aplicacion.instance.settings.density);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(2.0F * Aplicacion.instance.settings.density);
        this.markerBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_km);
        // The marker is centred on x and its bottom edge rests on the point. The label baseline
        // sits 56% of the bitmap's height above the point.
        this.markerOffsetX = (float)(-this.markerBitmap.getWidth()) / 2.0F;
        this.markerOffsetY = (float)(-this.markerBitmap.getHeight());
        this.labelOffsetY = 0.56F * this.markerOffsetY;
    }

    @Override
    public int compareTo(Object another) {
        return this.comparePriority((MapOverlay)another);
    }

    /**
     * The result is positive when the other overlay's priority is below 250. For example, against
     * priority 100 it returns 150.
     */
    public int comparePriority(MapOverlay o) {
        return 250 - o.getPriority();
    }

    @Override
    public int getPriority() {
        return 250;
    }

    public final void applyResult(LoadTask task, SlopeOverlay.SegmentPath[] paths) {
        // A null task always applies. A cancelled one is ignored, so a superseded job cannot
        // overwrite newer paths.
        if(task == null || !task.isCancelled()) {
            this.segments = paths;
            this.drawing = true;
            this.app.eventBus.post(new EventType(0));
        }

    }

    public void setHighlight(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    /**
     * `track` must be non-null. The filtered track is rebuilt before loadItems so the job's
     * snapshot sees it, and the highlight resets because positions refer to the new list.
     */
    public void setTrack(Track track, List trackList, boolean showWaypoints, boolean filter, boolean showLabels) {
        this.showWaypoints = showWaypoints;
        this.useFilter = filter;
        this.track = track;
        this.trackList = trackList;
        this.pendingSegments = track.getSegments();
        this.showLabels = showLabels;
        this.highlightIndex = -1;
        this.updateFilteredTrack();
        this.loadItems(this.mapSource, this.layerIndex);
    }

    /**
     * Each SlopeSegment covers TrackPaths iSegStart..iSegEnd: the first starts at iStart, the last
     * ends at iEnd, and the ones between are used whole. Stretches flagged skip get colour -1;
     * others use SlopeUtil.colorFor(avgSlope × 100), so 0.08 becomes 8. Waypoints of the track and
     * of the filtered track are then projected, checking for cancellation between phases.
     */
    public final void computeSegments(MapGeometry geometry, List pendingSegments, List trackList, Track filteredTrack, LoadTask task) {
        int[] pixelBuf = new int[2];
        int segCount = trackList.size();
        SlopeOverlay.SegmentPath[] paths = new SlopeOverlay.SegmentPath[segCount];

        int shouldProject;
        GeoPoint wp;
        for(shouldProject = 0; shouldProject < segCount; ++shouldProject) {
            SlopeSegment i = (SlopeSegment)trackList.get(shouldProject);
            paths[shouldProject] = new SlopeOverlay.SegmentPath();
            paths[shouldProject].color = i.skip?-1:SlopeUtil.colorFor(i.avgSlope * 100.0D);
            boolean projectVertices = true;

            for(int i1 = i.iSegStart; i1 <= i.iSegEnd; ++i1) {
                TrackPath trackPath = (TrackPath)pendingSegments.get(i1);
                // The first point of each later TrackPath is joined by lineTo from the previous
                // one's end, so one stretch forms a single continuous line.
                int iStart = i1 == i.iSegStart?i.iStart:0;
                int iEnd = i1 == i.iSegEnd?i.iEnd:trackPath.size() - 1;
                // Ranges with fewer than two points are skipped.
                if(iEnd > iStart) {
                    try {
                        List points = trackPath.readPoints();
                        wp = (TrackPoint2)points.get(iStart);
                        geometry.latLonToPixel(wp.latitude, wp.longitude, pixelBuf);
                        if(projectVertices) {
                            // The first projected point becomes the path's origin; a Path with no
                            // moveTo starts at (0,0), so the first lineTo begins there.
                            paths[shouldProject].offsetX = pixelBuf[0];
                            paths[shouldProject].offsetY = pixelBuf[1];
                            projectVertices = false;
                        } else {
                            paths[shouldProject].path.lineTo((float)(pixelBuf[0] - paths[shouldProject].offsetX), (float)(pixelBuf[1] - paths[shouldProject].offsetY));
                        }

                        for(int pointIndex = iStart + 1; pointIndex <= iEnd; ++pointIndex) {
                            GeoPoint point = (TrackPoint2)points.get(pointIndex);
                            geometry.latLonToPixel(point.latitude, point.longitude, pixelBuf);
                            paths[shouldProject].path.lineTo((float)(pixelBuf[0] - paths[shouldProject].offsetX), (float)(pixelBuf[1] - paths[shouldProject].offsetY));
                        }
                    } finally {
                        // Releases the read lock in finally, so it is freed even if reading or
                        // projection throws.
                        trackPath.releaseReadLock();
                    }
                }
            }
        }

        if(task == null || !task.isCancelled()) {
            Iterator iterator = this.track.getWaypoints().iterator();

            Waypoint waypoint;
            while(iterator.hasNext()) {
                waypoint = (Waypoint)iterator.next();
                waypoint.projectInto(geometry, pixelBuf);
            }

            if(task == null || !task.isCancelled()) {
                if(filteredTrack != null) {
                    iterator = filteredTrack.getWaypoints().iterator();

                    while(iterator.hasNext()) {
                        waypoint = (Waypoint)iterator.next();
                        waypoint.projectInto(geometry, pixelBuf);
                    }
                }

                if(task == null || !task.isCancelled()) {
                    // applyResult runs on the main thread because `segments` and `drawing` are
                    // read by draw.
                    this.app.runOnMainThread(() -> {
                        this.applyResult(task, paths);
                    });
                }
            }
        }
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float scale, boolean force) {
        // Same widths as updatePaintColors, recomputed for the new scale.
        this.zoomScale = scale;
        this.dashPaint.setStrokeWidth(this.app.settings.trackWidth / this.zoomScale);
        this.pathPaint.setStrokeWidth(this.app.settings.trackWidth * 1.6F / this.zoomScale);
    }

    /**
     * A path in pixel coordinates relative to (offsetX, offsetY), drawn in `color`.
     */
    public static class SegmentPath {
        public final Path path;
        public int offsetX;
        public int offsetY;
        public int color;

        public SegmentPath() {
            this.path = new Path();
        }
    }
}
