/*
 * Draws route and track paths, kilometre labels, clustered waypoint markers and the centre and
 * navigation markers over a map. loadItems builds the path sets and cluster list on a background
 * LoadTask and keeps drawing false until the task's finish step swaps in segments, clusterItems,
 * centerOffset and currentTrack on the main thread. draw works in two passes: pass 1 draws the
 * centre markers and paths, and pass 2 draws labels and markers. loadPreferences and setZoomLevel
 * keep every paint width scaled by 1/zoomLevel and attach zoom-keyed path effects from the two
 * caches. removeTracks swaps in a filtered copy of segments and releases each removed track's
 * cached paths.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RouteTrackOverlay extends MarkerOverlay {
    /**
     * Turns zoomLevel into a base-2 step as log(zoom)/LOG2; for example, zoom 4 gives 2.
     */
    public static final double LOG2 = Math.log(2);

    public final float density = Aplicacion.instance.settings.density;
    /**
     * Both caches map (int)(zoomLevel*10) to a composed effect. Cache A serves strokePaint with
     * dash offset 0 and cache B serves fillPaint with offset 3, so the two never share entries.
     */
    public final SparseArray pathEffectCacheA = new SparseArray();
    public final SparseArray pathEffectCacheB = new SparseArray();
    public final RectF bounds = new RectF();

    /**
     * Offset handed to renderer.draw for the centre and navigation markers; computeViewOffset
     * replaces it on each load.
     */
    public float[] centerOffset = {0, 0};
    public boolean showKm = true;
    public boolean showPending;
    public boolean usePathEffect;
    public final PathRenderer renderer = new PathRenderer();

    public final float labelGap;
    public final float minTextLength;
    /**
     * Holds the SourceHolder objects built by addItem. finish and removeTracks replace the whole
     * list instead of editing it, so a list that draw is iterating is never changed in place.
     */
    public ArrayList segments = new ArrayList();
    /**
     * Shared empty list that loadItems installs when there are no routes.
     */
    public final ArrayList emptySegments = new ArrayList(0);
    public List clusterItems;
    public final List emptyItems;

    public Track currentTrack = new Track();
    public Bitmap marker;
    public float textOffsetY;
    public Paint labelPaint;
    public Paint fillPaint;
    public Paint strokePaint;
    public Paint dashPaint;
    public Paint casingPaint;
    public Paint outlinePaint;
    public Paint borderPaint;
    public float iconOffsetY;
    public float iconOffsetX;
    /**
     * Clusterer built lazily by the load task from mapSource; it is cleared when the source
     * changes or when clearProfile is called.
     */
    public Clusterer profile;
    /**
     * Added to the layer's tile id to pick the cluster level. It is 0 unless clustering is on and
     * zoomLevel is above 1.9.
     */
    public int zoomStep;
    public ComposePathEffect pathEffect;
    public boolean tracksLoaded;
    /**
     * Most recently submitted load; a newer load, or one with no routes, cancels it.
     */
    public LoadTask pendingTask;

    public RouteTrackOverlay() {
        labelGap = 16 * density / 2.7f;
        minTextLength = 40 * density;
        clusterItems = new ArrayList();
        emptyItems = new ArrayList(0);
    }

    @Override
    public void draw(Canvas canvas, int pass, int scrollX, int scrollY, int canvasWidth, int canvasHeight, float rotation, float opacity) {
        long startTime;

        // drawing stays false between loadItems submitting a task and finish, so no half-built
        // state is painted.
        if (!drawing) {
            return;
        }
        startTime = System.currentTimeMillis();

        switch (pass) {
            case 1: {
                Waypoint navWpt;
                AppSettings opts = Aplicacion.instance.settings;
                if (opts.showCenter) {
                    renderer.draw(mapX - scrollX, mapY - scrollY, centerOffset, canvas, bearing, rotation, centerColor, opacity, true);
                }
                navWpt = RouteTracker.getInstance().getCurrentWpt();
                if (opts.showNavWaypoint && opts.showNavigation && (navWpt != null)) {
                    renderer.draw(navWpt.pixelX - scrollX, navWpt.pixelY - scrollY, centerOffset, canvas, bearing, rotation, waypointColor, opacity, false);
                }
                // Paths draw only when elevationHidden is true. The centre and navigation markers
                // above draw either way.
                if (!elevationHidden) {
                    break;
                }
                drawSegments(segments, canvas, scrollX, scrollY, opacity);

                break;
            }
            case 2: {
                // All of pass 2 (labels, cluster markers and current position) depends on
                // rulerHidden being true.
                if (rulerHidden) {
                    Track route = RouteTracker.getInstance().getCurrentRoute();
                    if (route != null && route.hasAnyPoint() && mapZoom >= Aplicacion.instance.settings.minZoomLabels) {
                        AppSettings options = Aplicacion.instance.settings;
                        if (options.showSpecialMarkers) {
                            drawSpecialMarkers(route, canvas, scrollX, scrollY, rotation, opacity);
                        }
                        // Kilometre labels need map zoom above 7, in addition to the minZoomLabels
                        // check above.
                        if (showKm && mapZoom > 7) {
                            drawTrackLabels(currentTrack, canvas, scrollX, scrollY, rotation, opacity);
                        }
                    }
                    drawMarkers(clusterItems, canvas, scrollX, scrollY, rotation, opacity);
                    AppSettings opts = Aplicacion.instance.settings;
                    // The current-position marker needs a current route with dbId above 0 as well
                    // as all four settings.
                    if (opts.showCurrentPosition && mapZoom >= opts.minZoomLabels && opts.showCurrentTrack && opts.showTrackInfo && route != null
                            && route.dbId > 0) {
                        drawCurrentPosition(canvas, scrollX, scrollY, rotation, opacity);
                    }
                }
                break;
            }
        }

        // Drawing took too long: turn labels off
        if (System.currentTimeMillis() - startTime <= 120) {
            return;
        }
        // Stays off until finish of the next load restores it from settings.labelsOn.
        labelsEnabled = false;
    }

    /**
     * The canvas is scaled by 1/opacity and each translation is multiplied by opacity, so every
     * label lands on its waypoint's pixel while the icon and text are drawn at 1/opacity size.
     */
    public final void drawTrackLabels(Track track, Canvas canvas, int scrollX, int scrollY, float rotation, float opacity) {
        int count = 1;
        int interval;
        int i;

        canvas.save();
        canvas.scale(1.0f / opacity, 1.0f / opacity);
        List waypoints = track.getWaypoints();
        int total = waypoints.size();
        // Picks which waypoints get a label: every one above zoom 13, every 5th at zoom 11 to 13,
        // and every 10th otherwise. Because the loop starts at interval-1, 23 waypoints at
        // interval 5 give indices 4, 9, 14 and 19.
        if (mapZoom > 13) {
            interval = count;
        } else if (mapZoom > 10) {
            interval = 5;
        } else {
            interval = 10;
        }
        for (i = interval - 1; i < total; i += interval) {
            Waypoint marker = (Waypoint) waypoints.get(i);
            canvas.save();
            canvas.translate((marker.pixelX - scrollX) * opacity, (marker.pixelY - scrollY) * opacity);
            canvas.rotate(rotation);
            canvas.drawBitmap(this.marker, this.iconOffsetX, this.iconOffsetY, null);
            // The text is centred by shifting left by half its measured width, and textOffsetY
            // lifts it into the icon's height.
            canvas.drawText(marker.getName(), (-labelPaint.measureText(marker.getName())) / 2.0f, this.textOffsetY, labelPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    public final void drawCurrentPosition(Canvas canvas, int scrollX, int scrollY, float rotation, float opacity) {
        // Uses the default waypoint's own bitmap and icon offsets, which are negated to anchor it.
        // finish projects this waypoint before drawing is enabled.
        Waypoint marker = RouteTracker.getInstance().getDefaultWpt();
        canvas.save();
        canvas.scale(1.0f / opacity, 1.0f / opacity);
        canvas.translate((marker.pixelX - scrollX) * opacity, (marker.pixelY - scrollY) * opacity);
        canvas.rotate(rotation);
        canvas.drawBitmap(marker.bitmap, -marker.iconOffsetX, -marker.iconOffsetY, null);
        canvas.restore();
    }

    /**
     * remaining counts the holders not yet finished, including the current one. In colour modes 0
     * and 6, the dashed old-route style is used only for mode-0 holders that are not last, so the
     * last holder in the collection and every mode-6 holder get the track style.
     */
    public final void drawSegments(Collection sets, Canvas canvas, int scrollX, int scrollY, float opacity) {
        AppSettings opts = Aplicacion.instance.settings;
        int remaining = sets.size();
        Iterator it = sets.iterator();
        while (it.hasNext()) {
            SourceHolder holder = (SourceHolder) it.next();
            if (!holder.source.hasAnyPoint()) {
                continue;
            }

            // A 1-based position within the holder, which pickColor uses to alternate colours.
            int index = 1;
            Iterator itItems = holder.items.iterator();
            while (itItems.hasNext()) {
                PathSegment seg = (PathSegment) itItems.next();
                if (!seg.track.hasAnyPoint()) {
                    continue;
                }
                // Paths are kept in map pixels. Each one is shifted into screen space here and
                // shifted back after drawing, even when it is rejected. Skipping the reverse
                // offset would make the shifts pile up across frames.
                seg.path.offset(-scrollX + seg.offsetX, -scrollY + seg.offsetY);
                // Paths in colour mode 1 are never culled; other modes skip paths whose bounds are
                // off the canvas.
                boolean quickReject = (holder.source.colorMode != 1) && (canvas.quickReject(seg.path, Canvas.EdgeType.BW));
                if (!quickReject) {
                    switch (holder.source.colorMode) {
                        case 4:
                            fillPaint.setColor(pickColor(seg, index, opts.defaultTrackColor));
                            canvas.drawPath(seg.path, fillPaint);
                            String label = seg.label;
                            if (label != null) {
                                seg.path.computeBounds(bounds, false);
                                float dx = bounds.left - bounds.right;
                                float dy = bounds.top - bounds.bottom;
                                // Starts the label at half the path's bounding-box diagonal minus
                                // minTextLength, with 10 as the minimum. For example, a 300 by 400
                                // box has a 500 diagonal, so half is 250; at density 2, 250 - 80
                                // gives an offset of 170.
                                float offset = Math.max((float) Math.sqrt((dx * dx) + (dy * dy)) / 2.0f - minTextLength, 10.0f);
                                // The stroke paint goes first and the text paint on top, which
                                // gives the label a halo.
                                canvas.drawTextOnPath(label, seg.path, offset, labelGap / opacity, altStrokePaint);
                                canvas.drawTextOnPath(label, seg.path, offset, labelGap / opacity, altTextPaint);
                            }
                            break;
                        case 5:
                            fillPaint.setColor(seg.color);
                            canvas.drawPath(seg.path, fillPaint);
                            break;
                        case 0:
                        case 6:
                            if (remaining != 1 && holder.source.colorMode != 6) {
                                dashPaint.setColor(pickColor(seg, index, opts.colorTrkOld));
                                canvas.drawPath(seg.path, borderPaint);
                                canvas.drawPath(seg.path, dashPaint);
                            } else if (usePathEffect) {
                                fillPaint.setColor(pickColor(seg, index, opts.defaultTrackColor));
                                canvas.drawPath(seg.path, fillPaint);
                            } else {
                                casingPaint.setColor(seg.color);
                                canvas.drawPath(seg.path, outlinePaint);
                                canvas.drawPath(seg.path, casingPaint);
                            }
                            break;
                        default:
                            casingPaint.setColor(seg.color);
                            canvas.drawPath(seg.path, outlinePaint);
                            canvas.drawPath(seg.path, casingPaint);
                            break;
                    }
                }
                seg.path.offset(scrollX - seg.offsetX, scrollY - seg.offsetY);
                index++;
            }
            // When path effects are on, a holder's callback path is drawn with strokePaint using
            // the same offset-and-restore pattern.
            if (usePathEffect) {
                PathSegment cb = holder.callback;
                if (cb != null) {
                    cb.path.offset(-scrollX + cb.offsetX, -scrollY + cb.offsetY);
                    if (!canvas.quickReject(holder.callback.path, Canvas.EdgeType.BW)) {
                        canvas.drawPath(holder.callback.path, strokePaint);
                    }
                    holder.callback.path.offset(scrollX - holder.callback.offsetX, scrollY - holder.callback.offsetY);
                }
            }
            remaining--;
        }
    }

    /**
     * The key truncates zoomLevel*10, so zooms 1.50 to 1.59 share key 15. Advance is density*(16 -
     * 2*dashOffset)/zoomLevel; at density 2 and zoom 1 that is 32 for offset 0 and 20 for offset
     * 3. The corner radius is density*5/zoomLevel.
     */
    public final void applyCachedEffect(SparseArray cache, Paint target, float dashOffset) {
        int key = (int) (zoomLevel * 10);
        ComposePathEffect cached = (ComposePathEffect) cache.get(key);
        if (cached != null) {
            target.setPathEffect(cached);
            return;
        }
        Path dashPath = createDashPath(new Path(), zoomLevel, dashOffset);
        PathDashPathEffect dashEffect = new PathDashPathEffect(dashPath, density * (16f - (dashOffset * 2f)) / zoomLevel, 0f,
                PathDashPathEffect.Style.ROTATE);
        CornerPathEffect cornerEffect = new CornerPathEffect(Aplicacion.instance.settings.density * 5 / zoomLevel);
        cached = new ComposePathEffect(dashEffect, cornerEffect);
        cache.put(key, cached);
        target.setPathEffect(cached);
    }

    /**
     * Only segments in the default track colour are recoloured. With altRtCol on, even indexes get
     * colorTrkOld2 and odd ones the fallback, so index 2 gets colorTrkOld2 and index 3 gets the
     * fallback. Any other colour is returned unchanged.
     */
    public final int pickColor(PathSegment seg, int index, int fallback) {
        int color = seg.color;
        AppSettings opts = Aplicacion.instance.settings;
        if (color == opts.defaultTrackColor) {
            return (opts.altRtCol && (index % 2 != 1)) ? opts.colorTrkOld2 : fallback;
        }
        return color;
    }

    public final float[] computeViewOffset(MapGeometry geometry) {
        // Returns a new array each call, so the running task and the field holding the old offset
        // never share one.
        float[] offset = new float[]{0, 0};
        renderer.setOrigin(geometry, latitude, longitude, offset);
        return offset;
    }

    @Override
    public void loadItems(MapSource source, int funcion) {
        MapSource previous = mapSource;
        // The clusterer was built for the previous mapSource, so a different source forces a
        // rebuild.
        if (source != previous) {
            profile = null;
        }
        super.loadItems(source, funcion);
        if (this.mapGeometry == null) {
            return;
        }
        RouteTracker tracker = RouteTracker.getInstance();
        List routes = tracker.getRoutes();
        if (routes.isEmpty()) {
            // No task will run to re-enable drawing, so it is turned back on right after
            // cancelling.
            if (pendingTask != null) {
                pendingTask.cancel();
                drawing = true;
            }
            segments = emptySegments;
            clusterItems = emptyItems;
            centerOffset = computeViewOffset(this.mapGeometry);
            return;
        }
        final MapGeometry geometry = this.mapGeometry;
        final List waypoints = RouteTracker.getInstance().getWaypoints();
        // Turned off until finish completes; the previous task is cancelled so its finish returns
        // early.
        drawing = false;
        if (pendingTask != null) {
            this.pendingTask.cancel();
        }

        // Fields are copied into finals before the task runs on the executor. Later changes to
        // currentTrack or tracksLoaded therefore do not affect this run.
        final ArrayList items = new ArrayList();
        final Track fallbackTrack = RouteTracker.getInstance().getCurrentRoute();
        final Track displayedTrack = this.currentTrack;
        final boolean preloaded = this.tracksLoaded;
        final LoadTask task = new LoadTask() {
            public void run() {
                List clusterList;
                Track selectedTrack;

                int[] pointBuffer = new int[2];
                Iterator it = routes.iterator();
                while (it.hasNext()) {
                    Track route = (Track) it.next();
                    addItem(route, items);
                    // Cancellation is checked after each route, and the task stops before any
                    // result is posted.
                    if (cancelled) {
                        return;
                    }
                }

                Clusterer clusterer = profile;
                AppSettings opts = Aplicacion.instance.settings;
                if (opts.clusterWaypoints && clusterer == null) {
                    clusterer = new Clusterer(mapSource, (int) (opts.density * 36), 64, waypoints);
                    profile = clusterer;
                }
                zoomStep = 0;
                // For example, zoomLevel 2.0 gives step 1, 4.0 gives 2, and 1.5 stays at 0.
                if (opts.clusterWaypoints && zoomLevel > 1.9f) {
                    zoomStep = (int) (Math.log(zoomLevel) / LOG2);
                }

                if (opts.clusterWaypoints) {
                    // The cluster level is the current layer's tile id plus zoomStep; without
                    // clustering, every waypoint is a marker.
                    clusterList = clusterer.getClusters(mapSource.tiles[layerIndex].tileId + zoomStep);
                } else {
                    clusterList = waypoints;
                }
                Iterator itMarkers = clusterList.iterator();
                while (itMarkers.hasNext()) {
                    ((Waypoint) itMarkers.next()).projectInto(geometry, pointBuffer);
                }

                float[] offset = computeViewOffset(geometry);

                // If a kilometre track was already loaded, it is reused; otherwise the current
                // route is split by distance into marks. Either way the marks are projected for
                // this geometry.
                if (showKm && fallbackTrack != null) {
                    if (preloaded) {
                        selectedTrack = displayedTrack;
                    } else {
                        selectedTrack = TrackImport.splitTrackByDistance(fallbackTrack);
                    }
                    Iterator itPts = selectedTrack.getWaypoints().iterator();
                    while (itPts.hasNext()) {
                        ((Waypoint) itPts.next()).projectInto(geometry, pointBuffer);
                    }
                } else {
                    // With kilometre labels off or no current route, the displayed track is kept
                    // as is.
                    selectedTrack = displayedTrack;
                }
                final List finalCluster = clusterList;
                final float[] finalOffset = offset;
                final Track finalTrack = selectedTrack;
                // finish runs on the main thread, so draw only sees the field swaps made there.
                Aplicacion.instance.runOnMainThread(() -> finish(items, finalCluster, geometry, pointBuffer, finalOffset, finalTrack));
            }

            private void finish(ArrayList items, List markers, MapGeometry geometry, int[] pointBuffer, float[] offset, Track track) {
                // Checked again because cancel can happen after run has posted this step.
                if (cancelled) {
                    return;
                }
                labelsEnabled = Aplicacion.instance.settings.labelsOn;
                segments = items;
                clusterItems = markers;
                // The default waypoint and the navigation waypoint are reprojected so pass 1 and
                // drawCurrentPosition use this geometry.
                RouteTracker.getInstance().getDefaultWpt().projectInto(geometry, pointBuffer);
                Waypoint currentWpt = RouteTracker.getInstance().getCurrentWpt();
                if (currentWpt != null) {
                    currentWpt.projectInto(geometry, pointBuffer);
                }
                centerOffset = offset;
                currentTrack = track;
                tracksLoaded = true;
                drawing = true;
                Aplicacion.instance.eventBus.post(new EventType(0));
            }
        };
        this.pendingTask = task;
        executor.submit(task);
    }

    /**
     * Chooses a path builder by colour mode: 1 slope, 2 polylines, 3 pixel path, and anything else
     * the default. removeTracks releases with the same mapping.
     */
    public final void addItem(Track track, ArrayList sources) {
        switch (track.colorMode) {
            case 1:
                SourceHolder result = SlopeUtil.build(track, mapGeometry, false);
                sources.add(result);
                break;
            case 2:
                SourceHolder polylines = PolylineBuilder.buildPolylines(track, mapGeometry, false);
                sources.add(polylines);
                break;
            case 3:
                SourceHolder tile = TrackPixelPathBuilder.buildPath(track, mapGeometry, false);
                sources.add(tile);
                break;
            default:
                SourceHolder paths = DefaultPathBuilder.build(track, mapGeometry, false);
                sources.add(paths);
                break;
        }
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();

        updatePaintColors();

        AppSettings opts = Aplicacion.instance.settings;

        // Widths shrink as zoom grows. For example, trackWidth 8 at zoom 2 gives 4 for the fill,
        // stroke and casing, and the outline is 1.6 times that (6.4) so it shows as a border.
        fillPaint.setStrokeWidth(opts.trackWidth / zoomLevel);

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(opts.trackWidth / zoomLevel);

        casingPaint.setStrokeWidth(opts.trackWidth / zoomLevel);

        outlinePaint.setStrokeWidth(opts.trackWidth * 1.6f / zoomLevel);
        outlinePaint.setColor(Color.BLACK);

        borderPaint.setStrokeWidth(opts.routeWidth * 1.6f / zoomLevel);
        borderPaint.setColor(Color.BLACK);

        dashPaint.setStrokeWidth(opts.routeWidth / zoomLevel);

        SharedPreferences prefs = ProfileUtils.getProfilePrefs(opts.profileName);
        usePathEffect = prefs.getBoolean("path_effect", true);
        // When path effects are off, dashPaint draws plain lines; drawSegments also switches to
        // casing and outline paints.
        dashPaint.setPathEffect(usePathEffect ? pathEffect : null);

        // Refreshes the zoom-keyed effects so strokePaint and fillPaint match the current
        // zoomLevel.
        applyCachedEffect(pathEffectCacheA, strokePaint, 0f);
        applyCachedEffect(pathEffectCacheB, fillPaint, 3f);

        showKm = prefs.getBoolean("pinta_km", false);
        showPending = prefs.getBoolean("app_pendientes", true);

        // hideOverlays hides both layers regardless of the stored preference. Despite their names,
        // true shows a layer, and a missing key counts as shown.
        rulerHidden = !opts.hideOverlays && prefs.getBoolean("__sh_wp", true);
        elevationHidden = !opts.hideOverlays && prefs.getBoolean("__sh_ph", true);

        RouteTracker.getInstance().getDefaultWpt().setVisible(true);

        clearPathCaches();
    }

    public boolean isShowPending() {
        return showPending;
    }

    @Override
    public int compareTo(Object obj) {
        return comparePriority((MapOverlay) obj);
    }

    public int comparePriority(MapOverlay other) {
        return priority - other.getPriority();
    }

    @Override
    public void init() {
        super.init();
        // Higher than the priorities of overlays that compareTo orders before this one, since
        // comparePriority subtracts priorities.
        priority = 225;
        zoomLevel = 1.0f;
        Resources res = Aplicacion.instance.getResources();
        marker = BitmapFactory.decodeResource(res, R.drawable.wpts_km);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(labelSize);

        fillPaint = new DashPaint();
        strokePaint = new DashPaint();
        dashPaint = new DashPaint();
        casingPaint = new DashPaint();
        outlinePaint = new DashPaint();
        borderPaint = new DashPaint();

        float density = Aplicacion.instance.settings.density;
        // At density 2 the dash pattern is 12 on, 2 off, 4 on and 2 off, with phase 2, and corners
        // are rounded with radius 10.
        CornerPathEffect cornerEffect = new CornerPathEffect(5 * density);
        AppSettings opts = Aplicacion.instance.settings;
        float density2 = opts.density;
        float[] intervals = {6 * density2, density2, 2 * density2, density2};
        DashPathEffect dashEffect = new DashPathEffect(intervals, density2);
        pathEffect = new ComposePathEffect(dashEffect, cornerEffect);

        dashPaint.setPathEffect(pathEffect);

        outlinePaint.setPathEffect(cornerEffect);
        borderPaint.setPathEffect(cornerEffect);
        casingPaint.setPathEffect(cornerEffect);

        // Anchors the icon at its bottom centre; the label sits 56% of the icon height above the
        // anchor.
        iconOffsetX = (-marker.getWidth()) / 2.0f;
        iconOffsetY = -marker.getHeight();
        textOffsetY = iconOffsetY * 0.56f;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getMarkerIconResId() {
        return R.drawable.bola_36;
    }

    @Override
    public void updateElevationVisibility() {
        Aplicacion instance = Aplicacion.instance;
        instance.showShortToastResource(elevationHidden ? R.string.paths_hiden : R.string.paths_shown, 1);
        super.updateElevationVisibility();
        // Stores the flag under the same key that loadPreferences reads.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("__sh_ph", elevationHidden).apply();
    }

    @Override
    public void updateRulerVisibility() {
        Aplicacion instance = Aplicacion.instance;
        instance.showShortToastResource(rulerHidden ? R.string.wpts_rt_hiden : R.string.wpts_rt_shown, 1);
        super.updateRulerVisibility();
        // Stored under the key loadPreferences reads for rulerHidden.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("__sh_wp", rulerHidden).apply();
    }

    @Override
    public void setZoomLevel(float zoom, boolean high) {
        super.setZoomLevel(zoom, high);
        renderer.setZoom(zoom);
        AppSettings opts = Aplicacion.instance.settings;
        // Applies the same width formulas as loadPreferences. Text size is 16*density/zoom, so
        // density 2 at zoom 2 gives 16.
        float lineWidth = opts.trackWidth / zoom;
        fillPaint.setStrokeWidth(lineWidth);
        strokePaint.setStrokeWidth(lineWidth);
        casingPaint.setStrokeWidth(lineWidth);
        outlinePaint.setStrokeWidth(1.6f * lineWidth);
        float dashWidth = opts.routeWidth / zoom;
        borderPaint.setStrokeWidth(1.6f * dashWidth);
        dashPaint.setStrokeWidth(dashWidth);
        float textWidth = (opts.density * 16) / zoom;
        altTextPaint.setTextSize(textWidth);
        altStrokePaint.setTextSize(textWidth);
        applyCachedEffect(pathEffectCacheA, strokePaint, 0f);
        applyCachedEffect(pathEffectCacheB, fillPaint, 3f);

        // Reloads only on the last tile layer, on a high call with clustering on, and only when
        // the log2 step actually changes. Passing null differs from the non-null mapSource, so
        // loadItems also drops profile.
        if (opts.clusterWaypoints && high && mapSource != null) {
            int step = layerIndex;
            MapSource src = mapSource;
            if (step == src.tiles.length - 1) {
                int newZoomStep = (int) (Math.log(zoomLevel) / LOG2);
                if (newZoomStep != zoomStep) {
                    zoomStep = newZoomStep;
                    loadItems(null, -1);
                }
            }
        }
    }

    public void clearProfile() {
        profile = null;
    }

    @Override
    public void collectItems(List results, MapOverlay.ViewParams viewParams) {
        if (mapSource == null) {
            return;
        }
        RouteTracker tracker = RouteTracker.getInstance();
        List routes = tracker.getRoutes();

        Iterator segIt = routes.iterator();
        while (segIt.hasNext()) {
            Track track = (Track) segIt.next();
            track.collectVisible(results, viewParams);
        }

        Iterator itClusters = clusterItems.iterator();
        while (itClusters.hasNext()) {
            Waypoint wpt = (Waypoint) itClusters.next();
            if (wpt.isVisibleIn(viewParams)) {
                Object payload = wpt.payload;
                if (payload != null && wpt.markerType == Waypoint.OVERLAY.CLUSTER) {
                    ClusterItem cluster = (ClusterItem) payload;
                    results.addAll(cluster.getItems());
                } else {
                    results.add(wpt);
                }
            }
        }
    }

    public void setShowPending(boolean flag) {
        showPending = flag;
    }

    @Override
    public void updatePaintColors() {
        super.updatePaintColors();
    }

    public void clearPathCaches() {
        SlopeUtil.release(null);
        PolylineBuilder.recycle(null);
        TrackPixelPathBuilder.releaseTile(null);
        DefaultPathBuilder.release(null);
    }

    public void resetTrack() {
        // Clearing tracksLoaded makes the next load split the current route again instead of
        // reusing currentTrack.
        currentTrack = new Track();
        tracksLoaded = false;
    }

    public void removeTracks(Track... toRemove) {
        // Works on a copy, so draw never sees a list being edited. Each removed track's cached
        // paths are released by the builder that made them.
        ArrayList updatedSegments = new ArrayList(segments);
        Iterator it = updatedSegments.iterator();
        while (it.hasNext()) {
            SourceHolder holder = (SourceHolder) it.next();
            for (Track target : toRemove) {
                if (target == holder.source) {
                    it.remove();
                    switch (target.colorMode) {
                        case 1:
                            SlopeUtil.release(target);
                            break;
                        case 2:
                            PolylineBuilder.recycle(target);
                            break;
                        case 3:
                            TrackPixelPathBuilder.releaseTile(target);
                            break;
                        default:
                            DefaultPathBuilder.release(target);
                            break;
                    }
                }
            }
        }

        segments = updatedSegments;
    }
}
