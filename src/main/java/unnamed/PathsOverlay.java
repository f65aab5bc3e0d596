/*
 * Draws track segments and waypoint markers, with state shared between an executor load task and
 * the main thread. loadItems projects each enabled segment into a Path relative to its first
 * point, then projects waypoints, optionally clustered by a Clusterer at the tile zoom plus a
 * level derived from display zoom. The result is handed back on the main thread. draw shifts each
 * stored path into view coordinates, clips out following loop segments, fills and strokes, then
 * shifts the path back. The visibility toggles persist in profile preferences, which
 * loadPreferences reads back.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders track paths in pass 1 and waypoint markers in pass 2. Paths and the marker list are
 * rebuilt on the executor in loadItems and published on the main thread; nothing is drawn until
 * that has happened.
 */
public class PathsOverlay extends AbstractMapOverlay {
    /**
     * Natural log of 2, used to turn a zoom factor into a base-2 level: log(zoom)/LN_2, so a zoom
     * of 4 gives 2 and a zoom of 3 gives 1 after truncation.
     */
    public static final double LN_2 = Math.log(2);
    /**
     * Fixed ordering priority; comparePriority subtracts the other overlay's priority from it.
     */
    public final int priority = 200;
    public Paint labelPaint, haloPaint, strokePaint, fillPaint, clusterPaint;
    /**
     * The last submitted load task. It is cancelled when a newer load starts, so its result is
     * dropped.
     */
    public LoadTask pendingTask;
    public Bitmap pointBitmap, clusterBitmap;
    public float zoom;
    public int zoomLevel;
    /**
     * Set from density in init, then overwritten there with half the point bitmap's height.
     */
    public int pointHalfSize;
    /**
     * Stored negative, so it can be passed straight to drawBitmap as the top-left offset that
     * centres the cluster bitmap.
     */
    public int clusterHalfSize;
    public float labelOffsetY, labelSize;
    public boolean labelsVisible;
    /**
     * Comes from the over_text preference. It reaches pathLabelsVisible only when a load publishes
     * its result.
     */
    public boolean showLabels;
    public boolean pathLabelsVisible;
    /**
     * Set by the load task when the shared point bitmap should replace per-item bitmaps.
     */
    public boolean useBitmapMarkers;
    /**
     * Gates draw. Cleared when a load starts and set again by publishResult on the main thread.
     */
    public boolean drawing;
    public boolean waypointsVisible = true;
    public boolean pathsVisible = true;
    /**
     * Replaced as a whole on publish and in clearItems, never changed in place, so draw always
     * iterates a complete list.
     */
    public List<Waypoint> visibleItems = new ArrayList<>();
    public int clusterLevel = 0;
    public Clusterer clusterer;

    /**
     * The toast reflects the state being entered: it shows paths_hiden when paths were visible.
     * The flag is then flipped and stored under the key loadPreferences reads.
     */
    public void togglePaths() {
        Aplicacion.instance.showToastResourceOnMain(pathsVisible?R.string.paths_hiden:R.string.paths_shown,1,4);
        pathsVisible=!pathsVisible;
        // guardamos los estados
        SharedPreferences prefs= ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putBoolean("__sh_ph_ov",pathsVisible).apply();
    }
    /**
     * Same pattern as togglePaths, stored under the waypoint key.
     */
    public void toggleWaypoints() {
        Aplicacion.instance.showToastResourceOnMain(waypointsVisible?R.string.wpts_hiden:R.string.wpts_shown,1,4);
        waypointsVisible=!waypointsVisible;
        // guardamos los estados
        SharedPreferences prefs= ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putBoolean("__sh_wp_ov",waypointsVisible).apply();
    }

    @Override
    public void draw(Canvas canvas, int pass, int left, int top, int right, int bottom, float rotation, float scaleX) {
        // loadItems clears this flag while a load task rebuilds paths and items, so half-built
        // paths are never drawn.
        if (!drawing)
            return;
        // If one draw call takes more than 120 ms, both label flags are switched off. They stay
        // off until the next load publishes and restores them from settings.
        long startTime = System.currentTimeMillis();

        if (pass == 1 ) {
            if (pathsVisible) {
                List<OverlayLayer.TrackNode> tracks = OverlayLayer.getInstance().getNodes();

                for (OverlayLayer.TrackNode trackNode : tracks) {
                    if (!trackNode.isEnabled())
                        continue;

                    // The index i below is advanced by the inner loops over loop neighbours, so
                    // the outer for skips those segments once they have been handled with this
                    // one.
                    int nodeSize = trackNode.allSegments.size();
                    for (int i = 0; i < nodeSize; i++) {
                        OverlayLayer.SegmentNode segNode = trackNode.allSegments.get(i);
                        if (!segNode.isEnabled())
                            continue;

                        final Path segPath = segNode.path;

                        int dx = left;
                        int dy = top;
                        // Stored paths are relative to their first point (offsets). They are moved
                        // into view coordinates for drawing and shifted back afterwards, so the
                        // stored path stays relative.
                        segPath.offset(-dx + segNode.offsets[0], -dy + segNode.offsets[1]);
                        // Remembers this segment's index, because the clip loop advances i and the
                        // stroke loop must walk the same neighbours again.
                        final int firstIdx = i;

                        // When the path is off-canvas, nothing is drawn and i is not advanced, so
                        // any loop neighbours are visited by the outer loop as ordinary segments.
                        if (!canvas.quickReject(segPath, Canvas.EdgeType.BW)) {
                            canvas.save();
                            if (pathLabelsVisible) {
                                String label = segNode.segment.getName();
                                if (label != null) {
                                    // The label sits 4 units off the path. The halo is drawn first
                                    // so the label text lies on top of it.
                                    float labelY = -4.0f;
                                    canvas.drawTextOnPath(label, segPath, 0f, labelY, haloPaint);
                                    canvas.drawTextOnPath(label, segPath, 0f, labelY, labelPaint);
                                }
                            }

                            // Each following segment flagged isLoop is subtracted from the clip so
                            // the fill below leaves it as a hole. Each neighbour path is shifted
                            // back right after clipping.
                            int lastIdx = nodeSize - 1;
                            for (; i < lastIdx; ++i) {
                                OverlayLayer.SegmentNode neighbor = trackNode.allSegments.get(i + 1);
                                if (!neighbor.isLoop)
                                    break;

                                final Path neighborPath = neighbor.path;
                                neighborPath.offset(-dx + neighbor.offsets[0], -dy + neighbor.offsets[1]);
                                canvas.clipPath(neighborPath, Region.Op.DIFFERENCE);
                                neighborPath.offset(left - neighbor.offsets[0], top - neighbor.offsets[1]);
                            }

                            // Becomes false once the area has been filled, which decides whether
                            // the outline is stroked below.
                            boolean shouldFill = true;
                            if (segNode.segment.showArea && segNode.segment.fillEnabled && segNode.style != 0) {
                                fillPaint.setColor(segNode.style);
                                canvas.drawPath(segPath, fillPaint);
                                shouldFill = false;
                            }

                            // Restoring drops the difference clip before stroking, so neither
                            // outlines nor holes are clipped.
                            canvas.restore();
                            canvas.save();

                            if (segNode.segment.shown) {
                                // Walks the same loop neighbours again from firstIdx and strokes
                                // them with this segment's width and colour.
                                for (i = firstIdx; i < lastIdx; ++i) {
                                    OverlayLayer.SegmentNode nbr = trackNode.allSegments.get(i + 1);
                                    if (!nbr.isLoop)
                                        break;

                                    final Path nbrPath = nbr.path;
                                    nbrPath.offset(-dx + nbr.offsets[0], -dy + nbr.offsets[1]);
                                    // The width is divided by scaleX to cancel the canvas scale.
                                    strokePaint.setStrokeWidth(segNode.width / scaleX);
                                    strokePaint.setColor(segNode.color);
                                    canvas.drawPath(nbrPath, strokePaint);
                                    nbrPath.offset(left - nbr.offsets[0], top - nbr.offsets[1]);
                                }
                            }

                            // The outline is skipped only when the area was filled and
                            // segment.shown is false, or when the width is not positive.
                            if (segNode.width > 0 && (!segNode.segment.showArea || shouldFill || segNode.segment.shown)) {
                                strokePaint.setStrokeWidth(segNode.width / scaleX);
                                strokePaint.setColor(segNode.color);
                                canvas.drawPath(segPath, strokePaint);
                            }
                            canvas.restore();
                        }

                        segPath.offset(left - segNode.offsets[0], top - segNode.offsets[1]);
                    }
                }
            }
        }
        else if (pass == 2) {
            if (waypointsVisible){
                canvas.save();
                // The canvas is scaled by 1/scaleX so markers keep their pixel size. drawMarkers
                // multiplies positions by scaleX to compensate.
                float inverseScale = 1f / scaleX;
                canvas.scale(inverseScale, inverseScale);
                drawMarkers(visibleItems, canvas, left, top, rotation, scaleX);
                canvas.restore();
            }
        }

        long endTime = System.currentTimeMillis();
        if (endTime - startTime  > 120) {
            pathLabelsVisible = false;
            labelsVisible = false;
        }
    }

    /**
     * Projects the segment's points through geo, stores the first point's pixel in node.offsets
     * and builds the path relative to it. The path starts at (0,0), which is the first point in
     * relative terms, so no moveTo is needed.
     */
    public final void buildPath(MapGeometry geo, OverlayLayer.SegmentNode node) {

        int pixel[] = new int[2];
        final TrackPath segment = node.segment;
        try {
            List<TrackPoint2> list = segment.readPoints();
            final int nPoints = list.size();
            // An empty segment leaves node.path as it was.
            if (nPoints > 0)
            {
                final Path path = new Path();
                TrackPoint2 point = list.get(0);
                geo.latLonToPixel(point.latitude, point.longitude, pixel);
                node.offsets[0] = pixel[0];
                node.offsets[1] = pixel[1];

                // Antimeridian handling: only when the geometry reports isSwapped and the first
                // point lies beyond ±140° do later points on the opposite side get shifted by one
                // width. For example, a start at 170 and a point at -175 gives +width, so the line
                // does not jump across the map.
                boolean startingWest = point.longitude < 0;
                boolean swap = false;
                int width = geo.getNoDataValue();

                if (geo.isSwapped())
                    if (point.longitude > 140.0 || point.longitude < -140.0)
                        swap = true;

                // siguientes
                for (int i = 1; i < nPoints; i++) {
                    point = list.get(i);
                    geo.latLonToPixel(point.latitude, point.longitude, pixel);
                    if (swap) {
                        if (startingWest) // comenzamos por la izquierda
                        {
                            if (point.longitude > 140.0) {
                                pixel[0] -= width;
                            }
                        } else {
                            if (point.longitude < -140) {
                                pixel[0] += width;
                            }
                        }
                    }

                    path.lineTo(pixel[0] - node.offsets[0], pixel[1] - node.offsets[1]);
                }
                // almacenamos el path
                node.path = path;
            }
        }
        finally {
            // The read lock is released in finally, whether or not reading or projecting throws.
            segment.releaseReadLock();
        }
    }

    @Override
    public void loadItems(MapSource mapSource, int tileIndex) {
        // A different source drops the clusterer, which was built for the old source. Calls with
        // null, as from setZoomLevel, take this branch too while a source is set.
        if (mapSource != this.mapSource)
            clusterer = null;

        super.loadItems(mapSource, tileIndex);
        // Nothing is loaded until a geometry is available.
        if (mapGeometry == null)
            return;

        // The tile id of the current layer. drawMarkers compares it with each item's zoom range.
        zoomLevel = this.mapSource.tiles[layerIndex].tileId;

        final ArrayList<OverlayLayer.TrackNode> tracks = OverlayLayer.getInstance().getNodes();
        final ArrayList<Waypoint> waypoints = OverlayLayer.getInstance().getOverlayPoints();

        // With nothing to show, state is reset only if something is left over, and drawing stays
        // as it was.
        if (tracks.isEmpty() && waypoints.isEmpty()) {
            if (clusterer != null || !visibleItems.isEmpty())
                clearItems();
            return;
        }

        // Drawing is cleared before the task is submitted, so draw skips until the new paths and
        // items are published.
        drawing = false;
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // The geometry is captured so a later loadItems that changes mapGeometry does not affect
        // this task.
        final MapGeometry geometry = mapGeometry;
        pendingTask = new LoadTask() {
            // Runs on the main thread. A task cancelled in the meantime publishes nothing, so a
            // stale load never overwrites newer state. The items are set before the drawing flag.
            private void publishResult(List<Waypoint> items) {
                if (cancelled) {
                    return;
                }
                // all markers done, drawing thread can continue
                setLabelsVisible(PathsOverlay.this, Aplicacion.instance.settings.labelsOnMap);
                setPathLabelsVisible(PathsOverlay.this, getShowLabels(PathsOverlay.this));
                setVisibleItems(PathsOverlay.this, items);
                setDrawingFlag(PathsOverlay.this, true);

                // forzamos un draw
                Aplicacion.instance.eventBus.post(new EventType(0));
            }
            @Override
            public void run() {

                // Cancellation is checked once per track, so a cancelled task may finish the
                // current track's segments first.
                for (OverlayLayer.TrackNode trackNode : tracks) {
                    if (cancelled)
                        break;

                    for (OverlayLayer.SegmentNode segNode : trackNode.allSegments) {
                        if (!segNode.isEnabled())
                            continue;
                        buildPathFor(PathsOverlay.this, geometry, segNode);
                    }
                }

                boolean clustering = Aplicacion.instance.settings.clusteringEnabled;
                Clusterer clusterer = getClusterer(PathsOverlay.this);

                // The clusterer is created lazily and reused across loads until the source changes
                // or clearItems runs.
                if (clustering && clusterer == null) {
                    clusterer = new Clusterer(PathsOverlay.this.mapSource, (int) (Aplicacion.instance.settings.density * 36),
                            64, waypoints);
                    setClusterer(PathsOverlay.this, clusterer);
                }

                setClusterLevel(PathsOverlay.this, 0);
                // The level is the truncated log2 of display zoom, used only above 1.9. A zoom of
                // 4 gives level 2, and zooms up to 1.9 give level 0.
                if (clustering && getZoom(PathsOverlay.this) > 1.9f) {
                    setClusterLevel(PathsOverlay.this, (int) (Math.log(getZoom(PathsOverlay.this)) / getLog2()));
                }

                // Clusters are requested for tile id plus level. For example, tile 12 at level 2
                // asks for 14.
                List<Waypoint> clustered = clustering
                        ? clusterer.getClusters(PathsOverlay.this.mapSource.tiles[layerIndex].tileId + getClusterLevel(PathsOverlay.this))
                        : waypoints;

                Waypoint item;
                int[] projected = new int[2];
                int itemCount = clustered.size();
                // Each item is projected against the captured geometry before the list is handed
                // over.
                for (int i = 0; i < itemCount; i++) {
                    item = clustered.get(i);
                    item.projectInto(geometry, projected);
                }
                if (cancelled) {
                    return;
                }

                boolean forceRefresh = Aplicacion.instance.settings.forceRefresh;
                // The shared point bitmap is used when forced, or without clustering at tile zoom
                // 9 or below with more than 400 items. For example, 500 waypoints at zoom 8 use
                // the bitmap.
                boolean tooManyMarkers = !clustering && getZoomLevel(PathsOverlay.this) <= 9 && clustered.size() > 400;
                setUseBitmapMarkers(PathsOverlay.this, forceRefresh || tooManyMarkers);

                List<Waypoint> resultCopy = clustered;
                // Publishing goes through the main thread, which draw also runs on, so the fields
                // change between frames.
                Aplicacion.instance.runOnMainThread(() -> publishResult(resultCopy));
            }
        };
        executor.submit(pendingTask);
    }

    /**
     * init must have run first, since the paints are used here. alwaysShowOverlays forces both
     * visibility flags to true, regardless of the stored toggles.
     */
    @Override
    public void loadPreferences() {
        updatePaintColors();
        labelPaint.setTextSize(Aplicacion.instance.settings.textSize);
        haloPaint.setTextSize(Aplicacion.instance.settings.textSize);
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        showLabels = prefs.getBoolean("over_text", false);
        boolean def = Aplicacion.instance.settings.alwaysShowOverlays || prefs.getBoolean("__sh_wp_ov", true); // por defecto está mostrado si sh siempre
        waypointsVisible = def;
        def = Aplicacion.instance.settings.alwaysShowOverlays || prefs.getBoolean("__sh_ph_ov", true); // por defecto está mostrado si sh siempre
        pathsVisible = def;
    }

    @Override
    public void collectItems(List toAdd, ViewParams viewParams) {
        if (mapSource != null) {
            // paths
            for (Object path : OverlayLayer.getInstance().getTracks()) {
                ((Track) path).collectVisible(toAdd, viewParams);
            }
            // waypoints
            for (Waypoint it : visibleItems)
                if (it.isVisibleIn(viewParams)) {
                    // A cluster marker contributes its member items, not itself.
                    if (it.payload != null && it.markerType == Waypoint.OVERLAY.CLUSTER)
                        toAdd.addAll(((ClusterItem) it.payload).getItems());
                    else
                        toAdd.add(it);
                }
        }
    }

    @Override
    public void init() {
        // init must run before draw or loadPreferences, because it creates the paints and decodes
        // the bitmaps.
        labelSize = 12f * Aplicacion.instance.settings.density;
        labelOffsetY = 4.5f * Aplicacion.instance.settings.density;

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint = new DashPaint();
        strokePaint = new DashPaint();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointHalfSize = (int) (6 * Aplicacion.instance.settings.density);

        pointBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bola_36);
        clusterBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.circle_o2);

        pointHalfSize = (int) (pointBitmap.getHeight() / 2f);
        // Negative half the height centres the cluster bitmap on the marker, assuming a square
        // bitmap.
        clusterHalfSize = -(int) (clusterBitmap.getHeight() / 2f);

        fillPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        haloPaint.setTypeface(Typeface.DEFAULT_BOLD);
        haloPaint.setTextAlign(Paint.Align.LEFT);

        haloPaint.setStrokeWidth(2 * Aplicacion.instance.settings.density);
        clusterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clusterPaint.setTypeface(Typeface.DEFAULT_BOLD);
        clusterPaint.setColor(Color.WHITE);
        clusterPaint.setTextSize(labelSize);
    }

    @Override
    public int compareTo(Object other) {
        return comparePriority((MapOverlay) other);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float zoom, boolean rasterZoom) {
        this.zoom = zoom;
        // The halo stroke is divided by zoom to cancel the view's zoom scale.
        haloPaint.setStrokeWidth(2 * Aplicacion.instance.settings.density / zoom);
        // Items are reloaded only for the top layer under raster zoom with clustering, and only
        // when the integer log2 level changes. For example, going from 1.5 to 2.1 moves the level
        // from 0 to 1. The task recomputes the level itself.
        if (Aplicacion.instance.settings.clusteringEnabled && rasterZoom && mapSource != null
            && layerIndex == mapSource.tiles.length - 1) {
            int nextLevel = (int) (Math.log(zoom) / LN_2);
            if (nextLevel != clusterLevel) {
                clusterLevel = nextLevel;
                loadItems(null, -1);
            }
        }
    }

    public int comparePriority(MapOverlay other) {
        // Subtraction orders overlays by ascending priority.
        return priority - other.getPriority();
    }

    public boolean arePathsHidden() {
        return !pathsVisible;
    }

    public boolean areWaypointsHidden() {
        return !waypointsVisible;
    }

    /**
     * Draws each item at its stored pixel position, shifted by the translation and multiplied by
     * scaleX. Each item is rotated by its own rotation plus the map rotation, and both transforms
     * are undone in reverse order so the canvas ends as it started.
     */
    public final void drawMarkers(List<Waypoint> items, Canvas canvas, int translateX, int translateY, float rotation, float scaleX) {
        int width = canvas.getHeight();
        int height = canvas.getWidth();
        // Positions are tested against a square whose side is the larger canvas side. Positions at
        // or below zero are excluded too.
        float limit = Math.max(width, height);
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++){
            Waypoint item = items.get(i);
            GeoPhoto photo = (GeoPhoto) item; // downcast exposes photo-specific fields
            if (!item.isVisible() || zoomLevel < photo.minZoom || zoomLevel > photo.maxZoom) {
                continue;
            }
            // Items with a minZoom of 0 are also hidden below the global minZoomLevel setting.
            if (zoomLevel < Aplicacion.instance.settings.minZoomLevel && photo.minZoom == 0) {
                continue;
            }
            int pixelX = item.pixelX;
            int pixelY = item.pixelY;
            float posX = (pixelX - translateX) * scaleX;
            float posY = (pixelY - translateY) * scaleX;
            if (posX <= 0 || posY <= 0 || posX >= limit || posY >= limit) {
                continue;
            }
            canvas.translate(posX, posY);
            canvas.rotate(photo.rotation + rotation);
            if (item.markerType == Waypoint.OVERLAY.CLUSTER) {
                Bitmap bmp = clusterBitmap;
                canvas.drawBitmap(bmp, clusterHalfSize, clusterHalfSize, null);
                // The cluster name is centred horizontally and drawn at labelOffsetY below the
                // centre.
                float pad = -clusterPaint.measureText(item.getName()) / 2f;
                canvas.drawText(item.getName(), pad, labelOffsetY, clusterPaint);
            } else if (useBitmapMarkers) {
                Bitmap bmp = pointBitmap;
                canvas.drawBitmap(bmp, -pointHalfSize, -pointHalfSize, null);
                if (labelsVisible && zoomLevel >= Aplicacion.instance.settings.minLabelZoom) {
                    canvas.drawText(item.getName(), pointHalfSize, pointHalfSize, haloPaint);
                    canvas.drawText(item.getName(), pointHalfSize, pointHalfSize, labelPaint);
                }
            } else {
                // When the item has no bitmap, setVisible(true) is called, and the icon is drawn
                // only if a bitmap exists afterwards.
                if (item.bitmap == null)
                    item.setVisible(true);
                if (item.bitmap != null)
                    canvas.drawBitmap(item.bitmap, -photo.iconOffsetX, -photo.iconOffsetY, null);
                if (labelsVisible && zoomLevel >= Aplicacion.instance.settings.minLabelZoom) {
                    canvas.drawText(item.getName(), photo.labelX - photo.iconOffsetX, photo.labelY - photo.iconOffsetY, haloPaint);
                    canvas.drawText(item.getName(), photo.labelX - photo.iconOffsetX, photo.labelY - photo.iconOffsetY, labelPaint);
                }
            }
            canvas.rotate(-rotation - photo.rotation);
            canvas.translate(-posX, -posY);
        }
    }

    @Override
    public void updatePaintColors() {
        if (Aplicacion.instance.settings.whiteText)
            labelPaint.setColor(Color.WHITE);
        else labelPaint.setColor(Aplicacion.instance.settings.textColor);
        // The halo colour is derived from the final label colour, so a white or custom text colour
        // always gets its contrast halo.
        haloPaint.setColor(ColorUtils2.contrastColor(labelPaint.getColor()));
    }

    /**
     * These static accessors are how the anonymous LoadTask reads and writes this overlay's
     * fields. The task body runs on the executor, and publishResult runs on the main thread.
     */
    public static int getZoomLevel(PathsOverlay o) {
        return o.zoomLevel;
    }

    public static double getLog2() {
        return LN_2;
    }

    public static float getZoom(PathsOverlay o) {
        return o.zoom;
    }

    public static Clusterer getClusterer(PathsOverlay o) {
        return o.clusterer;
    }

    public static int getClusterLevel(PathsOverlay o) {
        return o.clusterLevel;
    }

    public static boolean getShowLabels(PathsOverlay o) {
        return o.showLabels;
    }

    public static void setLabelsVisible(PathsOverlay o, boolean v) {
        o.labelsVisible = v;
    }

    public static void setPathLabelsVisible(PathsOverlay o, boolean v) {
        o.pathLabelsVisible = v;
    }

    public static void setDrawingFlag(PathsOverlay o, boolean v) {
        o.drawing = v;
    }

    public static void setUseBitmapMarkers(PathsOverlay o, boolean v) {
        o.useBitmapMarkers = v;
    }

    public static void setVisibleItems(PathsOverlay o, List<Waypoint> v) {
        o.visibleItems = v;
    }

    public static void setClusterLevel(PathsOverlay o, int v) {
        o.clusterLevel = v;
    }

    public static void setClusterer(PathsOverlay o, Clusterer v) {
        o.clusterer = v;
    }

    public static void buildPathFor(PathsOverlay o, MapGeometry geo, OverlayLayer.SegmentNode node) {
        o.buildPath(geo, node);
    }

    public void clearItems() {
        clusterer = null;
        // A new list is assigned rather than clearing the old one, so a list already handed to
        // collectItems or draw stays intact.
        visibleItems = new ArrayList<>();
    }
}
