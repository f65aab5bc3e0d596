/*
 * Draws an editable route on the map and turns touches into edits of its track points and
 * waypoints. loadItems projects every track segment to pixel arrays on a background executor and
 * publishes them on the main thread, where draw renders them in two passes: lines and handles
 * first, then waypoint icons. findHitAt selects a track point or waypoint, dragBy moves it in
 * pixel space, and commitEdit converts the final pixel back to latitude and longitude and reloads.
 * updateHover and findInsertPoint work on the same cached segments and route, and init must run
 * before updatePaintColors or setZoomLevel, since both use the paints it creates.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRouteEditor;

import java.util.ArrayList;
import java.util.List;

public class RouteEditorOverlay extends AbstractMapOverlay {

    /**
     * Waypoint under the pointer from the last updateHover, or null.
     */
    public Waypoint hoverPoint;
    /**
     * Nearest track point handle within slop from the last updateHover; its x and y are relative
     * to its segment origin.
     */
    public HitInfo hoverHit;

    /**
     * Touch tolerance in screen pixels; callers divide it by zoomLevel to get map pixels.
     */
    public final int hitSlop;

    public Paint linePaint, guidePaint;
    public Track route;

    public final Aplicacion app = Aplicacion.instance;
    public float zoomLevel = 1;
    public Paint nodePaint;
    public Paint endPaint;
    /**
     * Unrounded drag position of selectedPoint, kept as doubles so small dragBy steps add up
     * before being cast into the waypoint's int pixels.
     */
    public double dragX, dragY;
    public Paint selectPaint;
    /**
     * Cached pixel form of the route, replaced as a whole by each finished load; draw and the hit
     * tests read it without locking.
     */
    public ArrayList<PathSegment> segments = new ArrayList<>();
    public Waypoint selectedPoint;
    /**
     * Gates draw; cleared when a reload starts and set again when its result is published.
     */
    public boolean drawing;
    public final float handleRadius;
    /**
     * selectedHit is the track point being dragged; prevHit and nextHit are its neighbours, used
     * for the guide lines.
     */
    public HitInfo selectedHit, prevHit, nextHit;
    public LoadTask loadTask;

    /**
     * One track segment in pixels relative to originX/originY: lines holds endpoint pairs for
     * Canvas.drawLines, points holds one x,y pair per track point, and routeIndex is the segment's
     * index in the route.
     */
    public static class PathSegment {
        public float[] lines;
        public float[] points;
        public int originX, originY, routeIndex;
    }

    /**
     * A track point handle: x and y are relative to originX/originY, and pointIndex and routeIndex
     * locate the point in the route.
     */
    public static class HitInfo {
        public float x, y;
        public int originX, originY, pointIndex, routeIndex;
    }

    public RouteEditorOverlay() {
        // Both sizes are in density-scaled pixels, e.g. density 2 gives a 60 px slop and a 24 px
        // handle radius.
        hitSlop = (int) (30 * app.settings.density);
        handleRadius = 12 * app.settings.density;
    }

    @Override
    public void init() {
        linePaint = new DashPaint();
        guidePaint = new DashPaint();
        nodePaint = new DashPaint();
        endPaint = new DashPaint();
        selectPaint = new DashPaint();
    }

    @Override
    public void updatePaintColors() {
        linePaint.setColor(app.settings.accentColor);
        nodePaint.setColor(Color.RED);
        endPaint.setColor(Color.GREEN);
        selectPaint.setColor(Color.RED);
        guidePaint.setColor(Color.YELLOW);
    }

    @Override
    public void collectItems(List out, MapOverlay.ViewParams baseRect) {
        // Expects route to be set.
        route.collectVisible(out, baseRect);
    }

    /**
     * Inserts a new track point at the tapped latitude/longitude beside the nearest existing point
     * and returns where it went, or null when nothing is inserted. The nearest point is found by
     * haversine distance over every segment, and each segment's read lock is released after its
     * scan.
     */
    public ActivityRouteEditor.PointRef findInsertPoint(double lat, double lon) {
        if (route != null) {
            int routeIndex = 0, pointIndex = 0, segmentIndex = 0;
            double bestDist = Double.MAX_VALUE;
            TrackPath bestRoute = null;
            TrackPoint2 destTp = null;
            for (TrackPath route : route.getSegments()) {
                int size = route.size();
                List<TrackPoint2> points = route.readPoints();

                for (int i = 0; i < size; i++) {
                    TrackPoint2 tp = points.get(i);
                    double dist = GeoMath.haversineDistance(lat, lon, tp.latitude, tp.longitude);
                    if (dist < bestDist) {
                        bestDist = dist;
                        routeIndex = segmentIndex;
                        bestRoute = route;
                        pointIndex = i;
                        destTp = tp;
                    }
                }

                route.releaseReadLock();
                segmentIndex++;
            }

            if (destTp != null) {
                int size = bestRoute.size();
                // A segment with a single point has no neighbour to insert beside.
                if (size > 1) {
                    TrackPoint2 tp = new TrackPoint2(lon, lat, 0, 0);
                    TrackPoint2 p1, p2;
                    if (pointIndex > 0)
                        p1 = bestRoute.pointAt(pointIndex - 1);
                    else
                        p1 = null;
                    if (pointIndex < size - 1)
                        p2 = bestRoute.pointAt(pointIndex + 1);
                    else
                        p2 = null;

                    // Choose the neighbour the new point is inserted next to
                    TrackPoint2 destPoint = p2;
                    if (p1 != null && p2 != null)
                        destPoint = pickSmootherPoint(tp, destTp, p1, p2);
                    else if (p1 != null)
                        destPoint = p1;

                    // The point is inserted only when the tap is closer to the nearest point than
                    // that point is to the chosen neighbour; a tap farther out returns null and
                    // changes nothing.
                    double selDistance = GeoMath.haversineDistance(destTp.latitude, destTp.longitude, destPoint.latitude, destPoint.longitude);
                    if (selDistance > bestDist) {
                        VibrationHelper.vibrateWarning();
                        float alt = CompositeElevationProvider.getDefault().getElevation(lat, lon);
                        // Elevations of -9999 or below fall back to the mean of the two
                        // neighbours' altitudes.
                        if (alt <= -9999)
                            alt = (destTp.altitude + destPoint.altitude) / 2;
                        // Beside p1 the new point goes before the nearest one, beside p2 after it.
                        // E.g. nearest index 3 with p1 chosen gives index 3, pushing the old point
                        // to 4; with p2 it gives 4.
                        int newIndex = pointIndex + (destPoint == p1 ? 0 : 1);
                        // The timestamp is the midpoint of the two points the new one sits
                        // between.
                        tp = new TrackPoint2(lon, lat, alt, (destTp.time + destPoint.time) / 2);
                        bestRoute.insertPoint(tp, newIndex);
                        // Reloads so the cached pixel segments include the new point.
                        loadItems(mapSource, layerIndex);
                        ActivityRouteEditor.PointRef result = new ActivityRouteEditor.PointRef();
                        result.point = tp;
                        result.pointIndex = newIndex;
                        result.routeIndex = routeIndex;
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the neighbour the new point should join destTp with. For each neighbour it counts the
     * axes on which the new point is not beyond both that neighbour and destTp on the same side;
     * the higher count wins. Ties go to the smaller triangle perimeter, and to p2 when perimeters
     * are equal. E.g. destTp latitude 10, p1 9, p2 11, new 9.5: latitude counts for p1 but not for
     * p2.
     */
    public final TrackPoint2 pickSmootherPoint(TrackPoint2 newPoint, TrackPoint2 destTp, TrackPoint2 p1, TrackPoint2 p2) {

        // Count the axes on which the new point does not lie beyond both the nearest point and the neighbour
        int r1 = 0, r2 = 0;
        if (!((newPoint.latitude > p1.latitude && newPoint.latitude > destTp.latitude)
                || (newPoint.latitude < p1.latitude && newPoint.latitude < destTp.latitude)))
            r1++;
        if (!((newPoint.longitude > p1.longitude && newPoint.longitude > destTp.longitude)
                || (newPoint.longitude < p1.longitude && newPoint.longitude < destTp.longitude)))
            r1++;
        if (!((newPoint.latitude > p2.latitude && newPoint.latitude > destTp.latitude)
                || (newPoint.latitude < p2.latitude && newPoint.latitude < destTp.latitude)))
            r2++;
        if (!((newPoint.longitude > p2.longitude && newPoint.longitude > destTp.longitude)
                || (newPoint.longitude < p2.longitude && newPoint.longitude < destTp.longitude)))
            r2++;

        if (r1 == r2) {
            double dist1 = (
                    GeoMath.haversineDistance(newPoint.latitude, newPoint.longitude, destTp.latitude, destTp.longitude) +
                    GeoMath.haversineDistance(newPoint.latitude, newPoint.longitude, p1.latitude, p1.longitude) +
                    GeoMath.haversineDistance(p1.latitude, p1.longitude, destTp.latitude, destTp.longitude)
            );
            double dist2 = (
                    GeoMath.haversineDistance(newPoint.latitude, newPoint.longitude, destTp.latitude, destTp.longitude) +
                    GeoMath.haversineDistance(newPoint.latitude, newPoint.longitude, p2.latitude, p2.longitude) +
                    GeoMath.haversineDistance(p2.latitude, p2.longitude, destTp.latitude, destTp.longitude)
            );
            return dist1 < dist2 ? p1 : p2;
        } else {
            return r2 > r1 ? p2 : p1;
        }
    }

    /**
     * Writes the dragged handle back to the route: selectedHit pixels are segment-relative, so the
     * origin is added before pixelToLatLon, while waypoint pixels are absolute. Then clears both
     * selections and reloads the pixel cache.
     */
    public void commitEdit() {
        if (selectedHit != null) {
            GeoPoint tp = route.getSegments().get(selectedHit.routeIndex).pointAt(selectedHit.pointIndex);
            double[] latLon = new double[]{0, 0};
            mapGeometry.pixelToLatLon((int) (selectedHit.originX + selectedHit.x), (int) (selectedHit.originY + selectedHit.y), latLon);
            tp.latitude = latLon[0];
            tp.longitude = latLon[1];
        }
        if (selectedPoint != null) {
            double latLon[] = new double[]{0, 0};
            mapGeometry.pixelToLatLon(selectedPoint.pixelX, selectedPoint.pixelY, latLon);
            selectedPoint.latitude = latLon[0];
            selectedPoint.longitude = latLon[1];
        }
        selectedHit = null;
        selectedPoint = null;
        loadItems(mapSource, layerIndex);
    }

    public Waypoint getHoverPoint() {
        return hoverPoint;
    }

    public HitInfo getHoverHit() {
        return hoverHit;
    }

    public TrackPath getHoverRoute() {
        if (hoverHit != null) {
            int routeIndex = hoverHit.routeIndex;
            // The hovered index may outlast a route with fewer segments, so it is bounds-checked.
            if (route.getSegments().size() > routeIndex)
                return route.getSegments().get(routeIndex);
        }
        return null;
    }

    public Track getRoute() {
        return route;
    }

    @Override
    public void loadItems(MapSource mapSource, int mode) {
        super.loadItems(mapSource, mode);
        if (mapGeometry == null)
            return;
        // Only the newest load may publish; the previous one is cancelled first.
        if (loadTask != null)
            loadTask.cancel();

        // Copied into locals so the background task keeps using the projection and route it
        // started with.
        MapGeometry projection = this.mapGeometry;
        Track route = this.route;
        if (route == null)
            return;
        // Hides the stale segments until the new ones are published.
        this.drawing = false;

        loadTask = new LoadTask() {
            private void publishSegments(ArrayList<PathSegment> result) {
                // A task cancelled after scheduling its main-thread callback drops its result
                // here.
                if (cancelled)
                    return;

                // Runs on the main thread, where draw and the hit tests read segments.
                segments = result;
                drawing = true;
                app.eventBus.post(new EventType(0));
            }

            @Override
            public void run() {
                int pixel[] = new int[2];
                // Snapshot of the hover at start, compared on the main thread to detect a newer
                // hover.
                HitInfo hover = hoverHit;
                HitInfo[] movedHover = new HitInfo[1];

                List<TrackPath> segments = route.getSegments();
                int count = segments.size();
                ArrayList<PathSegment> result = new ArrayList<>();

                for (int j = 0; j < count; j++) {
                    TrackPath segment = segments.get(j);
                    int size = segment.size();
                    // A segment with n points yields n-1 lines; segments with fewer than two
                    // points get no PathSegment.
                    int linesSize = size - 1;
                    if (linesSize < 1)
                        continue;

                    List<TrackPoint2> points = segment.readPoints();
                    PathSegment out = new PathSegment();
                    result.add(out);

                    // lines holds 4 floats per line (x0,y0,x1,y1); points holds 2 per track point.
                    out.lines = new float[linesSize * 4];
                    out.points = new float[size * 2];

                    // Pixels are stored relative to the first point of the segment
                    TrackPoint2 tp = points.get(0);
                    projection.latLonToPixel(tp.latitude, tp.longitude, pixel);
                    int originX = pixel[0];
                    int originY = pixel[1];
                    out.originX = originX;
                    out.originY = originY;
                    out.routeIndex = j;

                    // Interior point i ends line i-1 at lines[4i-2..4i-1] and starts line i at
                    // lines[4i..4i+1]. The first point is the origin, so its entries stay 0. E.g.
                    // relative pixels 0,0 / 5,2 / 9,7 give lines [0,0,5,2,5,2,9,7] and points
                    // [0,0,5,2,9,7].
                    for (int i = 1; i < linesSize; i++) {
                        tp = points.get(i);
                        projection.latLonToPixel(tp.latitude, tp.longitude, pixel);
                        out.lines[(i << 2) - 2] = pixel[0] - originX;
                        out.lines[(i << 2) - 1] = pixel[1] - originY;
                        out.lines[(i << 2)] = pixel[0] - originX;
                        out.lines[(i << 2) + 1] = pixel[1] - originY;
                        out.points[i << 1] = out.lines[(i << 2) - 2];
                        out.points[(i << 1) + 1] = out.lines[(i << 2) - 1];
                    }

                    // The last point only ends the final line.
                    tp = points.get(linesSize);
                    projection.latLonToPixel(tp.latitude, tp.longitude, pixel);
                    out.lines[(linesSize << 2) - 2] = pixel[0] - originX;
                    out.lines[(linesSize << 2) - 1] = pixel[1] - originY;
                    out.points[linesSize << 1] = out.lines[(linesSize << 2) - 2];
                    out.points[(linesSize << 1) + 1] = out.lines[(linesSize << 2) - 1];

                    // keep the hovered handle in step with the new pixel positions
                    if (hover != null && hover.routeIndex == j) {
                        HitInfo moved = new HitInfo();
                        moved.routeIndex = hover.routeIndex;
                        moved.pointIndex = hover.pointIndex;
                        moved.originX = originX;
                        moved.originY = originY;
                        moved.x = out.points[hover.pointIndex * 2];
                        moved.y = out.points[hover.pointIndex * 2 + 1];
                        movedHover[0] = moved;
                    }
                    // Releases the lock taken by readPoints for this segment.
                    segment.releaseReadLock();
                }

                if (cancelled)
                    return;
                // Waypoints are projected with the same projection so the second draw pass lines
                // up with the track.
                for (Waypoint waypoint : route.getWaypoints())
                    waypoint.projectInto(projection, pixel);

                if (cancelled)
                    return;

                app.runOnMainThread(() -> {
                    // The remapped hover is applied only if hoverHit is still the object captured
                    // at start, so a hover that changed meanwhile is kept.
                    if (!cancelled && movedHover[0] != null && hoverHit == hover)
                        hoverHit = movedHover[0];
                    publishSegments(result);
                });

            }
        };
        executor.submit(loadTask);
    }

    @Override
    public void draw(Canvas canvas, int drawStep, int drawOffsetX, int drawOffsetY, int drawWidth, int drawHeight, float drawRotation, float drawScale) {
        // Nothing is drawn between the start of a reload and its publish.
        if (!drawing)
            return;

        switch (drawStep) {
            case 1:
                ArrayList<PathSegment> segments = this.segments;
                HitInfo hoverHit = this.hoverHit;
                HitInfo selectedHit = this.selectedHit;
                HitInfo prevHit = this.prevHit;
                HitInfo nextHit = this.nextHit;
                for (PathSegment segment : segments) {
                    if (segment.lines.length <= 0)
                        continue;
                    canvas.save();
                    // Segment coordinates are relative to its origin, so translating by origin
                    // minus the draw offset places them on screen; hover and selection handles
                    // share those relative coordinates.
                    canvas.translate(segment.originX - drawOffsetX, segment.originY - drawOffsetY);
                    canvas.drawLines(segment.lines, linePaint);
                    canvas.drawPoints(segment.points, nodePaint);
                    canvas.drawPoint(segment.points[0], segment.points[1], endPaint);
                    canvas.drawPoint(segment.points[segment.points.length - 2], segment.points[segment.points.length - 1], endPaint);
                    if (hoverHit != null && hoverHit.routeIndex == segment.routeIndex)
                        canvas.drawCircle(hoverHit.x, hoverHit.y, handleRadius / drawScale, selectPaint);
                    if (selectedHit != null && selectedHit.routeIndex == segment.routeIndex) {
                        if (prevHit != null)
                            canvas.drawLine(prevHit.x, prevHit.y, selectedHit.x, selectedHit.y, guidePaint);
                        if (nextHit != null)
                            canvas.drawLine(nextHit.x, nextHit.y, selectedHit.x, selectedHit.y, guidePaint);
                        // Dividing by drawScale keeps handles at handleRadius on screen whatever
                        // the canvas scale.
                        canvas.drawCircle(selectedHit.x, selectedHit.y, handleRadius / drawScale, selectPaint);
                    }
                    canvas.restore();
                }
                break;
            case 2:
                if (hoverPoint != null)
                    canvas.drawCircle(hoverPoint.pixelX - drawOffsetX, hoverPoint.pixelY - drawOffsetY, handleRadius / drawScale, selectPaint);
                canvas.save();
                // The canvas is unscaled here and translations are multiplied by drawScale, so
                // icons keep their bitmap size while sitting at scaled map positions.
                canvas.scale(1 / drawScale, 1 / drawScale);
                if (route != null) {
                    List<Waypoint> waypoints = route.getWaypoints();
                    // Iterates backwards so the first waypoint is drawn last, on top.
                    for (int i = waypoints.size() - 1; i >= 0; i--) {
                        Waypoint point = waypoints.get(i);
                        canvas.save();
                        canvas.translate((point.pixelX - drawOffsetX) * drawScale, (point.pixelY - drawOffsetY) * drawScale);
                        canvas.rotate(drawRotation);
                        // Icons are built lazily on first draw.
                        if (point.bitmap == null)
                            point.createIcon(true);
                        canvas.drawBitmap(point.bitmap, -point.iconOffsetX, -point.iconOffsetY, null);
                        canvas.restore();
                    }
                }
                canvas.restore();
                break;
        }

    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean persistent) {
        this.zoomLevel = zoomLevel;
        // Widths are divided by the zoom so strokes keep the same on-screen width; the paints must
        // already exist from init.
        linePaint.setStrokeWidth(app.settings.lineWidth / zoomLevel);
        guidePaint.setStrokeWidth(app.settings.lineWidth / zoomLevel);
        nodePaint.setStrokeWidth(app.settings.lineWidth * 2 / zoomLevel);
        endPaint.setStrokeWidth(app.settings.lineWidth * 2.5f / zoomLevel);
        selectPaint.setStrokeWidth(4 * app.settings.density / zoomLevel);
    }

    @Override
    public int getPriority() {
        return 250;
    }

    /**
     * Selects what lies under map pixel px, py and returns a ViewParams whose originX/originY
     * carry the hit's latitude/longitude and whose transform or projection field carries the hit
     * object, or null on a miss, leaving earlier selection fields as they were. Waypoints are
     * tested first; the first track point inside the square slop wins, not the nearest.
     */
    public MapOverlay.ViewParams findHitAt(int px, int py) {
        float reverseZoom = 1 / zoomLevel;
        MapOverlay.ViewParams rect = new MapOverlay.ViewParams(px, py, 0, 0, zoomLevel, 0, 0);
        for (Waypoint waypoint : route.getWaypoints()) {
            if (waypoint.isVisibleIn(rect)) {
                selectedPoint = waypoint;
                // Moves the waypoint up and left by 35 density-scaled screen pixels, converted to
                // map pixels by the reverse zoom.
                int offset = (int) (35 * app.settings.density * reverseZoom);
                dragX = waypoint.pixelX - offset;
                dragY = waypoint.pixelY - offset;
                waypoint.pixelX = (int) dragX;
                waypoint.pixelY = (int) dragY;
                rect.originY = waypoint.longitude;
                rect.originX = waypoint.latitude;
                rect.transform = waypoint;
                return rect;
            }
        }

        // E.g. density 2 and zoom 2 give a slop of 60 / 2 = 30 map pixels.
        int hitSlop = (int) (this.hitSlop / zoomLevel);
        for (PathSegment segment : segments) {
            int deltaX = px - segment.originX;
            int deltaY = py - segment.originY;
            for (int i = 0; i < segment.points.length; i += 2) {
                if (Math.abs(deltaX - segment.points[i]) < hitSlop && Math.abs(deltaY - segment.points[i + 1]) < hitSlop) {
                    HitInfo result = new HitInfo();
                    int offset = (int) (35 * app.settings.density / zoomLevel);
                    result.x = segment.points[i] - offset;
                    result.y = segment.points[i + 1] - offset;
                    // points holds x,y pairs, so array index i maps to point i/2.
                    result.pointIndex = i / 2;
                    result.routeIndex = segment.routeIndex;
                    result.originX = segment.originX;
                    result.originY = segment.originY;
                    this.selectedHit = result;
                    TrackPoint2 hitPoint = route.getSegments().get(selectedHit.routeIndex).pointAt(selectedHit.pointIndex);
                    rect.originY = hitPoint.longitude;
                    rect.originX = hitPoint.latitude;
                    rect.projection = hitPoint;
                    // prevHit and nextHit are set only when the point has such a neighbour in this
                    // segment and cleared otherwise, which decides the guide lines draw shows.
                    if (result.pointIndex > 0) {
                        this.prevHit = new HitInfo();
                        prevHit.x = segment.points[i - 2];
                        prevHit.y = segment.points[i - 1];
                        prevHit.pointIndex = result.pointIndex - 1;
                        prevHit.routeIndex = segment.routeIndex;
                        prevHit.originX = segment.originX;
                        prevHit.originY = segment.originY;
                    } else {
                        prevHit = null;
                    }
                    if (result.pointIndex < segment.points.length / 2 - 1) {
                        this.nextHit = new HitInfo();
                        nextHit.x = segment.points[i + 2];
                        nextHit.y = segment.points[i + 3];
                        nextHit.pointIndex = result.pointIndex + 1;
                        nextHit.routeIndex = segment.routeIndex;
                        nextHit.originX = segment.originX;
                        nextHit.originY = segment.originY;
                    } else {
                        nextHit = null;
                    }
                    return rect;
                }
            }
        }

        return null;
    }

    /**
     * Moves the current selection by a screen-pixel delta converted to map pixels; a track point
     * selection takes precedence over a waypoint.
     */
    public void dragBy(float mx, float my) {
        if (selectedHit != null) {
            selectedHit.x += mx / zoomLevel;
            selectedHit.y += my / zoomLevel;
        } else if (selectedPoint != null) {
            dragX += mx / zoomLevel;
            dragY += my / zoomLevel;
            selectedPoint.pixelX = (int) dragX;
            selectedPoint.pixelY = (int) dragY;
        }

    }

    public void clearHoverHit() {
        hoverHit = null;
    }

    public void clearHoverPoint() {
        hoverPoint = null;
    }

    /**
     * Recomputes both hovers from scratch and returns how many were found, 0 to 2. The track hover
     * is the point with the smallest squared distance among those inside the square slop; the
     * waypoint hover is the first whose isVisibleIn accepts the pixel.
     */
    public int updateHover(int px, int py) {
        hoverHit = null;
        hoverPoint = null;
        int slop = (int) (hitSlop / zoomLevel);
        double distance = Double.MAX_VALUE;

        for (PathSegment segment : segments) {
            int deltaX = px - segment.originX;
            int deltaY = py - segment.originY;
            for (int i = 0; i < segment.points.length; i += 2) {
                if (Math.abs(deltaX - segment.points[i]) < slop && Math.abs(deltaY - segment.points[i + 1]) < slop) {
                    float dx = deltaX - segment.points[i];
                    float dy = deltaY - segment.points[i + 1];
                    double dist = dx * dx + dy * dy;
                    if (dist < distance) {
                        distance = dist;
                        hoverHit = new HitInfo();
                        hoverHit.x = segment.points[i];
                        hoverHit.y = segment.points[i + 1];
                        hoverHit.pointIndex = i / 2;
                        hoverHit.routeIndex = segment.routeIndex;
                        hoverHit.originX = segment.originX;
                        hoverHit.originY = segment.originY;
                    }
                }
            }
        }

        MapOverlay.ViewParams rect = new MapOverlay.ViewParams(px, py, 0, 0, zoomLevel, 0, 0);
        for (Waypoint waypoint : route.getWaypoints()) {
            if (waypoint.isVisibleIn(rect)) {
                hoverPoint = waypoint;
                break;
            }
        }

        return (hoverPoint != null ? 1 : 0) + (hoverHit != null ? 1 : 0);
    }

    /**
     * The route is assigned before loadItems because loadItems reads this.route; a null route is
     * stored without reloading.
     */
    public void setRoute(Track route) {
        hoverHit = null;
        hoverPoint = null;
        if (route != null) {
            this.route = route;
            loadItems(mapSource, layerIndex);
        }
        this.route = route;
    }

    /**
     * Positive when the other overlay's priority is below 250, zero when equal.
     */
    public int comparePriority(MapOverlay mapOverlay) {
        return 250 - mapOverlay.getPriority();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that isn't a MapOverlay.
        return comparePriority((MapOverlay) o);
    }
}
