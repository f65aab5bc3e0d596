/*
 * Draws route geometry, kilometre markers and waypoint markers of up to two tracks, plus a path
 * being traced by hand, onto an Android canvas in two passes. loadItems cancels any running job
 * and builds route holders and projected marker positions on the executor. The result is swapped
 * in on the main thread, and the drawing flag stays off until then. Paint widths and text sizes
 * are divided by the zoom level because the canvas is drawn scaled. Dash effects are cached per
 * zoom step. Route paths are shifted into canvas coordinates only while they are drawn.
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
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RouteOverlay extends MarkerOverlay {

    /**
     * Scratch rectangle reused by the label placement in drawRoutes.
     */
    public final RectF boundsRect;
    public final ArrayList emptyRoutes;
    /**
     * Vertical text offset for route labels before division by zoom; with density 2.7 it is 16 *
     * 2.7 / 2.7 = 16 px.
     */
    public final float labelSpacing;
    /**
     * Subtracted from half the path's bounding diagonal to choose where a route label starts along
     * the path; with density 2.7 it is 108 px.
     */
    public final float minPathLength;
    public final float baseUnit;
    /**
     * Subtracted from points added by moveTo and lineTo and added back while drawPendingPath draws
     * them.
     */
    public final float[] scrollOffset;
    /**
     * Holds the marker waypoints drawn in pass 2; onLoaded refills it and clearTrackList empties
     * it.
     */
    public final Track tempTrack;
    /**
     * Dash effects keyed by the zoom level times ten, truncated; this cache serves borderPaint and
     * the Alt cache serves strokePaint. Zoom 1.25 and 1.23 both give key 12 and share one entry.
     */
    public final SparseArray dashCache;
    public final SparseArray dashCacheAlt;
    /**
     * Gates both the marker drawing in pass 2 and the building of the marker track during a load.
     */
    public boolean pathEffectsOn;
    /**
     * Route holders drawn in pass 1. The shown methods replace this list with another one rather
     * than editing it in place.
     */
    public ArrayList routes;
    public Bitmap pinBitmap;
    public Paint textPaint2;
    public Paint strokePaint;
    public Paint borderPaint;
    public Paint dashedPaint;
    public Paint outlinePaint;
    public Paint casingPaint;
    public Paint routeCasingPaint;
    public Paint labelPaint;
    public Paint labelHaloPaint;
    public float pinOffsetX;
    public float pinOffsetY;
    public float labelOffsetY2;
    /**
     * Read from the profile preference "path_effect". It chooses between the solid and cased
     * styles in drawRoutes and enables the border outline.
     */
    public boolean pathEffectEnabled;
    public Track firstTrack;
    public Track secondTrack;
    public boolean pathsEnabled;
    public ComposePathEffect dashEffect;
    public TrackPath selectedItem;
    /**
     * When true, the next load reuses tempTrack instead of splitting the current track again.
     */
    public boolean loaded;
    /**
     * The background job in flight; each new load cancels it before starting another.
     */
    public LoadTask loadTask;
    /**
     * Created by setTracks; until then moveTo, lineTo, resetPath and drawPendingPath do nothing.
     */
    public Path pendingPath;

    public RouteOverlay() {
        // Sizes derived from screen density are fixed here; with density 2 the label spacing is
        // about 11.85 px and the minimum path length is 80 px.
        this.baseUnit = Aplicacion.instance.settings.density;
        this.dashCache = new SparseArray();
        this.dashCacheAlt = new SparseArray();
        this.boundsRect = new RectF();
        this.scrollOffset = new float[]{0.0f, 0.0f};
        this.routes = new ArrayList();
        this.emptyRoutes = new ArrayList(0);
        this.tempTrack = new Track();
        this.pathEffectsOn = true;
        this.labelSpacing = 16.0f * Aplicacion.instance.settings.density / 2.7f;
        this.minPathLength = Aplicacion.instance.settings.density * 40.0f;
    }

    /**
     * The canvas is scaled by 1 / zoomLevel so pins and text keep their screen size, and each
     * waypoint offset is multiplied by zoomLevel to land on the same map point.
     */
    private void drawTrackLabels(Track track, Canvas canvas, int localY, int localX, float rotation, float zoomLevel) {
        canvas.save();
        float inverse = 1.0f / zoomLevel;
        canvas.scale(inverse, inverse);
        List pts = track.getWaypoints();
        int sz = pts.size();
        // fewer markers are drawn at lower zoom levels
        int st;
        if (this.mapZoom > 13) {
            st = 1;
        } else if (this.mapZoom > 10) {
            st = 5;
        } else {
            st = 10;
        }

        // Starting at st - 1 picks every st-th marker. Example: st 5 with 12 markers draws indices
        // 4 and 9.
        for (int i = st - 1; i < sz; i += st) {
            Waypoint wp = (Waypoint) pts.get(i);
            canvas.save();
            float px = (float) (wp.pixelX - localY);
            float py = (float) (wp.pixelY - localX);
            canvas.translate(px * zoomLevel, py * zoomLevel);
            // Each pin is rotated about its own point, centred horizontally, with its bottom edge
            // on the point and its name centred above it.
            canvas.rotate(rotation);
            canvas.drawBitmap(this.pinBitmap, this.pinOffsetX, this.pinOffsetY, null);
            float textWidth = this.textPaint2.measureText(wp.getName());
            canvas.drawText(wp.getName(), -textWidth / 2.0f, this.labelOffsetY2, this.textPaint2);
            canvas.restore();
        }

        canvas.restore();
    }

    /**
     * altCount starts at the number of holders and drops by one after each enabled holder. With
     * two enabled holders, the first sees 2 and takes the dashed second-colour style, and the
     * second sees 1 and takes the first-colour style. A disabled holder does not lower the count.
     */
    private void drawRoutes(Collection routes, Canvas canvas, int left, int top, float zoomLevel) {
        int altCount = routes.size();

        Iterator it = routes.iterator();
        while (it.hasNext()) {
            SourceHolder holder = (SourceHolder) it.next();
            if (holder.source.isEnabled()) {
                // Counts enabled segments from 1 so colorFor can alternate colours between
                // neighbouring segments.
                int globalIdx = 1;

                Iterator segIt = holder.items.iterator();
                while (segIt.hasNext()) {
                    PathSegment seg = (PathSegment) segIt.next();
                    if (seg.trackPath.isEnabled()) {
                        // Shifts the stored path into canvas coordinates only for this draw. The
                        // offset is undone after the switch; without that step the shifts would
                        // pile up from frame to frame.
                        seg.path.offset((float) (-left + seg.offsetX), (float) (-top + seg.offsetY));
                        if (!canvas.quickReject(seg.path, Canvas.EdgeType.BW)) {
                            // the track type decides which paints are used
                            switch (holder.source.colorMode) {
                                case 0:
                                case 6:
                                    int color;
                                    // For the last enabled holder or colour mode 6 with path
                                    // effects on, a single solid stroke is drawn. With path
                                    // effects off, control falls through to the
                                    // casing-plus-outline pair below. Other holders get the black
                                    // route casing under the dashed line.
                                    if (altCount == 1 || holder.source.colorMode == 6) {
                                        if (this.pathEffectEnabled) {
                                            color = Aplicacion.instance.settings.colorTrkOld;
                                            color = this.colorFor(seg, globalIdx, color);
                                            this.strokePaint.setColor(color);
                                            canvas.drawPath(seg.path, this.strokePaint);
                                            break;
                                        }
                                    } else {
                                        color = Aplicacion.instance.settings.colorTrkOld2;
                                        color = this.colorFor(seg, globalIdx, color);
                                        this.dashedPaint.setColor(color);
                                        canvas.drawPath(seg.path, this.routeCasingPaint);
                                        canvas.drawPath(seg.path, this.dashedPaint);
                                        break;
                                    }

                                    canvas.drawPath(seg.path, this.casingPaint);
                                    canvas.drawPath(seg.path, this.outlinePaint);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                default:
                                    this.outlinePaint.setColor(seg.color);
                                    canvas.drawPath(seg.path, this.casingPaint);
                                    canvas.drawPath(seg.path, this.outlinePaint);
                                    break;
                                // Mode 4 draws a solid stroke and, when the segment has a label,
                                // writes it twice along the path: first with the stroke paint as a
                                // halo, then with the fill paint on top.
                                case 4:
                                    this.strokePaint.setColor(this.colorFor(seg, globalIdx, Aplicacion.instance.settings.colorTrkOld));
                                    canvas.drawPath(seg.path, this.strokePaint);
                                    if (seg.label != null) {
                                        seg.path.computeBounds(this.boundsRect, false);
                                        float dx = this.boundsRect.left - this.boundsRect.right;
                                        float dy = this.boundsRect.top - this.boundsRect.bottom;
                                        float halfDiagonal = (float) Math.sqrt((double) (dx * dx + dy * dy)) / 2.0f;
                                        // Example: bounds 300 by 400 give a diagonal of 500 and a
                                        // half of 250; with a minimum length of 108 the label
                                        // starts 142 px along the path, and it never starts
                                        // earlier than 10 px.
                                        float hOffset = Math.max(halfDiagonal - this.minPathLength, 10.0f);
                                        float vOffset = this.labelSpacing / zoomLevel;
                                        canvas.drawTextOnPath(seg.label, seg.path, hOffset, vOffset, this.altStrokePaint);
                                        canvas.drawTextOnPath(seg.label, seg.path, hOffset, vOffset, this.altTextPaint);
                                    }
                                    break;
                                case 5:
                                    this.strokePaint.setColor(seg.color);
                                    canvas.drawPath(seg.path, this.strokePaint);
                            }
                        }

                        seg.path.offset((float) (left - seg.offsetX), (float) (top - seg.offsetY));
                        globalIdx++;
                    }
                }

                // The holder's extra outline path is drawn with the dashed border paint only when
                // path effects are enabled, and it is shifted and shifted back the same way as the
                // segments.
                if (this.pathEffectEnabled && holder.callback != null) {
                    holder.callback.path.offset((float) (-left + holder.callback.offsetX), (float) (-top + holder.callback.offsetY));
                    if (!canvas.quickReject(holder.callback.path, Canvas.EdgeType.BW)) {
                        canvas.drawPath(holder.callback.path, this.borderPaint);
                    }

                    holder.callback.path.offset((float) (left - holder.callback.offsetX), (float) (top - holder.callback.offsetY));
                }

                altCount--;
            }
        }
    }

    /**
     * Looks up the effect for the current zoom step and builds it only on a miss. The stamp
     * advance is (16 - 2 * size) * baseUnit / zoomLevel, which gives 16 units for size 0 and 10
     * for size 3. The corner radius is density * 5 / zoomLevel. A cached entry keeps the sizes of
     * whichever zoom first filled its key.
     */
    private void applyDashEffect(final SparseArray cache, final Paint target, float size) {
        int key = (int) (this.zoomLevel * 10.0f);
        ComposePathEffect effect = (ComposePathEffect) cache.get(key);
        if (effect != null) {
            target.setPathEffect(effect);
        } else {
            PathDashPathEffect path = new PathDashPathEffect(this.createDashPath(new Path(), this.zoomLevel, size), (16.0f - size * 2.0f) * this.baseUnit / this.zoomLevel, 0.0f, PathDashPathEffect.Style.ROTATE);
            CornerPathEffect corn = new CornerPathEffect(Aplicacion.instance.settings.density * 5.0f / this.zoomLevel);
            ComposePathEffect combo = new ComposePathEffect(path, corn);
            cache.put(key, combo);
            target.setPathEffect(combo);
        }
    }

    /**
     * A selected segment is always drawn opaque yellow (-256). Otherwise the segment's own colour
     * is used, unless it equals the default track colour. In that case, with alternation on, even
     * indexes get the second colour and odd ones get def. Example: idx 2 gives colorTrkOld2 and
     * idx 3 gives def.
     */
    private int colorFor(PathSegment seg, int idx, int def) {
        if (seg.trackPath == this.selectedItem) {
            return -256;
        } else {
            int color = seg.color;
            if (color == Aplicacion.instance.settings.colorTrkOld) {
                AppSettings ds = Aplicacion.instance.settings;
                if (ds.altRtCol && idx % 2 != 1) {
                    color = ds.colorTrkOld2;
                } else {
                    color = def;
                }
            }

            return color;
        }
    }

    /**
     * Synchronized with moveTo and lineTo so the path is not changed while it is shifted and
     * drawn. The shift is undone afterwards so the stored points stay in their own coordinates.
     */
    public final synchronized void drawPendingPath(Canvas canvas, int left, int top, float zoomLevel) {
        if (this.pendingPath != null) {
            this.pendingPath.offset(-left + this.scrollOffset[0], -top + this.scrollOffset[1]);
            if (!canvas.quickReject(this.pendingPath, Canvas.EdgeType.BW)) {
                canvas.drawPath(this.pendingPath, this.casingPaint);
                this.outlinePaint.setColor(Aplicacion.instance.settings.colorTrkOld);
                canvas.drawPath(this.pendingPath, this.outlinePaint);
            }

            this.pendingPath.offset(left - this.scrollOffset[0], top - this.scrollOffset[1]);
        }

    }

    @Override
    public void draw(Canvas canvas, int pass, int canvasYOffset, int localX, int height, int width, float rotation, float zoomLevel) {
        // Nothing is drawn while a background load is in progress, because loadItems clears
        // drawing and only onLoaded sets it again.
        if (this.drawing) {
            long startTime = System.currentTimeMillis();
            switch (pass) {
                case 1:
                    // The canvasYOffset and localX arguments are passed on as the left and top
                    // offsets.
                    this.drawRoutes(this.routes, canvas, canvasYOffset, localX, zoomLevel);
                    this.drawPendingPath(canvas, canvasYOffset, localX, zoomLevel);
                    break;
                case 2:
                    if (this.pathEffectsOn && this.mapZoom > 7) {
                        this.drawTrackLabels(this.tempTrack, canvas, canvasYOffset, localX, rotation, zoomLevel);
                    }

                    if (this.firstTrack != null) {
                        this.drawMarkers(this.firstTrack.getWaypoints(), canvas, canvasYOffset, localX, rotation, zoomLevel);
                    }

                    if (this.secondTrack != null) {
                        this.drawMarkers(this.secondTrack.getWaypoints(), canvas, canvasYOffset, localX, rotation, zoomLevel);
                    }
            }

            long dt = System.currentTimeMillis() - startTime;
            // A frame that takes longer than 120 ms turns labels off. onLoaded turns them back on
            // from the settings after the next load.
            if (dt > 120L) {
                this.labelsEnabled = false;
            }

        }
    }

    public void clearTracks() {
        this.firstTrack = null;
        this.secondTrack = null;
    }

    public void clearCaches() {
        SlopeUtil.release(null);
        PolylineBuilder.recycle(null);
        TrackPixelPathBuilder.releaseTile(null);
        DefaultPathBuilder.release(null);
    }

    @Override
    public void loadItems(final MapSource geometry, int zoomIndex) {
        super.loadItems(geometry, zoomIndex);
        if (this.mapGeometry != null) {
            final Track current = this.firstTrack;
            final Track base = this.secondTrack;
            // With no tracks there is nothing to compute: any running job is cancelled, the shared
            // empty list is shown at once and a redraw event is posted.
            if (current == null && base == null) {
                if (this.loadTask != null) {
                    this.loadTask.cancel();
                }
                this.drawing = true;
                this.routes = this.emptyRoutes;
                Aplicacion.instance.eventBus.post(new EventType(0));
            } else {
                // Tracks and waypoint lists are captured now so the job works on this snapshot
                // even if setTracks changes the fields meanwhile.
                final List baseWaypoints = base != null ? base.getWaypoints() : null;
                final List currentWaypoints = current != null ? current.getWaypoints() : null;
                this.drawing = false;
                if (this.loadTask != null) {
                    this.loadTask.cancel();
                }

                // Read on the calling thread when the job is created, so whether markers are split
                // again is decided at submit time.
                final boolean wasLoaded = this.loaded;
                // routes and marker positions are computed off the main thread
                LoadTask task = this.loadTask = new LoadTask() {
                    final ArrayList loadedRoutes;
                    final MapGeometry projection;
                    final Track temp;

                    {
                        this.loadedRoutes = new ArrayList();
                        this.projection = RouteOverlay.this.mapGeometry;
                        this.temp = RouteOverlay.this.tempTrack;
                    }

                    @Override
                    public void run() {
                        // Scratch buffer for projectInto, shared by every waypoint in this job.
                        int[] point = new int[2];
                        if (current != null) {
                            RouteOverlay.this.addTrackTo(current, this.loadedRoutes, true);
                        }

                        // Each stage is followed by a cancellation check so that a superseded job
                        // stops early and publishes nothing.
                        if (this.cancelled) {
                            return;
                        }

                        if (base != null) {
                            RouteOverlay.this.addTrackTo(base, this.loadedRoutes, true);
                        }

                        if (this.cancelled) {
                            return;
                        }

                        Iterator it;
                        if (baseWaypoints != null) {
                            it = baseWaypoints.iterator();

                            while (it.hasNext()) {
                                ((Waypoint) it.next()).projectInto(this.projection, point);
                            }
                        }

                        if (currentWaypoints != null) {
                            it = currentWaypoints.iterator();

                            while (it.hasNext()) {
                                ((Waypoint) it.next()).projectInto(this.projection, point);
                            }
                        }

                        if (this.cancelled) {
                            return;
                        }

                        Track markerTrack = this.temp;
                        // Markers are built only for the current track: reused from tempTrack
                        // after a completed load, or otherwise split from the track by distance.
                        if (RouteOverlay.this.pathEffectsOn && current != null) {
                            if (wasLoaded) {
                                markerTrack = this.temp;
                            } else {
                                markerTrack = TrackImport.splitTrackByDistance(current);
                            }

                            it = markerTrack.getWaypoints().iterator();

                            while (it.hasNext()) {
                                ((Waypoint) it.next()).projectInto(this.projection, point);
                            }
                        }

                        if (this.cancelled) {
                            return;
                        }

                        final Track resultTrack = markerTrack;
                        Aplicacion.instance.runOnMainThread(() -> {
                            this.onLoaded(this.loadedRoutes, resultTrack);
                        });
                    }

                    // Runs on the main thread and checks cancellation again, because a newer load
                    // may cancel this job after it has posted. It swaps in the routes and markers,
                    // marks the overlay loaded, re-enables drawing and labels, and asks for a
                    // redraw.
                    public final void onLoaded(ArrayList newRoutes, Track markers) {
                        if (!this.cancelled) {
                            RouteOverlay.this.labelsEnabled = Aplicacion.instance.settings.labelMode;
                            RouteOverlay.this.routes = newRoutes;
                            RouteOverlay.this.tempTrack.setWaypoints(markers.getWaypoints());
                            RouteOverlay.this.loaded = true;
                            RouteOverlay.this.drawing = true;
                            Aplicacion.instance.eventBus.post(new EventType(0));
                        }
                    }
                };
                this.executor.submit(task);
            }
        }
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        this.updatePaintColors();
        // Casing paints are 1.6 times the line width and black, so they show as a border around
        // the coloured outline drawn on top. Example: width 5 at zoom 1 gives a casing of 8.
        this.strokePaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth / this.zoomLevel);
        this.borderPaint.setColor(-16777216);
        this.borderPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth / this.zoomLevel);
        this.outlinePaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth / this.zoomLevel);
        this.casingPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth * 1.6f / this.zoomLevel);
        this.casingPaint.setColor(-16777216);
        this.routeCasingPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth2 * 1.6f / this.zoomLevel);
        this.routeCasingPaint.setColor(-16777216);
        this.dashedPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth2 / this.zoomLevel);
        this.labelPaint.setTextSize(Aplicacion.instance.settings.density * 10.0f);
        this.labelHaloPaint.setTextSize(Aplicacion.instance.settings.density * 10.0f);
        this.labelHaloPaint.setColor(ColorUtils2.contrastColor(this.textPaint.getColor()));
        this.labelHaloPaint.setStyle(Paint.Style.STROKE);
        this.labelHaloPaint.setStrokeWidth(Aplicacion.instance.settings.density * 2.0f);
        this.pathEffectEnabled = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("path_effect", true);
        // The dashed paint gets its dash only when path effects are on; otherwise it draws solid
        // lines.
        this.dashedPaint.setPathEffect(this.pathEffectEnabled ? this.dashEffect : null);
        this.applyDashEffect(this.dashCache, this.borderPaint, 0.0f);
        this.applyDashEffect(this.dashCacheAlt, this.strokePaint, 3.0f);
        this.clearCaches();
    }

    /**
     * Resetting loaded makes the next load split the current track into markers again.
     */
    public void clearTrackList() {
        this.tempTrack.setWaypoints(new ArrayList());
        this.loaded = false;
    }

    /**
     * Works on a copy and assigns it at the end, so a draw pass that is reading the current list
     * is not disturbed. Holders are matched by identity with the given tracks. Each match releases
     * its cached geometry with the builder chosen by the same colour-mode switch as addTrackTo.
     */
    public void removeTracks(Track... tracks) {
        ArrayList remaining = new ArrayList(this.routes);
        Iterator it = remaining.iterator();

        while (it.hasNext()) {
            SourceHolder holder = (SourceHolder) it.next();

            for (Track track : tracks) {
                if (track == holder.source) {
                    it.remove();
                    switch (track.colorMode) {
                        case 1:
                            SlopeUtil.release(track);
                            break;
                        case 2:
                            PolylineBuilder.recycle(track);
                            break;
                        case 3:
                            TrackPixelPathBuilder.releaseTile(track);
                            break;
                        default:
                            DefaultPathBuilder.release(track);
                    }
                }
            }
        }

        this.routes = remaining;
    }

    public void setPathsEnabled(boolean enabled) {
        this.pathsEnabled = enabled;
    }

    @Override
    public void collectItems(List out, MapOverlay.ViewParams dim) {
        // Only the first track contributes items, and only while paths are enabled.
        if (this.pathsEnabled && this.firstTrack != null) {
            this.firstTrack.collectVisible(out, dim);
        }

    }

    public void setSelectedItem(TrackPath selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setPathEffectEnabled(boolean enabled) {
        this.pathEffectsOn = enabled;
    }

    /**
     * Each call starts a fresh hand-drawn path.
     */
    public synchronized void setTracks(Track first, Track second) {
        this.firstTrack = first;
        this.secondTrack = second;
        this.pendingPath = new Path();
    }

    @Override
    public void init() {
        super.init();
        // Priority 230 orders this overlay among others through compareTo.
        this.priority = 230;
        this.zoomLevel = 1.0f;
        this.pinBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsIGN.R.drawable.wpts_km);
        // Flag 1 is anti-aliasing.
        this.textPaint2 = new Paint(1);
        this.textPaint2.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint2.setColor(-16777216);
        this.textPaint2.setTextSize(this.labelSize);
        this.strokePaint = new DashPaint();
        this.borderPaint = new DashPaint();
        this.dashedPaint = new DashPaint();
        this.outlinePaint = new DashPaint();
        this.casingPaint = new DashPaint();
        this.routeCasingPaint = new DashPaint();
        float radius = Aplicacion.instance.settings.density * 5.0f;
        CornerPathEffect corner = new CornerPathEffect(radius);
        float base = Aplicacion.instance.settings.density;
        // Dash pattern of long-on, short-off, short-on, short-off with a phase of one unit;
        // density 2 gives 12, 2, 4, 2 px with phase 2.
        float[] intervals = new float[]{6.0f * base, base, base * 2.0f, base};
        DashPathEffect dash = new DashPathEffect(intervals, base);
        this.dashEffect = new ComposePathEffect(dash, corner);
        this.dashedPaint.setPathEffect(this.dashEffect);
        this.casingPaint.setPathEffect(corner);
        this.routeCasingPaint.setPathEffect(corner);
        this.outlinePaint.setPathEffect(corner);
        // The pin is centred horizontally with its bottom edge on the point. The label baseline
        // sits at 56 percent of the pin height above the point, so a 50 px pin puts the text at
        // -28.
        this.pinOffsetX = -((float) this.pinBitmap.getWidth()) / 2.0f;
        this.pinOffsetY = (float) (-this.pinBitmap.getHeight());
        this.labelOffsetY2 = this.pinOffsetY * 0.56f;
        this.labelPaint = new Paint(1);
        this.labelHaloPaint = new Paint(1);
        this.labelHaloPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public int compareTo(Object obj) {
        return this.priorityDiff((MapOverlay) obj);
    }

    @Override
    public int getMarkerIconResId() {
        return com.obdera.oruxmapsIGN.R.drawable.bola_36;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean dim) {
        super.setZoomLevel(zoomLevel, dim);
        float width = Aplicacion.instance.settings.routeWidth / zoomLevel;
        this.strokePaint.setStrokeWidth(width);
        this.borderPaint.setStrokeWidth(width);
        this.outlinePaint.setStrokeWidth(width);
        float casingWidth = width * 1.6f;
        this.casingPaint.setStrokeWidth(casingWidth);
        this.routeCasingPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth2 * 1.6f / zoomLevel);
        this.dashedPaint.setStrokeWidth(Aplicacion.instance.settings.routeWidth2 / zoomLevel);
        this.altTextPaint.setTextSize(Aplicacion.instance.settings.density * 16.0f / zoomLevel);
        this.altStrokePaint.setTextSize(Aplicacion.instance.settings.density * 16.0f / zoomLevel);
        this.labelHaloPaint.setStrokeWidth(Aplicacion.instance.settings.density * 2.0f / zoomLevel);
        this.labelPaint.setTextSize(Aplicacion.instance.settings.density * 10.0f / zoomLevel);
        this.labelHaloPaint.setTextSize(Aplicacion.instance.settings.density * 10.0f / zoomLevel);
        this.applyDashEffect(this.dashCache, this.borderPaint, 0.0f);
        this.applyDashEffect(this.dashCacheAlt, this.strokePaint, 3.0f);
    }

    /**
     * Modes 1 to 3 each have their own builder, and every other mode uses the default one.
     * removeTracks must release with the same mapping.
     */
    public final void addTrackTo(final Track track, final ArrayList result, final boolean dim) {
        switch (track.colorMode) {
            case 1:
                result.add(SlopeUtil.build(track, this.mapGeometry, dim));
                break;
            case 2:
                result.add(PolylineBuilder.buildPolylines(track, this.mapGeometry, dim));
                break;
            case 3:
                result.add(TrackPixelPathBuilder.buildPath(track, this.mapGeometry, dim));
                break;
            default:
                result.add(DefaultPathBuilder.build(track, this.mapGeometry, dim));
        }

    }

    public synchronized void resetPath() {
        if (this.pendingPath != null) {
            this.pendingPath.reset();
        }
    }

    public int priorityDiff(MapOverlay other) {
        return this.priority - other.getPriority();
    }

    /**
     * Appends a segment in path coordinates, offset by the scroll values that drawPendingPath adds
     * back.
     */
    public synchronized void lineTo(int x, int y) {
        if (this.pendingPath != null) {
            this.pendingPath.lineTo((float) x - this.scrollOffset[0], (float) y - this.scrollOffset[1]);
        }

    }

    @Override
    public void updatePaintColors() {
        super.updatePaintColors();
        // Night mode forces white label text; otherwise the configured letter colour is used.
        this.labelPaint.setColor(Aplicacion.instance.settings.nightMode ? -1 : Aplicacion.instance.settings.colorLetter);
    }

    public synchronized void moveTo(int x, int y) {
        // Clears any earlier strokes, so each moveTo starts a new path with a single subpath.
        if (this.pendingPath != null) {
            this.pendingPath.reset();
            this.pendingPath.moveTo((float) x - this.scrollOffset[0], (float) y - this.scrollOffset[1]);
        }

    }
}
