/*
 * Draws a coordinate grid over the map and keeps a cached ChartRenderer for the area around the
 * last map center. draw reuses the cached region while its bounds cover the visible square.
 * Otherwise computeRegion builds a new renderer on the worker pool, chosen from the grid flags and
 * the coordinate format, and hands it back on the main thread. The two grid flags are stored per
 * profile and cleared against each other when toggled. Together they decide drawingEnabled, which
 * also stays false while a region is being computed.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class GridOverlay extends AbstractMapOverlay {

    /**
     * This is the line width from settings at construction. setZoomLevel always scales from this
     * fixed value, so repeated zoom changes do not compound.
     */
    public final float baseStrokeWidth;
    /**
     * This is the fallback region installed when neither grid flag is set.
     */
    public final ChartRenderer emptyRegion;
    public ChartRenderer currentRegion;
    public boolean gridEnabled;
    public boolean utmGridEnabled;
    public boolean drawingEnabled;
    /**
     * Holds the last task started by computeRegion; the next call cancels it before starting
     * another.
     */
    public LoadTask pendingTask;
    public int centerX;
    public int centerY;
    public final Paint gridPaint;

    public GridOverlay() {
        emptyRegion = new ChartRenderer();
        currentRegion = emptyRegion;
        baseStrokeWidth = Aplicacion.instance.settings.lineWidth;
        gridPaint = new DashPaint();
        gridPaint.setColor(Aplicacion.instance.settings.nightMode ? 0xa0ffffff : 0xa0000000);
        gridPaint.setStrokeWidth(baseStrokeWidth);
    }

    /**
     * These static accessors are called from the anonymous task in computeRegion.
     */
    public static ChartRenderer getEmptyRegion(GridOverlay overlay) {
        return overlay.emptyRegion;
    }

    public static boolean isGridEnabled(GridOverlay overlay) {
        return overlay.gridEnabled;
    }

    public static boolean isUtmGridEnabled(GridOverlay overlay) {
        return overlay.utmGridEnabled;
    }

    public static void setCurrentRegion(GridOverlay overlay, ChartRenderer region) {
        overlay.currentRegion = region;
    }

    public static void setDrawingEnabled(GridOverlay overlay, boolean enabled) {
        overlay.drawingEnabled = enabled;
    }

    @Override
    public void draw(Canvas canvas, int pass, int offsetX, int offsetY, int width, int height, float rotation, float scale) {
        if (!drawingEnabled)
            return;
        // Nothing is drawn for passes above 1 or for scales below 0.3.
        if (pass > 1)
            return;
        if (scale < 0.3f)
            return;
        // This is half the larger canvas side in map units: a 1080x1920 canvas at scale 2 gives
        // (int)(1920 / 2) / 2 = 480.
        int halfSpan = (int)(Math.max((canvas.getHeight()), (canvas.getWidth())) / scale) / 2;
        ChartRenderer region = this.currentRegion;
        int xPlus = centerX + halfSpan;
        int yPlus = centerY + halfSpan;
        // Both corners of the square must lie inside the cached bounds. Otherwise a rebuild starts
        // and nothing is drawn on this pass.
        if (!region.bounds.contains(xPlus, yPlus) || !region.bounds.contains(centerX - halfSpan, centerY - halfSpan))
            computeRegion(centerX, centerY, halfSpan);
        else
            region.draw(canvas, offsetX, offsetY, gridPaint, scale);
    }

    @Override
    public void loadItems(MapSource source, int level) {
        super.loadItems(source, level);
        // Zeroed bounds can no longer hold the visible square, so the next draw rebuilds the grid
        // for the new source.
        currentRegion.bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public void setZoomLevel(float zoom, boolean animate) {
        // For example, base width 4 at zoom 2 gives 2.
        gridPaint.setStrokeWidth(baseStrokeWidth / zoom);
    }

    @Override
    public void updatePaintColors() {
        gridPaint.setColor(Aplicacion.instance.settings.nightMode ? 0xa0ffffff : 0xa0000000);
    }

    @Override
    public void collectItems(List list, MapOverlay.ViewParams params) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public int compareTo(Object obj) {
        // The result is negative when the other overlay's priority exceeds 50; priority 60 gives
        // -10.
        return priorityOf((MapOverlay) obj);
    }

    @Override
    public int getPriority() {
        return 50;
    }

    public int priorityOf(MapOverlay obj) {
        return 50 - obj.getPriority();
    }

    public boolean gridIsEnabled()
    {
        return gridEnabled;
    }

    public boolean utmGridIsEnabled()
    {
        return utmGridEnabled;
    }
    public final void savePreferences()
    {
        // Both flags are written to the current profile's preferences through one editor and a
        // single apply.
        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
        editor.putBoolean("grid_", gridEnabled);
        editor.putBoolean("grid_utm", utmGridEnabled).apply();
        drawingEnabled = gridEnabled || utmGridEnabled;
        // Zeroed bounds force the next draw to rebuild with the new settings.
        currentRegion.bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public void loadPreferences()
    {
        SharedPreferences sharedpreferences = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        gridEnabled = sharedpreferences.getBoolean("grid_", false);
        utmGridEnabled = sharedpreferences.getBoolean("grid_utm", false);
        drawingEnabled = gridEnabled || utmGridEnabled;
        updatePaintColors();
    }
    public void setRegionLocked(boolean flag)
    {
        currentRegion.setLocked(flag);
    }
    public void toggleGrid()
    {
        // Turning either grid on or off clears the other flag, so at most one flag is set after a
        // toggle.
        gridEnabled = !gridEnabled;
        utmGridEnabled = false;
        savePreferences();
    }
    public void toggleUtmGrid()
    {
        utmGridEnabled = !utmGridEnabled;
        gridEnabled = false;
        savePreferences();
    }

    public void computeRegion(int centerX, int centerY, int halfRange) {
        // With no map geometry no task starts and drawingEnabled is left unchanged, so the next
        // draw tries again.
        if (mapGeometry == null) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // Drawing stays off until applyResult installs the new region.
        drawingEnabled = false;
        pendingTask = new LoadTask() {
            @Override
            public void run() {
                ChartRenderer result = null;
                if (isGridEnabled(GridOverlay.this)) {
                    // Format 6 uses the provider's own projection with the default config. If the
                    // provider is a ScaleProjection, it falls into the switch, where 6 reaches the
                    // default plain ChartRenderer.
                    if (Aplicacion.instance.settings.coordFormatNew == 6
                            && !(MapSource.getProvider() instanceof ScaleProjection)) {
                        result = new AxisGridRenderer(
                                MapSource.getProvider(),
                                MapSource.getDefaultConfig());
                    } else {
                        switch (Aplicacion.instance.settings.coordFormatNew) {
                            case 7:
                                result = new AxisGridRenderer(
                                        KoreanGridConverter.getProjection(),
                                        DatumRegistry.wgs84);
                                break;
                            case 5: {
                                // The parsed array carries the datum at index 0 and the projection
                                // at index 1.
                                Object[] srs = ProjectionRegistry.parseProjectionString("EPSG:2056");
                                result = new AxisGridRenderer((MapProjection) srs[1], (Datum) srs[0]);
                                break;
                            }
                            case 4: {
                                Object[] srs = ProjectionRegistry.parseProjectionString("EPSG:27700");
                                result = new AxisGridRenderer((MapProjection) srs[1], (Datum) srs[0]);
                                break;
                            }
                            case 3:
                                result = new AxisGridRenderer(
                                        MapSource.getMapLayer(),
                                        MapSource.getCurrentConfig());
                                break;
                            case 2:
                                result = new AxisGridRenderer(
                                        MapSource.getMapLayer(),
                                        MapSource.getCurrentConfig());
                                break;
                            default:
                                result = new ChartRenderer();
                                break;
                        }
                    }
                } else if (isUtmGridEnabled(GridOverlay.this)) {
                    result = new AxisGridRenderer(
                            MapSource.getMapLayer(),
                            MapSource.getCurrentConfig());
                }
                if (result != null) {
                    // The grid is laid out on the worker thread from the method's arguments, which
                    // shadow the centerX and centerY fields.
                    result.drawGrid(GridOverlay.this.mapGeometry, centerX, centerY, halfRange);
                }
                ChartRenderer finalResult = result;
                if (finalResult == null) {
                    // When neither flag is set, result stays null and the empty region is
                    // installed instead.
                    finalResult = getEmptyRegion(GridOverlay.this);
                }
                final ChartRenderer resolved = finalResult;
                // The region is installed on the main thread, the thread where draw reads
                // currentRegion.
                Aplicacion.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        applyResult(resolved);
                    }
                });
            }

            public final void applyResult(ChartRenderer result) {
                // A task marked cancelled leaves the region and drawingEnabled untouched.
                if (cancelled) {
                    return;
                }
                setCurrentRegion(GridOverlay.this, result);
                setDrawingEnabled(GridOverlay.this,
                        isGridEnabled(GridOverlay.this) || isUtmGridEnabled(GridOverlay.this));
                Aplicacion.instance.eventBus.post(new EventType(0));
            }
        };

        Aplicacion.instance.getWorkerPool().execute(pendingTask);
    }

    @Override
    public void setDrawing(boolean drawing)
    {
        // Drawing needs both the caller's request and an enabled grid.
        drawingEnabled = drawing && (gridEnabled || utmGridEnabled);
        if(drawing)
            return;
        centerX = 0x7fffffff;
        centerY = 0x80000001;
    }

    @Override
    public void setXYMap(Location location, int position[], float zoom)
    {
        // Only the position is kept; location and zoom are ignored.
        centerX = position[0];
        centerY = position[1];
    }
}
