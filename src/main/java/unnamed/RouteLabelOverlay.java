/*
 * Draws a translucent outline and a name for each map in a list over the map view. loadItems
 * projects each label's four corners to pixels on a background executor and measures its text; a
 * freshly built list is also sorted by box area. The finished list is handed to the main thread,
 * which stores it and turns drawing back on. draw paints each outline that reaches the canvas and
 * puts its name at the box corner, stacking it below the screen center when that corner is off
 * screen. The mode field picks the source list, and clearing labels forces a rebuild.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RouteLabelOverlay extends AbstractMapOverlay {

    /**
     * INSTANCE is created once, on first use of the holder class. getInstance goes through it,
     * although the public constructor can still make other instances.
     */
    public abstract static class SingletonHolder {
        public static final RouteLabelOverlay INSTANCE = new RouteLabelOverlay();

        public static RouteLabelOverlay get() {
            return INSTANCE;
        }
    }

    /**
     * Holds LabelItem objects. Null means the next load builds a new list from the current mode
     * and sorts it.
     */
    public List labels;
    /**
     * Gates draw. loadItems clears it while a load runs, and onLoaded sets it again.
     */
    public boolean drawing;
    /**
     * 0 builds labels from the maps the application's logger returns; any other value uses the map
     * list from CompositeElevationProvider.
     */
    public int mode;
    public Paint fillPaint;
    public Paint textPaint;
    public Paint strokePaint;
    public float padding;
    /**
     * Density-scaled distance below the screen center where stacked labels start.
     */
    public int offsetY;
    /**
     * Only the newest load is kept; the previous one is cancelled before a new one is submitted.
     */
    public LoadTask pendingTask;
    public float zoomScale;
    /**
     * Unlike drawing, loadItems never clears this flag. onLoaded can therefore drop a result that
     * finishes after setDrawing(false).
     */
    private boolean drawingEnabled;
    
    public static RouteLabelOverlay getInstance() {
        return SingletonHolder.get();
    }
    
    public RouteLabelOverlay() {
        super();
        mode = 0;
        zoomScale = 1.0F;
    }

    @Override
    public void updatePaintColors() {
        textPaint.setTextSize(12.0F * Aplicacion.instance.settings.density / zoomScale);
        padding = 2.0F * Aplicacion.instance.settings.density;
    }

    /**
     * Returns 0 against another overlay of priority 1000 and a positive value against any lower
     * priority.
     */
    public int comparePriority(MapOverlay h) {
        return 1000 - h.getPriority();
    }

    @Override
    public void init() {
        // Paint flag 1 is anti-aliasing. Outlines get a nearly transparent fill and an opaque
        // white border, and text is bold black with a white shadow, all sized by screen density.
        fillPaint = new Paint(1);
        strokePaint = new Paint(1);
        fillPaint.setARGB(30, 49, 97, 115);
        strokePaint.setARGB(255, 255, 255, 255);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.0F * Aplicacion.instance.settings.density);
        textPaint = new Paint(1);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
        textPaint.setColor(-16777216);
        textPaint.setShadowLayer(1.5F * Aplicacion.instance.settings.density, 2.0F * Aplicacion.instance.settings.density, 2.0F * Aplicacion.instance.settings.density, -1);
        Paint backgroundPaint = new Paint(1);
        backgroundPaint.setARGB(90, 243, 230, 14);

        offsetY = (int) (20.0F * Aplicacion.instance.settings.density);
    }

    @Override
    public int compareTo(Object obj) {
        return comparePriority((MapOverlay) obj);
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    public final List loadRoutes() {
        return CompositeElevationProvider.getDefault().getMapList();
    }

    /**
     * Each label takes its points from the map's last tile level. Axis-aligned levels supply bound
     * values, with indices 1 and 0 as x and 2 and 3 as y. OTRK maps project pixels (w-1,h-1),
     * (w-1,0) and (0,h-1) back for points 1 to 3. Other maps use the stored corners 0 to 3.
     */
    public final List buildLabelList() {
        List result = new ArrayList();

        for (Iterator iter = Aplicacion.instance.logger.getMaps().iterator(); iter.hasNext(); ) {
            MapSource mapSource = (MapSource) iter.next();
            LabelItem item = new LabelItem();
            if (mapSource.tiles[mapSource.tiles.length - 1].isAxisAligned()) {
                item.x0 = mapSource.tiles[mapSource.tiles.length - 1].getBound(1);
                item.x1 = mapSource.tiles[mapSource.tiles.length - 1].getBound(0);
                item.x2 = mapSource.tiles[mapSource.tiles.length - 1].getBound(1);
                item.x3 = mapSource.tiles[mapSource.tiles.length - 1].getBound(0);
                item.y0 = mapSource.tiles[mapSource.tiles.length - 1].getBound(2);
                item.y1 = mapSource.tiles[mapSource.tiles.length - 1].getBound(3);
                item.y2 = mapSource.tiles[mapSource.tiles.length - 1].getBound(3);
                item.y3 = mapSource.tiles[mapSource.tiles.length - 1].getBound(2);
            } else if (mapSource.mapType.equals(MapSource.MapType.OTRK)) {
                MapGeometry proj = mapSource.tiles[mapSource.tiles.length - 1].getProjection();
                double xy2lonlat[] = new double[2];
                item.x0 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(0).longitude;
                item.y0 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(0).latitude;
                proj.pixelToLatLon(mapSource.tiles[mapSource.tiles.length - 1].tileWidth - 1, mapSource.tiles[mapSource.tiles.length - 1].tileHeight - 1, xy2lonlat);
                item.x1 = xy2lonlat[0];
                item.y1 = xy2lonlat[1];
                proj.pixelToLatLon(mapSource.tiles[mapSource.tiles.length - 1].tileWidth - 1, 0, xy2lonlat);
                item.x2 = xy2lonlat[0];
                item.y2 = xy2lonlat[1];
                proj.pixelToLatLon(0, mapSource.tiles[mapSource.tiles.length - 1].tileHeight - 1, xy2lonlat);
                item.x3 = xy2lonlat[0];
                item.y3 = xy2lonlat[1];
            } else {
                item.x0 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(0).longitude;
                item.x1 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(1).longitude;
                item.x2 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(2).longitude;
                item.x3 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(3).longitude;
                item.y0 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(0).latitude;
                item.y1 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(1).latitude;
                item.y2 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(2).latitude;
                item.y3 = mapSource.tiles[mapSource.tiles.length - 1].getCorner(3).latitude;
            }
            result.add(item);
            item.text = mapSource.getCode();
        }
        return result;
    }

    /**
     * True only while drawing with mode 1; isDrawingDefault is the same check for mode 0.
     */
    public boolean isSelectedMode() {
        return drawing && mode == 1;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean isDrawingDefault() {
        return drawing && mode == 0;
    }

    @Override
    public void setDrawing(boolean isDrawing) {
        drawing = isDrawing;
        drawingEnabled = isDrawing;
        labels = null;
    }

    @Override
    public void setZoomLevel(float scale, boolean poly) {
        // Text bounds of existing labels are remeasured so the stacking step in draw matches
        // the new size.
        textPaint.setTextSize(12.0F * Aplicacion.instance.settings.density / scale);
        if (labels != null) {
            for (Iterator i = labels.iterator(); i.hasNext(); ) {
                LabelItem item = (LabelItem) i.next();
                item.textBounds = new Rect();
                textPaint.getTextBounds(item.text, 0, item.text.length(), item.textBounds);
            }
        }
        zoomScale = scale;
    }

    @Override
    public void loadItems(MapSource currentMap, int zoom) {
        super.loadItems(currentMap, zoom);
        if (mapGeometry == null) {
            return;
        }
        // drawing stays false from here until the new list arrives, so draw skips the frames in
        // between.
        drawing = false;

        if (pendingTask != null) {
            pendingTask.cancel();
        }
        final MapGeometry projection = mapGeometry;
        final List labels = this.labels;
        // Only a freshly built list is sorted. An existing list is reprojected in place and keeps
        // its order.
        final boolean sortLabels = (labels == null);
        pendingTask = new LoadTask() {

            public final void onLoaded(List labelList) {
                // Runs on the main thread. The result is dropped if the task was cancelled or
                // drawing was switched off while it ran.
                if (cancelled || !drawingEnabled) {
                    return;
                } else {
                    setLabels(RouteLabelOverlay.this, labelList);
                    setActive(RouteLabelOverlay.this, true);
                    Aplicacion.instance.eventBus.post(new EventType(0));
                    return;
                }
            }

            // Labels whose box contains another's come first
            private static int compareLabels(LabelItem l1, LabelItem l2) {
                // Larger boxes come first, so a container always precedes what it contains.
                return Long.compare((long) l2.hitBox.width() * l2.hitBox.height(), (long) l1.hitBox.width() * l1.hitBox.height());
            }

            @Override
            public void run() {
                // Runs on the executor. Points are projected in the order 0, 2, 1, 3, so the path
                // traces top-left, top-right, bottom-right, bottom-left. hitBox spans from point
                // 0's pixel to point 1's pixel.
                int pixels[] = new int[2];
                List labelsToLoad = labels;
                if (labelsToLoad == null) {
                    if (mode == 0) {
                        labelsToLoad = buildLabelList();
                    } else {
                        labelsToLoad = loadRoutes();
                    }
                }
                for (Iterator i = labelsToLoad.iterator(); i.hasNext(); ) {
                    LabelItem item = (LabelItem) i.next();
                    projection.latLonToPixel(item.x0, item.y0, pixels);
                    Path path = new Path();
                    path.moveTo(pixels[0], pixels[1]);
                    int left = pixels[0];
                    int top = pixels[1];
                    projection.latLonToPixel(item.x2, item.y2, pixels);
                    path.lineTo(pixels[0], pixels[1]);
                    projection.latLonToPixel(item.x1, item.y1, pixels);
                    path.lineTo(pixels[0], pixels[1]);
                    item.hitBox = new Rect(left, top, pixels[0], pixels[1]);
                    projection.latLonToPixel(item.x3, item.y3, pixels);
                    path.lineTo(pixels[0], pixels[1]);
                    path.close();
                    item.path = path;
                    Rect bounds = new Rect();
                    getTextPaint(RouteLabelOverlay.this).getTextBounds(item.text, 0, item.text.length(), bounds);
                    item.textBounds = bounds;
                }

                // Cancellation is checked after projecting and again after sorting, so an outdated
                // load stops before it reaches the main thread.
                if (cancelled) {
                    return;
                }
                if (sortLabels) {
                    try {
                        Collections.sort(labelsToLoad, (l1, l2) -> compareLabels((LabelItem) l1, (LabelItem) l2));
                    } catch (Exception e) {
                    }
                }
                if (cancelled) {
                    return;
                }
                final List finalRoutes = labelsToLoad;
                // labels and drawing are only written in onLoaded, on the main thread.
                Aplicacion.instance.runOnMainThread(() -> onLoaded(finalRoutes));
            }

        };
        executor.submit(pendingTask);
    }

    @Override
    public void draw(Canvas canvas, int tileSize, int tileScreenX, int tileScreenY, int x, int y, float prevLen, float scale) {
        List routes = labels;
        // Drawing happens only when the tileSize argument is 1 and a nonempty list is loaded.
        if (!drawing || tileSize != 1 || routes == null || routes.isEmpty()) {
            return;
        }
        int screenCenterY = canvas.getHeight() / 2;
        int labelY = screenCenterY + offsetY;
        int screenCenterX = canvas.getWidth() / 2;
        int textDrawOffsetX = (int) (padding - tileScreenX);
        int textDrawOffsetY = (int) (padding - tileScreenY);
        int centerTouchX = tileScreenX + screenCenterX;
        int centerTouchY = tileScreenY + screenCenterY;
        int cornerTextX = (int) ((screenCenterX - x) / scale);
        // Each stacked label moves down by one and a half times the first label's scaled text
        // height. For example, 20 px text at scale 1 steps 30 px, starting offsetY below the
        // screen center.
        int labelHeight = (int) (((LabelItem) routes.get(0)).textBounds.height() * 1.5F * scale);
        LabelItem label;
        // The for-update shifts each path back by the tile offset. It also runs after continue, so
        // the stored paths keep their projection pixel coordinates between frames.
        for (Iterator i = routes.iterator(); i.hasNext(); label.path.offset(tileScreenX, tileScreenY)) {
            label = (LabelItem) i.next();
            label.path.offset(-tileScreenX, -tileScreenY);
            if (canvas.quickReject(label.path, android.graphics.Canvas.EdgeType.BW)) {
                continue;
            }
            canvas.drawPath(label.path, fillPaint);
            canvas.drawPath(label.path, strokePaint);
            // Text starts padding inside the box's top-left corner, moved into canvas coordinates.
            label.textBounds.offsetTo(label.hitBox.left + textDrawOffsetX, label.hitBox.top + textDrawOffsetY);
            // Labels pushed off screen are stacked near the center instead
            if ((label.textBounds.left < -x || label.textBounds.top < -y) && label.hitBox.contains(centerTouchX, centerTouchY)) {
                // Stacked labels share one x taken from the screen center, and each one takes the
                // next row down from labelY.
                label.textBounds.offsetTo(cornerTextX, (int) ((labelY - y) / scale));
                labelY += labelHeight;
            }
            // The bottom of the text bounds is used as the baseline.
            canvas.drawText(label.text, label.textBounds.left, label.textBounds.bottom, textPaint);
        }

    }

    /**
     * The old list is dropped even when not drawing, so the next load builds from the new source.
     */
    public void setMode(int newMode) {
        mode = newMode;
        labels = null;
        if (drawing) {
            // With labels cleared, the list is rebuilt for the new mode.
            loadItems(null, -1);
        }
    }

    public static Paint getTextPaint(RouteLabelOverlay baseoverlayx) {
        return baseoverlayx.textPaint;
    }

    public static int getMode(RouteLabelOverlay baseoverlayx) {
        return baseoverlayx.mode;
    }

    /**
     * Called by onLoaded, together with setActive, to publish a finished list and resume drawing.
     */
    public static void setLabels(RouteLabelOverlay baseoverlayx, List labels) {
        baseoverlayx.labels = labels;
    }

    public static void setActive(RouteLabelOverlay baseoverlayx, boolean active) {
        baseoverlayx.drawing = active;
    }

    public static List fetchRoutes(RouteLabelOverlay baseoverlayx) {
        return baseoverlayx.loadRoutes();
    }

    public static List fetchLabels(RouteLabelOverlay baseoverlayx) {
        return baseoverlayx.buildLabelList();
    }

    /**
     * In the corner branches of buildLabelList, x takes longitude and y latitude for points 0 to
     * 3. path and hitBox are in projection pixels, and setZoomLevel remeasures textBounds.
     */
    public static class LabelItem {
        public String text;

        public double x0;

        public double y0;

        public double x1;

        public double y1;

        public double x2;

        public double y2;

        public double x3;

        public double y3;

        public Rect textBounds;

        public Path path;

        public Rect hitBox;

        public LabelItem() {
        }
    }

}
