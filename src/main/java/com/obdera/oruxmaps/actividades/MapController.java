/*
 * Keeps the state of the displayed map and drives two map views from it: the current source and
 * level index, the center location with its pixel offset, the rotation angles and the digital
 * zoom. The view swaps to the alternate one when a source passes checkSourceFlag. Every map load
 * goes through loadMapAt, which clamps the level and picks a center. It then builds or reuses a
 * TileManager and pushes offset, zoom, angle and overlays into the active view before republishing
 * dashboard values. Panning, centering and drag calibration all end in setPosition, which may
 * auto-load another map before it updates location, mapOffset and baseAngle. pause saves settings
 * and stops the tile provider, resume restarts it and resubscribes to the event bus, and destroy
 * blocks later moves.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnimationScheduler;
import unnamed.BaseLogger;
import unnamed.BitmapSource;
import unnamed.BooleanVisitable;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.CompositeElevationProvider;
import unnamed.InfoPanel;
import unnamed.EventBus;
import unnamed.HeadingCallback;
import unnamed.InstrumentFormatter;
import unnamed.LastMapState;
import unnamed.MapDatabase;
import unnamed.MapGeometry;
import unnamed.MapOverlay;
import unnamed.MapScaleUtil;
import unnamed.MapSource;
import unnamed.MapStyleManager;
import unnamed.MotionModel;
import unnamed.MultiTrack;
import unnamed.OnlineMapSource;
import unnamed.PointVisitable;
import unnamed.PreferenceUtils;
import unnamed.Tile;
import unnamed.TileInfo;
import unnamed.TileListener;
import unnamed.TileManager;
import unnamed.TileManagerFactory;
import unnamed.TrackerService;
import unnamed.VisitableBatch;
import unnamed.VisitableNode;

/**
 * Controla el mapa visible: carga y cambio de mapas, zoom, desplazamiento y giro.
 */
public class MapController implements BitmapSource.Listener, BottomSheetPanel.Host {

    /**
     * Used to turn a digital zoom into fractional levels: log(zoom)/LOG2 is the base-2 logarithm,
     * so zoom 4 adds 2 levels and zoom 0.5 subtracts 1.
     */
    private static final double LOG2 = Math.log( 2 );

    /**
     * Read as ZOOM_STEPS[getTileSizeIndex() + 8], so index 8 (1f) is the baseline for a size index
     * of 0; a size index of -1 gives 0.8 and +2 gives 2. The size index must lie in -8..8 to stay
     * inside the array.
     */
    private final static float[] ZOOM_STEPS = new float[] {
            0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 5f, 7.5f, 10f
    };
    /**
     * paused gates invalidation; drawSuspended is set by beginMove so setPosition skips viewport
     * updates while dragging; suppressLoading blocks loadFromList after a multi-map choice was
     * posted, until resumeLoading or the next loadMapAt; initialized decides whether resume
     * attaches overlays.
     */
    private boolean useAltSource, paused, drawSuspended, followRotation, rotationEnabled, suppressLoading, destroyed,
            autoLoadGlobal, zoomAutoLoad, autoLoadNear, initialized;
    private boolean inputEnabled = true;
    /**
     * angle is the absolute view rotation and baseAngle the value TileInfo.score gives at the
     * center, so angle minus baseAngle is the user's own rotation; fractionX/Y carry sub-pixel pan
     * remainders; altitude uses -9999 for "no value"; centerRadius is half the larger view side.
     */
    private float angle, baseAngle, fractionX, fractionY, altitude, centerRadius;
    /**
     * 8 by default or 32 when the "app_z_ovl" preference is on; zoomLimit copies it unless the
     * map's deepest level reaches tileId 20, in which case the limit stays 8.
     */
    private float zoomBase = 8f;
    private float zoomLimit = 8f;
    /**
     * Bounds in fractional level units (tileId plus log2 of zoom), set by setTrackingController
     * and only checked while a tracking controller is attached.
     */
    private double minZoom, maxZoom;
    private File poiFile;
    /**
     * homeMap is the map that was current before the last switch, or one restored through
     * settings.loadPenMap; it is saved next to currentMap on pause and destroy.
     */
    private MapSource currentMap, homeMap;
    private TileManager tileProvider;
    /**
     * mainView and altView never change after construction; activeView points at whichever of the
     * two loadMapAt made visible.
     */
    private MapViewContract altView, mainView, activeView;
    /**
     * Snapshot of the center taken by invalidateView; isTracking turns the distance moved since
     * then into a calibration shift, and requestUpdate and isTracking clear it.
     */
    private Location dragStart;
    private MotionModel trackingController;
    private AngleListener angleListener;
    /**
     * Multipliers of the baseline step used by snapDownZoom and snapUpZoom; maxZoomIndex is the
     * last index, 8.
     */
    private final float[] zoomLevels = new float[]{0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f, 32f};
    private final int maxZoomIndex = zoomLevels.length-1;
    private final CompositeElevationProvider elevationProvider = CompositeElevationProvider.getDefault();
    private int zoomIndex;
    /**
     * Center of the view, changed in place by setPosition and loadMapAt; getLocation hands out a
     * copy.
     */
    private final Location location = new Location("");
    /**
     * Pixel position of the center in the current level's projection, kept in step with location
     * by every path that moves the map.
     */
    private final int[] mapOffset = new int[]{0, 0};
    /**
     * Filled by computeTileSizes for a new source and reused unchanged when only the level of the
     * same source changes.
     */
    private int[] tileSizes = {0, 0, 0}; /* num de teselas, ancho de tesela, teselas por lado */
    /**
     * Shared result buffer of rotatePoint: each call overwrites it, so callers read it before
     * rotating again.
     */
    private final float[] rotatedPoint = new float[]{0, 0};
    /**
     * Returned by transformPoint when no sink is given, so that result is only valid until the
     * next such call.
     */
    private final int[] scratchPoint = new int[] {0, 0};
    /**
     * Reused for every collectCandidates call and cleared before each one; loadFromList copies it
     * before posting a batch.
     */
    private final ArrayList candidateMaps = new ArrayList();
    /**
     * tmpPixel and tmpGeo are scratch buffers for projection calls in centerOn, panBy, loadMapAt
     * and updateViewport.
     */
    private final int[] tmpPixel = new int[]{0, 0};
    private final double[] tmpGeo = new double[]{0, 0};

    private final Aplicacion app = Aplicacion.instance;
    private final InfoPanel infoUpdater = app.messenger;
    private final EventBus eventBus = app.eventBus;

    /**
     * Text shown for coordinates and altitude when no map is loaded or no elevation is known.
     */
    private final String placeholder = "---";
    private final InfoPanel.DashboardValue mapNameInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.MAPA);
    private final InfoPanel.DashboardValue zoomInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ZOOM);
    private final InfoPanel.DashboardValue altitudeInfo = new InfoPanel.DashboardValue( InfoPanel.DashboardField.ALTURADEM);
    private final InfoPanel.DashboardValue coordsInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS);
    private final InfoPanel.DashboardValue latInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LAT);
    private final InfoPanel.DashboardValue lonInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.COORDENADAS_LON);
    private final InfoPanel.DashboardValue magDeclInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DECLINACION_MAGNETICA);
    private final InfoPanel.DashboardValue gridDeclInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DECLINACION_CUADRICULA);
    private final InfoPanel.DashboardValue gridConvInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CONVERGENCIA_CUADRICULA);
    private final InfoPanel.DashboardValue utmDeclInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DECLINACION_CUADRICULA_UTM);
    private final InfoPanel.DashboardValue utmConvInfo = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CONVERGENCIA_CUADRICULA_UTM);

    /**
     * MapOverlays currently drawn; showItem checks contains so an overlay is added once, and each
     * entry is also registered as a pintable on activeView.
     */
    private final ArrayList overlays = new ArrayList();

    /**
     * Viewport bounds filled by updateViewport and handed to the AnimationScheduler.
     */
    private final double[] viewBounds = new double[]{0, 0, 0, 0};
    private final LastMapState settings = new LastMapState();

    /**
     * The primary view starts as the active one. homeMap is restored only when the application
     * reports it has started. filterEnabled becomes the initialized flag, so resume attaches
     * overlays at once when it is true, and markInitialized attaches them only when it was false.
     */
    public MapController(final MapViewContract primaryView, final MapViewContract secondaryView, final boolean filterEnabled) {
        altitude = -9999;
        activeView = primaryView;
        altView = secondaryView;
        mainView = primaryView;
        settings.load("");
        homeMap = app.isStarted() ? settings.loadPenMap("") : null;
        initialized = filterEnabled;
    }

    @Override
    public Location getLocation() {
        // Returns a copy so callers cannot move the center without going through setPosition.
        return new Location(location);
    }

    public boolean hasMap() {
        return currentMap != null;
    }

    @Override
    public int getZoomLevel() {
        return zoomIndex;
    }

    public void setFilteringEnabled(final boolean flag) {
        activeView.setFiltering(flag);
    }

    @Override
    public MapGeometry getOverlayManager() {
        // Projection of the current level, or null before any map is loaded; getViewBounds relies
        // on that null to return zeros.
        return currentMap != null ? currentMap.tiles[zoomIndex].getProjection() : null;
    }

    public void setFollowMode(final int mode) {
        // Only mode 3 makes setPosition carry the user's rotation along when the base angle
        // changes.
        followRotation = mode == 3;
    }

    /**
     * Settles the digital zoom onto a better level. Above 1.5x the baseline it walks to finer
     * levels, below 0.75x to coarser ones, and at the edge of the level list it may load another
     * offline map. Example: baseline 1, zoom 4, levels with tileIds 10, 11 and 12, at index 0. The
     * walk computes 2 (ratio 2 beats 4), then 1 (ratio 1 beats 2), then runs out of levels and
     * picks index 2. loadMapAt then rescales 4/2^2 to 1.
     */
    public void zoomIn() {
        final float factor = activeView.getImageZoom();
        final float zoomFactor = ZOOM_STEPS[getTileSizeIndex() + 8];

        // The 0.75..1.5 band around the baseline leaves the level as it is, so zooming by small
        // amounts does not switch levels back and forth.
        if (factor > zoomFactor * 1.5f) {
            if (zoomIndex < currentMap.tiles.length - 1) {
                int targetIndex = zoomIndex;
                int nextIndex = targetIndex + 1;
                float resolvedFactor = factor;
                float nextFactor = zoomFactor;
                TileInfo[] tiles;
                boolean instantShift;
                while (true) {
                    final int previousIndex = targetIndex;
                    targetIndex = nextIndex;
                    tiles = currentMap.tiles;
                    if (targetIndex < tiles.length) {
                        // Each tileId step doubles pixel density, so the factor for the next level
                        // is the current one divided by 2 raised to the tileId gap.
                        nextFactor = resolvedFactor / (1 << (tiles[targetIndex].tileId - tiles[targetIndex - 1].tileId));
                        // Distances from the baseline are measured as ratios of at least 1 in
                        // either direction, so 0.5 and 2 are equally far from a baseline of 1.
                        final float nextDelta = nextFactor >= zoomFactor ? nextFactor / zoomFactor : zoomFactor / nextFactor;
                        final float currentDelta = resolvedFactor >= zoomFactor ? resolvedFactor / zoomFactor : zoomFactor / resolvedFactor;
                        if (nextDelta < currentDelta) {
                            nextIndex = targetIndex + 1;
                            resolvedFactor = nextFactor;
                            continue;
                        }
                        // A very large zoom (over 7) whose next level would overshoot below 0.5
                        // still takes that level, with the factor clamped to 0.5 and instantShift
                        // set so loadMapAt keeps that factor instead of recomputing it.
                        if (resolvedFactor > 7) {
                            if (nextFactor < 0.5) {
                                nextFactor = 0.5f;
                                instantShift = true;
                                break;
                            }
                        } else {
                            targetIndex = previousIndex;
                        }
                    } else {
                        targetIndex = previousIndex;
                    }
                    instantShift = false;
                    break;
                }
                // The chosen level must contain the center, with the configured padding; otherwise
                // nothing is loaded and the method falls through to the overlay and event updates
                // below.
                if (targetIndex != zoomIndex && tiles[targetIndex].contains( location.getLatitude(), location.getLongitude(), app.settings.containsPaddingX, app.settings.containsPaddingY)) {
                    loadMapAt(currentMap, targetIndex, nextFactor, true, instantShift, location);
                    updateZoomInfo();
                    return;
                }
            } else if (!(currentMap instanceof OnlineMapSource) && zoomAutoLoad) {
                candidateMaps.clear();
                app.logger.collectCandidates(candidateMaps, location.getLongitude(), location.getLatitude(), currentMap, currentMap.tiles[zoomIndex].tileId + 1);
                if (!candidateMaps.isEmpty()) {
                    loadFromList(candidateMaps, currentMap.tiles[zoomIndex].tileId + 1);
                    updateZoomInfo();
                    return;
                }
            }
        } else if (factor < zoomFactor * 0.75f) {
            if (zoomIndex > 0) {
                int targetIndex = zoomIndex;
                int nextIndex = targetIndex - 1;
                float resolvedFactor = factor;
                float nextFactor = zoomFactor;
                boolean instantShift;
                while (true) {
                    final int previousIndex = targetIndex;
                    targetIndex = nextIndex;
                    if (targetIndex >= 0) {
                        final TileInfo[] tiles = currentMap.tiles;
                        // Mirror of the finer case: going to a coarser level multiplies the factor
                        // by 2 raised to the tileId gap.
                        nextFactor = resolvedFactor / (1f / (1 << -(tiles[targetIndex].tileId - tiles[targetIndex + 1].tileId)));
                        final float nextDelta = nextFactor >= zoomFactor ? nextFactor / zoomFactor : zoomFactor / nextFactor;
                        final float currentDelta = resolvedFactor >= zoomFactor ? resolvedFactor / zoomFactor : zoomFactor / resolvedFactor;
                        if (nextDelta < currentDelta) {
                            nextIndex = targetIndex - 1;
                            resolvedFactor = nextFactor;
                            continue;
                        }
                        // A very small zoom (under 0.4) whose coarser level would overshoot above
                        // 8 still takes it, clamped to 8 with instantShift.
                        if (resolvedFactor < 0.4) {
                            if (nextFactor > 8) {
                                nextFactor = 8f;
                                instantShift = true;
                                break;
                            }
                        } else {
                            targetIndex = previousIndex;
                        }
                    } else {
                        targetIndex = previousIndex;
                    }
                    instantShift = false;
                    break;
                }
                if (targetIndex != zoomIndex && currentMap.tiles[targetIndex].contains( location.getLatitude(), location.getLongitude(), app.settings.containsPaddingX, app.settings.containsPaddingY)) {
                    loadMapAt(currentMap, targetIndex, nextFactor, true, instantShift, location);
                    updateZoomInfo();
                    return;
                }
            } else if (!(currentMap instanceof OnlineMapSource)) {
                if (zoomAutoLoad) {
                    candidateMaps.clear();
                    app.logger.collectCandidates(candidateMaps, location.getLongitude(), location.getLatitude(), currentMap, currentMap.tiles[zoomIndex].tileId - 1);
                    if (!candidateMaps.isEmpty()) {
                        loadFromList(candidateMaps, currentMap.tiles[zoomIndex].tileId - 1);
                        updateZoomInfo();
                        return;
                    }
                }
            }
        }
        // Only at the finest level and with the matching setting do overlays get the raw zoom with
        // their UI update flag set.
        if (app.settings.showOverlaysAtMaxZoom && zoomIndex == currentMap.tiles.length-1 )
            for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays) overlay.setZoomLevel(factor, true);

        // Posts the same event type loadMapAt posts, with false because no map was loaded on this
        // path.
        eventBus.post(new BooleanVisitable(false));
        updateZoomInfo();
    }

    /**
     * Republishes the zoom, map name, altitude and coordinate dashboard values in one call.
     */
    public void refreshAll() {

        updateZoomInfo();
        updateMapNameInfo();
        updateAltitudeInfo();
        updateCoordinateInfo();

    }

    @Override
    public float getScale() {

        // Returns the user's own rotation, the absolute angle minus the map's base angle.
        return angle - baseAngle;

    }

    public final void updateMapNameInfo() {

        // The map name is published even when there is no map, keeping whatever value it held
        // before.
        if (currentMap != null && currentMap.getCode() != null) {

            // Codes of 10 or more characters are cut to their first 9 plus "..", so a 12-character
            // code shows as 11 characters.
            if (currentMap.getCode().length() < 10) {

                mapNameInfo.value = currentMap.getCode();

            } else {

                mapNameInfo.value = currentMap.getCode().substring( 0, 9) + "..";

            }

        }

        infoUpdater.publish(mapNameInfo);

    }

    @Override
    public void refresh() {

        if (!paused)

            activeView.postInvalidate();

    }

    /**
     * Looks for POI data: first a .poi file beside a Mapsforge .map, then the first Mapsforge
     * member of a MULTI map that has one, then the path in the poiMapPath setting if that file
     * exists. When nothing matches, or when an exception is thrown, poiFile is set to null.
     */
    public final void findPoiFile()

    {

        if (currentMap == null)

            return;

        try {

            if (currentMap.getMapType() == MapSource.MapType.MAPSFORGE) {

                // The POI path is the map path with ".map" replaced by ".poi".
                final File poiFile= new File( currentMap.getPath().replace( ".map", ".poi"));

                if (poiFile.exists()) {

                    this.poiFile = poiFile;

                    return;

                }

            }

            else if (currentMap.getMapType() == MapSource.MapType.MULTI) {

                for (MapSource mapSource : (ArrayList<MapSource>) ((MultiTrack) currentMap).getTracks()) {

                    if (mapSource.getMapType() == MapSource.MapType.MAPSFORGE) {

                        final File poiFile = new File( mapSource.getPath().replace( ".map", ".poi"));

                        if (poiFile.exists()) {

                            this.poiFile = poiFile;

                            return;

                        }

                    }

                }

            }

            if (app.settings.poiMapPath != null && !app.settings.poiMapPath.isEmpty() && new File(app.settings.poiMapPath).exists()) {

                this.poiFile = new File( app.settings.poiMapPath);

                return;

            }

        }

        catch (Exception ignored) { }

        // Reached when no candidate file exists or when an exception was swallowed, so a stale
        // file from the previous map is never kept.
        this.poiFile = null;

    }

    public void resetView() {

        activeView.clearPintables();

    }

    /**
     * The controller gets the new position before the view, and updateTracker then runs after the
     * view has moved its cursor, so the tracker sees the final state.
     */
    public void setCursorRelativePosition(final float e) {

        if (trackingController != null) {

            trackingController.setCursorPosition(e);

        }

        activeView.setCursorRelativePosition( e);

        if (trackingController != null) {

            updateTracker();

        }

    }

    public float getAngle() {
        return angle;

    }

    /**
     * Acts only on a real change, so repeated calls do not trigger extra invalidations.
     */
    public void setRotationEnabled(final boolean enabled) {
        if (rotationEnabled != enabled) {
            rotationEnabled = enabled;
            activeView.setRotation( enabled);
            if (!paused)
                activeView.postInvalidate();
        }
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    public void setAngleListener(final AngleListener listener) {

        angleListener = listener;

    }

    /**
     * Sets the angle as an offset from the map's base angle, e.g. baseAngle 2 and delta 10 give
     * angle 12, then pushes it to the view, the listener and the tracker.
     */
    public void setRelativeAngle(final float delta) {

        angle = baseAngle + delta;

        applyAngle(angle);

        applyTrackerAngle(angle);

        if (!paused)

            activeView.postInvalidate();

    }

    public boolean isRotated() {

        // Exact float comparison: any user rotation other than zero counts as rotated.
        return angle - baseAngle != 0;

    }

    /**
     * Converts the viewport corners through the current projection. Element 1 and 2 are the
     * latitude and longitude of the top-left pixel, and element 0 and 3 those of the bottom-right.
     * With north up that is {south, north, west, east}. All four stay 0 when no map is loaded.
     */
    public double[] getViewBounds() {

        final double[] boundingBox = new double[4];

        final MapGeometry projection = getOverlayManager();

        if (projection != null) {

            final Rect viewRect = activeView.getViewPortZoom();

            final int left = viewRect.left;
            final int right = viewRect.right;
            final int top = viewRect.top;
            final int bottom = viewRect.bottom;
            final double[] coordinates1 = projection.pixelToLatLon( left, top, new double[2]);

            boundingBox[1] = coordinates1[0];
            boundingBox[2] = coordinates1[1];

            // The second conversion reuses coordinates1 as output, which is why the first pair is
            // copied into boundingBox before this call.
            final double[] coordinates2 = projection.pixelToLatLon( right, bottom, coordinates1);

            boundingBox[0] = coordinates2[0];
            boundingBox[3] = coordinates2[1];

        }

        return boundingBox;

    }

    /**
     * The listener values are computed from the angle field, not from newAngle, so callers assign
     * angle before calling this.
     */
    public final void applyAngle(final float newAngle) {

        activeView.setAngle(newAngle);

        if (angleListener != null)

            angleListener.onAngleChanged(angle - baseAngle != 0, angle - baseAngle);

    }

    public View getView() {

        return (View) activeView;

    }


    /**
     * Builds a bare Location with an empty provider name, used as a target for map loads.
     */
    public final Location makeLocation(final double latitude, final double longitude) {

        final Location loc = new Location( "");

        loc.setLatitude( latitude);
        loc.setLongitude( longitude);

        return loc;

    }

    /**
     * Multiplies the zoom by 10 only when it is below 10; setZoom then drops results beyond
     * zoomLimit, so with a limit of 8 a zoom of 0.5 goes to 5 but 1 is refused.
     */
    public final void zoomInFast() {

        final float factor = activeView.getImageZoom();

        if (factor < 10) {

            setZoom(factor * 10, true);

        }

    }

    /**
     * Relative zoom without updating the dashboard or posting an event.
     */
    public void zoomByFactor(final float f) {

        setZoom(f * activeView.getImageZoom(), false);

    }

    public float getBaseAngle() {

        return baseAngle;

    }

    /**
     * The value is the zoom as a percentage (1.5 shows "150"); the label is the tileId of the
     * current level, or "--" without a map.
     */
    public final void updateZoomInfo() {

        if (currentMap != null) {

            zoomInfo.value = String.format(Aplicacion.fallbackLocale, "%d", (int)(activeView.getImageZoom()*100));
            zoomInfo.label = String.format( Aplicacion.fallbackLocale, "%d", currentMap.tiles[zoomIndex].tileId);

        } else {

            zoomInfo.value = String.format( Aplicacion.fallbackLocale, "%d", (int) (activeView.getImageZoom()*100));
            zoomInfo.label = "--";

        }

        zoomInfo.unit= "@";

        infoUpdater.publish(zoomInfo);

    }

    public TileManager getTileProvider() {
        return tileProvider;
    }

    /**
     * Queries the elevation only when someone listens for the field, so the altitude field is
     * refreshed only then. Without a map it resets the field to the placeholder and -9999 and
     * returns without publishing. Known elevations are scaled by altitudeFactor and shown grouped
     * with no decimals.
     */
    public final void updateAltitudeInfo()

    {

        if (infoUpdater.hasListeners( altitudeInfo.field)) {

            if (currentMap == null) {
                    altitudeInfo.value = placeholder;
                    altitude = -9999f;
                    return;
            }

            altitude = elevationProvider.getElevation(location.getLatitude(), location.getLongitude());

            if (altitude > -9999f) {

                altitudeInfo.value= String.format( Aplicacion.fallbackLocale,"%,.0f", app.settings.altitudeFactor * altitude);
            } else {
                altitudeInfo.value= placeholder;
            }

            altitudeInfo.label = app.settings.altitudeUnit;
            infoUpdater.publish(altitudeInfo);

        }

    }

    /**
     * Marks a drag in progress so setPosition skips viewport updates until endMove.
     */
    public void beginMove() {

        drawSuspended = true;

        activeView.recycle();

    }

    /**
     * Clears the sub-pixel carry from panBy and, only if a drag was in progress, sends one
     * viewport update for the final position.
     */
    public void endMove() {

        final boolean wasSuspended = drawSuspended;

        drawSuspended = false;

        activeView.resetView();

        fractionX = 0;
        fractionY = 0;

        if (wasSuspended)

            updateViewport(false);

    }

    public File getPoiFile() {

        return poiFile;

    }

    /**
     * Uses the map's sortOrder when it is non-zero, else the default from settings; the result is
     * offset by 8 to index ZOOM_STEPS.
     */
    public int getTileSizeIndex() {
        int index;
        if (currentMap != null && currentMap.sortOrder != 0)
            index = currentMap.sortOrder;
        else index = app.settings.defaultZoomIndex;
        return index;
    }

    /**
     * Converts a tap given in map pixels to latitude and longitude at the current level, bundles
     * it with zoom, angle and the level's diagonal, and lets each overlay add its items under that
     * point to itemList. It needs a loaded map.
     */
    public MapOverlay.ViewParams buildClickInfo(final List itemList, final int posX, final int posY) {

        final double[] latlon= new double[]{0, 0};

        currentMap.tiles[zoomIndex].getProjection().pixelToLatLon( posX, posY, latlon);

        final MapOverlay.ViewParams p = new MapOverlay.ViewParams(posX,posY,latlon[0],latlon[1], activeView.getImageZoom(),
                angle, currentMap.tiles[zoomIndex].computeDiagonal(latlon[0],latlon[1]));

        for (Object overlay : overlays) ((MapOverlay) overlay).collectItems( itemList, p);

        return p;
    }

    public MapStyleManager.MapStyle getMapsforgeDatabase() {

        // Only Mapsforge maps have a style; every other map type, or no map, gives null.
        return currentMap != null && currentMap.isOfType(MapSource.MapType.MAPSFORGE) ? MapStyleManager.getMapsforgeStyle() : null;

    }

    /**
     * Rotates by angle in degrees (the constant is pi/180) with the standard rotation matrix, e.g.
     * 90 degrees turns (1, 0) into about (0, 1). With rotation disabled the point passes through
     * unchanged and angle is ignored. The returned array is shared.
     */
    public float[] rotatePoint(final float dx, final float dy, final double angle) {

        if (rotationEnabled) {
            final double radians = angle * 0.017453292519943295d;
            final double cosine = Math.cos( radians);
            final double sine = Math.sin( radians);

            rotatedPoint[0] = (float) (dx * cosine - dy * sine);
            rotatedPoint[1] = (float) (dx * sine +dy * cosine);
        } else {
            rotatedPoint[0] = dx;
            rotatedPoint[1] = dy;
        }

        return rotatedPoint;

    }

    /**
     * Convierte un desplazamiento en pixeles del mapa en un desplazamiento en pixeles de la vista,
     * aplicando el giro inverso y el zoom.
     */
    public int[] toScreenPixels(final int x, final int y) {
        final float zoom = activeView.getImageZoom();

        // Rotation comes before zoom, and the casts truncate toward zero; with angle 0 and zoom 2,
        // (10, 5) becomes (20, 10).
        float[] rotated = rotatePoint(x, y, -angle);
        rotated[0] *= zoom;
        rotated[1] *= zoom;

        final int[] result = new int[2];

        result[0] = (int) rotated[0];
        result[1] = (int) rotated[1];

        return result;
    }

    /**
     * Returns the largest step strictly below currentZoom. With baseline 1, a zoom of 3 gives 2
     * and a zoom of 2 gives 1. When the zoom is at or below every step it returns 0.125.
     */
    public float snapDownZoom(final float currentZoom) {
        final float baseline = ZOOM_STEPS[getTileSizeIndex() + 8];
        for (int i = maxZoomIndex; i >= 0; i--) {
            if (currentZoom > baseline * zoomLevels[i])
                return baseline * zoomLevels[i];
        }
        return 0.125f;
    }

    /**
     * Returns the smallest step from index 1 strictly above currentZoom. With baseline 1, a zoom
     * of 2.5 or 2 gives 4. Above the last step it returns zoomLimit.
     */
    public float snapUpZoom(final float currentZoom) {
        final float baseline = ZOOM_STEPS[getTileSizeIndex() + 8];
        for (int i = 1; i < zoomLevels.length; i++) {
            if (currentZoom < baseline * zoomLevels[i])
                return baseline * zoomLevels[i];
        }
        return zoomLimit;
    }

    /**
     * The zoom step nearest to the given one, measured as a ratio: with baseline 1, zoom 2.5
     * settles on 2 and zoom 3.5 on 4; a zoom on a step settles on that step.
     */
    public float getNearestScale(final float currentZoom) {
        final float up = snapUpZoom(currentZoom);
        // Down is taken below up, not below currentZoom, so a zoom exactly on a step keeps that
        // step as down: 2 gives up 4 and down 2.
        final float down = snapDownZoom(up);
        return currentZoom / down <= up / currentZoom ? down : up;
    }

    public float getZoom() {
        return activeView.getImageZoom();
    }

    /**
     * Reports the fractional level as tileId plus log2 of the zoom, e.g. tileId 14 at zoom 2 gives
     * 15.
     */
    private void updateTracker() {

        if (trackingController != null) {
            final double mapZoom = currentMap.tiles[zoomIndex].tileId + Math.log( activeView.getImageZoom()) / LOG2;
            trackingController.updatePosition( location.getLatitude(), location.getLongitude(),mapZoom, angle, zoomIndex, currentMap.tiles[zoomIndex]);
        }
    }

    /**
     * With a baseline below 2 it jumps five entries deeper in the level list, clamped to the last
     * one. The load uses scale 1 with instantShift, so the new level shows at exactly 1. Otherwise
     * it multiplies the digital zoom by 10.
     */
    public void stepZoomIn(final int baseline) {

        if (baseline < 2) {
            // Five list entries, not five tileIds, since levels may skip tileIds.
            final int targetIndex = Math.min(zoomIndex + 5, currentMap.tiles.length-1);

            if (targetIndex != zoomIndex) {
                loadMapAt(currentMap, targetIndex, 1.0f, true, true, location);
                if (trackingController != null) {
                    updateTracker();
                }
            }
        } else zoomInFast();
    }

    /**
     * Toggles the global offline mode, and only while an online source is current.
     */
    public void toggleMapFeature() {
        if (currentMap instanceof OnlineMapSource)
            OnlineMapSource.setOfflineMode(!OnlineMapSource.isOfflineMode());
    }

    /**
     * Divides the zoom by 10 from 0.02 upward; setZoom drops results under 0.25, so 2 going to 0.2
     * is refused.
     */
    public final void zoomOutFast()

    {

        final float factor = activeView.getImageZoom();

        if (factor >= 0.02f)

            setZoom( factor / 10, true);

    }

    /**
     * Lets loadFromList act again after a multi-map batch was posted.
     */
    public void resumeLoading() {

        suppressLoading = false;

    }

    public void stepZoomOut( final int baseline) {

        if (baseline < 2) {

            final int targetIndex = Math.max( zoomIndex - 5, 0);

            if (targetIndex != zoomIndex) {

                loadMapAt(currentMap, targetIndex, 1.0f, true, true, location);

                if (trackingController != null) {

                    updateTracker();

                }

            }

        } else  { zoomOutFast(); }

    }

    /**
     * Adds an overlay once: it is reset, given the current zoom and items for the current level,
     * then registered with the view so it draws.
     */
    @Override
    public void showItem(final MapOverlay mapOverlay) {

        if (!overlays.contains( mapOverlay)) {

            mapOverlay.reset();

            mapOverlay.setZoomLevel( activeView.getImageZoom(), false);
            mapOverlay.loadItems(currentMap, zoomIndex);

            overlays.add( mapOverlay);

            activeView.addPintable( mapOverlay);

        }

    }

    /**
     * Adds delta to the absolute angle rather than setting it relative to baseAngle.
     */
    public void rotateBy(float delta) {

        angle+= delta;

        applyAngle(angle);

        applyTrackerAngle(angle);

        if (!paused)

            activeView.postInvalidate();

    }

    private void applyTrackerAngle(float newAngle) {

        if (trackingController != null) {

            trackingController.setRotation(newAngle);

        }

    }

    /**
     * Fills outSizes with the tile count, tile width and tiles per side. The side covers twice the
     * view's largest tile size plus one, at least 3. If the ARGB tiles (4 bytes per pixel) do not
     * fit in 10/35 of max memory, the side shrinks to an odd number near the square root of what
     * fits. With 512-pixel tiles and 256 MiB, about 73 tiles fit, sqrt 8 gives side 9, and the
     * count is 81.
     */
    public static void computeTileSizes( final int tileSize, final int[] outSizes) {

        outSizes[1] = tileSize;
        int perSide = (MosaicView.maxTileSize * 2 / tileSize) + 1;

        if (perSide < 3)

            perSide = 3;

        int totalTiles = perSide * perSide;
        outSizes[2] = perSide;
        final long availMemory = Aplicacion.instance.getMaxMemory() * 10L / 35L;
        final long bytesPerTile = (long) outSizes[1] * outSizes[1] * 4L;
        final int maxAvailable = (int)(availMemory / bytesPerTile);

        if (maxAvailable < totalTiles) {

            final int sqrt = (int)Math.sqrt( maxAvailable);
            // Always yields an odd side: sqrt 4 gives 5 and sqrt 5 gives 7, so the center tile has
            // equal neighbours on each side.
            int adjusted = sqrt + 1 + ((sqrt + 2) % 2);

            if (adjusted < 3)

                adjusted = 3;

            outSizes[2] = adjusted;
            totalTiles = adjusted * adjusted;

        }

        // The tile count is capped at 900 whatever the memory allows.
        outSizes[0] = Math.min(totalTiles, 900);

    }

    /**
     * Projects latitude and longitude to a pixel on the level at index tileId of source.tiles; the
     * offset is zeroed first.
     */
    private void fillTileOffset( final MapSource source, final int tileId, final int[] offset, final double lat, final double lon) {

        offset[0] = 0;
        offset[1] = 0;

        source.tiles[tileId].getProjection().latLonToPixel( lat, lon, offset);

    }

    private boolean checkSourceFlag(final MapSource src) {
        // Which flag counts depends on useAltSource; the result picks the view and triggers the
        // copy steps in loadMapAt.
        return useAltSource ? src.isVectorMap() : src.isPremiumMap();
    }

    /**
     * Skips invalidation while paused or after destroy, since tile callbacks can still arrive
     * then.
     */
    private void invalidateIfVisible() {
        if (!paused && !destroyed)
            activeView.postInvalidate();
    }

    /**
     * Stored once so the same listener object can be attached to and detached from each provider;
     * onRedrawEvent moves the redraw onto the main thread.
     */
    private final MapEventListener redrawCallback = (final Tile tile) -> onRedrawEvent(tile);

    /**
     * Bounds are {minLat, maxLat, minLon, maxLon} with strict comparisons, so points on an edge
     * count as outside; with bounds disabled every point is inside.
     */
    private boolean isInsideBounds( double lat, double lon) {

        if (BuildFlags.boundsEnabled) {

            final double[] bounds = BuildFlags.bounds;

            if (lat < bounds[1] && lat > bounds[0]
                    && lon < bounds[3] && lon > bounds[2])

                return true;

        } else
            return true;

        return false;

    }

    private void onRedrawEvent(final Tile tile) {
        this.app.runOnMainThread(() -> invalidateIfVisible());
    }

    /**
     * Switches to a source and level, keeping the view centered on the best available point. It
     * returns false for a no-op or a failure, and when it fails the current state is left
     * untouched.
     */
    public boolean loadMapAt(MapSource source, int targetTileId, float newScale, boolean isFixedTile, boolean instantShift, Location target) {

        // Same map and same level: nothing to do.
        if (source == currentMap && targetTileId == zoomIndex) {
            return false;
        }

        suppressLoading = false;
        final int[] offset = new int[]{0,0};

        // A new source passing checkSourceFlag is replaced by an aligned copy when not raw and by
        // a 512-pixel copy when its tiles are smaller; after that source no longer equals the
        // object passed in. With no map yet the scale is forced to 1.
        if (source != currentMap && checkSourceFlag( source)) {
            if (currentMap == null) newScale = 1f;
            if (!source.raw) source = source.createAlignedCopy();
            if (source.getTileSize() < 512) source  = source.copyScaled(512);
        }

        if (targetTileId >= source.tiles.length) {
            targetTileId = source.tiles.length - 1;
        }
        if (targetTileId < 0) {
            targetTileId = 0;
        }

        // When the level is not fixed and a map is current, the level closest to the current
        // tileId is used, so a switch keeps about the same detail.
        if (!isFixedTile && currentMap != null)
            targetTileId = source.getNearestTileIndex( currentMap.tiles[zoomIndex].tileId);

        // The center comes from the target if this level contains it, else from the source's
        // stored last position if contained, else from the level's center. When bounds are enabled
        // a center outside them shows a message and aborts.
        if (target != null && source.tiles[targetTileId].contains( target.getLatitude(), target.getLongitude(),
                app.settings.containsPaddingX, app.settings.containsPaddingY)) {
            if (BuildFlags.boundsEnabled) {
                final double trackedLat = target.getLatitude();
                final double trackedLon = target.getLongitude();
                if (!isInsideBounds( trackedLat, trackedLon)) {
                    app.showToastResourceOnMain( R.string.out_bbx, 0, 3);
                    return false;
                }
            }

            fillTileOffset( source, targetTileId, offset, target.getLatitude(), target.getLongitude());
        } else {
            final Location trackedAxis = new Location( "");

            source.loadLastPosition( trackedAxis);

            if (source.tiles[targetTileId].contains(trackedAxis.getLatitude(), trackedAxis.getLongitude(),
                    app.settings.containsPaddingX, app.settings.containsPaddingY)) {

                if (BuildFlags.boundsEnabled) {

                    final double trackedLat = trackedAxis.getLatitude();
                    final double trackedLon = trackedAxis.getLongitude();

                    if (!isInsideBounds( trackedLat, trackedLon)) {

                        app.showToastResourceOnMain( R.string.out_bbx, 0, 3);

                        return false;

                    }

                }

                fillTileOffset( source, targetTileId, offset, trackedAxis.getLatitude(), trackedAxis.getLongitude());

            } else {
                final double[] sourceCenter = source.tiles[targetTileId].getCenter();

                if (BuildFlags.boundsEnabled) {

                    if (!isInsideBounds( sourceCenter[0], sourceCenter[1])) {

                        app.showToastResourceOnMain( R.string.out_bbx, 0, 3);

                        return false;

                    }

                }

                fillTileOffset( source, targetTileId, offset, sourceCenter[0], sourceCenter[1]);

            }

        }

        boolean newMapLoaded;
        final int[] sizeParams = new int[]{0, 0, 0};

        TileManager newProvider;

        int sourceShift = 0;

        // Same source with a provider: the provider and tile sizes are reused. Unless instantShift
        // is set, the scale is recomputed so the picture stays the same size; at zoom 4 a shift of
        // +2 gives 1, and a shift of -1 gives 8.
        if (source == currentMap && tileProvider != null) {

            newProvider = tileProvider;
            sourceShift = source.tiles[targetTileId].tileId - source.tiles[zoomIndex].tileId;

            if (!instantShift)

                newScale = activeView.getImageZoom() / ((sourceShift > 0) ? (1 << sourceShift) : (1f / (1 << (-sourceShift))));

            sizeParams[0] = tileSizes[0];

            sizeParams[1] = tileSizes[1];
            sizeParams[2] = tileSizes[2];

            newMapLoaded = false;

        } else {

            // New source: sizes are computed and a provider is built; if it cannot open or the
            // tile width is 0 an error is posted and nothing changes.
            computeTileSizes( source.getTileSize(), sizeParams);

            newProvider = TileManagerFactory.create(source, false, useAltSource);

            if (newProvider.isOpen() && sizeParams[1] != 0) {

                // Maps whose finest level reaches tileId 20 are held to a digital zoom of 8.
                zoomLimit = source.tiles[source.tiles.length-1].tileId >= 20 ? 8 : zoomBase;

                if (currentMap != null) {

                    // The outgoing map is saved and becomes homeMap before its provider is stopped
                    // and detached.
                    settings.save(currentMap, currentMap, location, zoomIndex, activeView.getImageZoom(), "");

                    if (tileProvider != null) {
                        tileProvider.stop();
                        tileProvider.setListener(null);
                    }

                    homeMap = currentMap;

                }

                // The provider's budget is the tile count from computeTileSizes, and the shared
                // redraw listener is attached.
                newProvider.setTileBudget( sizeParams[0]);
                newProvider.setListener( redrawCallback);

                app.postErrorMessage(app.getString( R.string.map_loaded) + " " + source.getCode(), 1, 4);

                newMapLoaded = true;

            } else {

                app.postErrorMessage(app.getString( R.string.error_maps) + "-->" + source.getCode(), 1, 3);
                return false;

            }

        }

        // State is committed only here, after every abort path has passed.
        tileProvider = newProvider;
        tileSizes = sizeParams;
        currentMap = source;
        zoomIndex = targetTileId;

        findPoiFile();

        MapViewContract newActiveView;
        MapViewContract hiddenView;

        // The target view follows checkSourceFlag of the committed source.
        if (checkSourceFlag(currentMap)) {
            newActiveView = altView;
            hiddenView = mainView;
        } else {
            newActiveView = mainView;
            hiddenView = altView;
        }

        // When the view changes, or the target view is hidden, rotation, cursor, pintables, angle
        // and pause state are carried over from the old view before the switch.
        if (activeView != newActiveView || ((View) newActiveView).getVisibility() != View.VISIBLE)
        {
            newActiveView.setVisibility(View.VISIBLE);
            hiddenView.setVisibility(View.GONE);


            hiddenView.reset();
            newActiveView.setRotation(rotationEnabled);
            newActiveView.setCursorRelativePosition(activeView.getCursorRelativePosition());
            newActiveView.setPintables(activeView.getPintables());
            newActiveView.setAngle(angle);
            newActiveView.setPaused(paused);
        }
        activeView = newActiveView;
        // The origin passed to the view is the level's tile origin minus one on both axes.
        activeView.drawMap(tileProvider, source.tiles[zoomIndex].tileId, source.tiles[zoomIndex].tileX -1, source.tiles[zoomIndex].tileY -1, offset,
        sizeParams[0], sizeParams[1], sizeParams[2], source.hidden);
        activeView.setImageZoom( newScale);

        mapOffset[0] = offset[0];
        mapOffset[1] = offset[1];

        final MapGeometry projection = currentMap.tiles[zoomIndex].getProjection();
        // Location is recomputed from the integer offset, so the stored center matches the pixel
        // the view is drawn at.
        projection.pixelToLatLon( mapOffset[0], mapOffset[1], tmpGeo);

        location.setLatitude( tmpGeo[0]);
        location.setLongitude( tmpGeo[1]);

        final TileInfo nextTile = source.tiles[targetTileId];
        final double nextLatitude = tmpGeo[0];
        final double nextLongitude = tmpGeo[1];
        final float calculatedScore = nextTile.score(mapOffset[0], mapOffset[1], nextLatitude, nextLongitude);

        // The base angle is the level's score at the new center.
        baseAngle = calculatedScore;

        // Only a freshly loaded map with rotation on resets the angle to the base angle; a level
        // change keeps the user's rotation.
        if (newMapLoaded && rotationEnabled) {

            angle = calculatedScore;
            applyAngle(calculatedScore);
            applyTrackerAngle(angle);

        }

        // Overlays get the new center, base angle, zoom and items for the new level.
        for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays) {

            overlay.setXYMap(location, mapOffset, baseAngle);

            overlay.setZoomLevel(newScale, false);
            overlay.loadItems(currentMap, zoomIndex);

        }


        activeView.postInvalidate();

        updateMapNameInfo();
        updateZoomInfo();
        updateCoordinateInfo();
        updateAltitudeInfo();

        // Listeners learn whether a different map was loaded (true) or only the level changed
        // (false).
        eventBus.post(new BooleanVisitable(newMapLoaded));

        return true;

    }

    /**
     * Publishes coordinates and angle values, each only when its field has listeners. Coordinate
     * strings come back as {lat, lon, combined}.
     */
    public final void updateCoordinateInfo() {

        if (infoUpdater.hasListeners( coordsInfo.field) || infoUpdater.hasListeners( latInfo.field) || infoUpdater.hasListeners( lonInfo.field)) {

            if (currentMap == null) {
                coordsInfo.value= placeholder;
                lonInfo.value= placeholder;
                latInfo.value= placeholder;
            } else {

                final String[] strings = currentMap.getPositionStrings( app.settings.coordFormat, location, zoomIndex);

                coordsInfo.value= strings[2];
                latInfo.value= strings[0];
                lonInfo.value= strings[1];

            }

            infoUpdater.publishAll(coordsInfo, latInfo, lonInfo);
        }

        // NaN marks a value not yet computed in this call, so declination and each convergence are
        // computed at most once and shared by the fields that need them.
        float gridDeallocation = Float.NaN;
        float gridConvergence = Float.NaN;
        float utmConvergence = Float.NaN;

        if (infoUpdater.hasListeners(utmConvInfo.field)) {
            // The UTM value comes from MapScaleUtil.getResolutionAt with the global map layer and
            // is published as the UTM convergence, scaled by angleFactor.
            utmConvergence = MapScaleUtil.getResolutionAt( MapSource.getMapLayer(), location.getLatitude(), location.getLongitude());
            InstrumentFormatter.format(utmConvInfo, utmConvergence * app.settings.angleFactor, "%,.2f");
            infoUpdater.publish(utmConvInfo);
        }

        if (currentMap != null && infoUpdater.hasListeners( gridConvInfo.field)) {

            // The grid value uses the current level's projection instead of the global layer.
            gridConvergence= MapScaleUtil.getResolutionAt( currentMap.tiles[zoomIndex].getProjection().getProjection(), location.getLatitude(), location.getLongitude());
            InstrumentFormatter.format(gridConvInfo, gridConvergence * app.settings.angleFactor, "%,.2f");

            infoUpdater.publish(gridConvInfo);
        }

        if (currentMap != null && infoUpdater.hasListeners( gridDeclInfo.field)) {

            // Declination comes from the Android geomagnetic model at the center, the location's
            // altitude and the current time.
            final GeomagneticField geoField = new GeomagneticField( (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                    System.currentTimeMillis());

            gridDeallocation= geoField.getDeclination();

            if (Float.isNaN( gridConvergence)) {

                gridConvergence= MapScaleUtil.getResolutionAt(currentMap.tiles[zoomIndex].getProjection().getProjection(), location.getLatitude(), location.getLongitude());

            }

            // Grid declination is declination minus grid convergence, e.g. 1.5 and 0.5 give 1.0
            // before scaling by angleFactor.
            InstrumentFormatter.format(gridDeclInfo, (gridDeallocation - gridConvergence) * app.settings.angleFactor, "%,.2f");

            infoUpdater.publish(gridDeclInfo);
        }

        if (infoUpdater.hasListeners( utmDeclInfo.field)) {

            if (Float.isNaN( gridDeallocation)) {

                final GeomagneticField geoField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                        System.currentTimeMillis());

                gridDeallocation = geoField.getDeclination();
            }

            if (Float.isNaN(utmConvergence)) {
                utmConvergence = MapScaleUtil.getResolutionAt( MapSource.getMapLayer(), location.getLatitude(), location.getLongitude());
            }

            // UTM declination subtracts the UTM convergence instead, e.g. 1.5 and 0.3 give 1.2.
            InstrumentFormatter.format(utmDeclInfo, (gridDeallocation - utmConvergence) * app.settings.angleFactor, "%,.2f");

            infoUpdater.publish(utmDeclInfo);
        }

    if (infoUpdater.hasListeners( magDeclInfo.field)) {

        if (Float.isNaN(gridDeallocation))
        {
            final GeomagneticField geoField = new GeomagneticField( (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                System.currentTimeMillis());
            gridDeallocation= geoField.getDeclination();
        }

        // Magnetic declination is published as is, only scaled by angleFactor.
        InstrumentFormatter.format(magDeclInfo, gridDeallocation * app.settings.angleFactor, "%,.2f");
        infoUpdater.publish(magDeclInfo);
    }

}

    /**
     * Copies the center pixel offset into destination, or into a new array when destination is
     * null.
     */
    @Override
    public int[] projectPoints(final int[] destination) {

        final int[] buffer = destination == null ? new int[] {0, 0} : destination;

        buffer[0] = mapOffset[0];
        buffer[1] = mapOffset[1];

        return buffer;

    }

    /**
     * Attaches overlays only on the first call; later calls only keep the flag set.
     */
    public void markInitialized() {

        if (!initialized)

            attachOverlays();

        initialized = true;

    }

    /**
     * Refreshes the coordinate and altitude fields, then broadcasts the new center on the event
     * bus.
     */
    public void onPositionChanged()

    {

        updateCoordinateInfo();
        updateAltitudeInfo();
        eventBus.post(new PointVisitable(location.getLatitude(), location.getLongitude()));

    }

    /**
     * Tries the online and offline saved maps in an order set by which kind was last used. If both
     * fail it loads the first candidate map at its stored zoom, or the default map at level index
     * 4 with scale 1.
     */
    public void loadDefaultMap() {
        boolean mapLoaded = false;
        if (settings.lastWasOnline) {
            mapLoaded = loadMapFromPrefs( null);
            if (!mapLoaded)
                mapLoaded = loadMapFromLastLocation();
        } else {
            mapLoaded = loadMapFromLastLocation();
            if (!mapLoaded)
                mapLoaded = loadMapFromPrefs( null);
        }

        if (!mapLoaded) {
            ArrayList<MapSource> mapCandidates = app.logger.getCandidates();
            if (!mapCandidates.isEmpty()) {
                MapSource m = mapCandidates.get( 0);
                // The lookup key is the map code followed by its path, the same format loadMapById
                // expects.
                loadMapById(m.getCode() + m.getPath(), 0, null);
            }
            else loadMapAt(app.logger.getDefaultMap(), 4, 1, false, false, null);
        }
    }

    /**
     * Subscribes to the bus again and, once initialized, reattaches tracker overlays; showItem
     * skips overlays already shown. With a map loaded, the provider is restarted with the redraw
     * listener and the view is redrawn at the stored offset.
     */
    public void resume() {

        paused = false;

        activeView.setPaused( false);

        eventBus.subscribe(VisitableNode.DEFAULT_TYPE, busSubscriber);

        if (initialized)

            attachOverlays();


        if (currentMap != null && tileProvider != null) {
            boolean filterMode = true;
            tileProvider.start();
            tileProvider.setListener(redrawCallback);
            drawSuspended = false;
            activeView.resetView();
            activeView.setFiltering( filterMode);
            activeView.pauseDrawing();
            activeView.setViewSize( mapOffset[0], mapOffset[1]);
            activeView.postInvalidate();
        }

    }

    /**
     * Shows the overlay of every tracker service that has one, working on a copy of the services;
     * overlays already shown are not added twice.
     */
    public final void attachOverlays()
    {
        SparseArray trackers = app.tracker.copyServices();

        for (int trackerIndex = 0, trackerSize = trackers.size(); trackerIndex < trackerSize; trackerIndex++) {

            MapOverlay overlay = ((BaseLogger) trackers.valueAt( trackerIndex)).getOverlay();

            if (overlay != null)

                showItem(overlay);

        }
    }

    public void redrawView() {

        activeView.stopAnimation();

    }

    @Override
    public MapSource getProvider() {

        return currentMap;

    }

    /**
     * Unsubscribes from the bus and saves the current and home maps with the center, level and
     * zoom. The provider is stopped but keeps its listener until the next start.
     */
    public void pause() {

        paused = true;

        activeView.setPaused( true);

        eventBus.unsubscribe(VisitableNode.DEFAULT_TYPE, busSubscriber);

        if (currentMap != null)

            settings.save(currentMap, homeMap, location, zoomIndex, activeView.getImageZoom(), "");

        if (tileProvider != null)

            tileProvider.stop();

    }

    /**
     * Rebuilds the provider for the current map, reusing tile sizes and offset; if it cannot open,
     * falls back to loadDefaultMap.
     */
    public void reloadTiles() {

        if (currentMap != null) {

            if (tileProvider != null) {

                tileProvider.stop();
                tileProvider.setListener( null);

            }

            final TileManager newProvider = TileManagerFactory.create(currentMap, false, useAltSource);

            if (newProvider.isOpen()) {

                newProvider.setTileBudget( tileSizes[0]);
                newProvider.setListener(redrawCallback);
                tileProvider = newProvider;

                activeView.drawMap(tileProvider, currentMap.tiles[zoomIndex].tileId, currentMap.tiles[zoomIndex].tileX - 1,
                        currentMap.tiles[zoomIndex].tileY - 1, mapOffset, tileSizes[0],
                        tileSizes[1], tileSizes[2], currentMap.hidden);

            } else loadDefaultMap();

        }

    }

    /**
     * Only providers that are TileListeners have a cache to clear. The center's tile column and
     * row are the offset divided by the tile width, e.g. 1300 with 512-pixel tiles is column 2,
     * never below 0.
     */
    public void updateBoundsCursor() {
        if (tileProvider instanceof TileListener) {
            final int originCol = Math.max(0, mapOffset[0] / tileSizes[1]);
            final int originRow = Math.max(0, mapOffset[1] / tileSizes[1]);
            ((TileListener) tileProvider).clearCache(currentMap.getTimestamp(), originCol, originRow, currentMap.tiles[zoomIndex].tileId, 5);
        }

    }

    /**
     * Resets the map's offset, reloads overlay items, and recenters on the same latitude and
     * longitude so the pixel offset is recomputed under the new offset; any drag snapshot is
     * dropped.
     */
    @Override
    public void requestUpdate() {

        currentMap.resetOffset();

        for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays)

            overlay.loadItems(currentMap, zoomIndex);

        centerOn(location.getLatitude(), location.getLongitude());

        dragStart = null;

    }

    /**
     * Centers on the middle of the current level, unless no map is loaded or the controller is
     * destroyed.
     */
    public void centerOnCurrent() {
        if ((currentMap != null) && !destroyed) {
            final double[] centerLocation = currentMap.tiles[zoomIndex].getCenter();
            centerOn(centerLocation[0], centerLocation[1]);
        }
    }

    /**
     * Converts a screen pixel to a map pixel. The view center, shifted vertically by the cursor
     * offset, is subtracted, the result is divided by zoom, rotated by angle and added to
     * mapOffset. Example: a 1000x800 view, zoom 2, angle 0, no cursor shift; tap (600, 400) lands
     * 50 pixels right of the center.
     */
    @Override
    public int[] transformPoint(int screenX, int screenY, final int[] sink) {

        final int width = activeView.getWidth();
        final int height = activeView.getHeight();
        final float zoomFactor = activeView.getImageZoom();

        float localX = (screenX - width / 2.0f) / zoomFactor;
        float localY = (screenY - height / 2.0f - activeView.getPixelsMapCursorToViewCenter()) / zoomFactor;

        float[] rotated = rotatePoint( localX, localY, this.angle);

        if (sink == null) {
            scratchPoint[0] = mapOffset[0] + (int)rotated[0];
            scratchPoint[1] = mapOffset[1] + (int)rotated[1];
            return scratchPoint;
        }

        sink[0] = mapOffset[0] + (int)rotated[0];
        sink[1] = mapOffset[1] + (int)rotated[1];

        return sink;

    }

    @Override
    public TileInfo getMapSource() {

        return currentMap != null ? currentMap.tiles[zoomIndex] : null;

    }

    public boolean isMotionTracker() {

        return trackingController != null;

    }

    /**
     * Receives whether the user has rotated the map and by how much relative to the base angle.
     */
    public interface AngleListener {

        void onAngleChanged(boolean isMapRotated, float angleDelta);

    }

    /**
     * Receives tile events from a provider; the controller uses it only to request a redraw.
     */
    public interface MapEventListener {

        void onEvent(Tile event);

    }

    public void flushTiles() {
        if (tileProvider != null)
            tileProvider.flush();
    }

    /**
     * Saved coordinates are integers in degrees times 1e7, e.g. 404165000 is 40.4165; a given
     * location overrides them.
     */
    public boolean loadMapFromPrefs(final Location location) {
        return loadMapByName(this.settings.onlineMapName, this.settings.onlineZoom, location != null ? location :
                makeLocation(this.settings.onlineLat / 1E7, this.settings.onlineLon / 1E7));
    }

    /**
     * Loads the last offline map by name at its saved level and position.
     */
    public final boolean loadMapFromLastLocation() {
        final Location lastLocation = makeLocation(this.settings.offlineLat / 1E7, this.settings.offlineLon / 1E7);
        return loadMapByName(this.settings.offlineMapName, this.settings.offlineZoom, lastLocation);
    }

    /**
     * Accepts zooms from 0.25 to zoomLimit and silently drops others, though updateUi still
     * republishes. With a tracking controller the range narrows to 0.5..4. While locked, the
     * center must stay centerRadius screen pixels from the level's top and bottom edges. A
     * projected level outside minZoom..maxZoom only blocks moving further out.
     */
    public void setZoom(final float value, final boolean updateUi) {

        if (value >= 0.25f && value <= zoomLimit) {

            if (trackingController != null) {

                if (value < 0.5f || value > 4f) return;

                if (trackingController.isLocked()) {
                    // Example: offset y 300, zoom 2 and radius 500 give 600 - 500 = 100 pixels of
                    // room above, so the zoom is allowed.
                    final float topPadding = mapOffset[1] * value - centerRadius;
                    final float bottomPadding = (currentMap.tiles[zoomIndex].tileHeight - mapOffset[1]) * value - centerRadius;

                    if (topPadding < 0 || bottomPadding < 0) {
                        return;
                    }
                }

                final double projectedZoom = currentMap.tiles[zoomIndex].tileId + (Math.log( value) / LOG2);
                final float currentZoom = activeView.getImageZoom();

                if (projectedZoom < minZoom && value < currentZoom) return;
                if (projectedZoom > maxZoom && value > currentZoom) return;
                trackingController.setZoom( projectedZoom);
            }

            activeView.setImageZoom(value);

            for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays) {
                overlay.setZoomLevel(value, updateUi);
            }

            activeView.postInvalidate();
        }

        if (updateUi) {
            updateZoomInfo();
            eventBus.post(new BooleanVisitable(false));
        }
    }

    /**
     * Drops queued tile requests, then redraws at the current offset; it needs a provider.
     */
    public void resetCursor() {
        tileProvider.cancelPendingTiles();
        refreshView();
    }

    /**
     * Chooses among maps found around the center. With none, it tries coarser levels of the
     * current map that contain the center. With one, it switches if that brings the zoom closer to
     * 1. With several, it posts them for a choice with the baseline step and blocks further loads
     * until resumeLoading or the next load.
     */
    public final void loadFromList(final ArrayList<MapSource> candidates, int targetTileId)
    {
        if (suppressLoading) return;

        int candidateCount = candidates.size();

        if (candidateCount == 0) {

            if (currentMap != null && zoomIndex > 0) {
                final double lat = location.getLatitude();
                final double lon = location.getLongitude();
                // Coarser levels are tried from nearest to farthest, with the scale adjusted for
                // the tileId gap; the first successful load ends the search.
                for (int tileIndex = zoomIndex - 1; tileIndex >= 0; tileIndex--) {
                    if (currentMap.tiles[tileIndex].contains(lat, lon,
                            app.settings.containsPaddingX, app.settings.containsPaddingY)) {
                        final float scale_fac = this.activeView.getImageZoom();
                        final int sidx = currentMap.tiles[tileIndex].tileId - currentMap.tiles[zoomIndex].tileId;
                        final float result = scale_fac / ((sidx > 0) ? (1 << sidx) : (1f / (1 << (-sidx))));
                        if (loadMapAt(currentMap, tileIndex, result, true, false, location))
                            return;
                    }
                }
            } else {
                eventBus.post(new BooleanVisitable(false));
            }

        } else if (candidateCount == 1) {
            final MapSource baseMap = candidates.get(0);
            final int tileIndex = baseMap.getNearestTileIndex(targetTileId);
            final float zoom = activeView.getImageZoom();

            if (currentMap != null) {

                final int sidx = baseMap.tiles[tileIndex].tileId - currentMap.tiles[zoomIndex].tileId;

                // Example: zoom 0.3 and a candidate one tileId coarser give 0.6. Its ratio
                // distance from 1 is 1.67, against 3.33 now, so the switch happens.
                if (sidx != 0) {

                    final float scale_fac = zoom / ((sidx > 0) ? (1 << sidx) : (1f / (1 << (-sidx))));
                    final float scaleVariance = (scale_fac > 1) ? (scale_fac) : (1 / scale_fac);
                    final float currentVariance = (zoom > 1) ? (zoom) : (1 / zoom);

                    if (scaleVariance < currentVariance) {

                        loadMapAt(baseMap, tileIndex, scale_fac, true, false, location);

                    } else eventBus.post(new BooleanVisitable(false));

                } else {

                    loadMapAt(baseMap, tileIndex, zoom, true, false, location);

                }

            } else {

                loadMapAt(baseMap, tileIndex, zoom, true, false, location);

            }
        } else {

            eventBus.post(new VisitableBatch(new ArrayList(candidates), targetTileId, ZOOM_STEPS[getTileSizeIndex() + 8]));
            // Blocks loadFromList until resumeLoading or loadMapAt clears the flag.
            suppressLoading = true;

        }
    }

    public void invalidateMapView() {

        activeView.postInvalidate();

    }

    /**
     * Runs when forced, or from tileId 7 upward while the scheduler has tasks. One corner comes
     * from the offset minus half the larger view side; the opposite corner mirrors it around the
     * center, e.g. center latitude 40 and corner 39.5 give 40.5, capped at 90 and 180.
     */
    public void updateViewport(boolean refreshViewport) {

        if (refreshViewport || (currentMap.tiles[zoomIndex].tileId > 6 && AnimationScheduler.getInstance().hasTasks())) {

            final Rect viewFrame = activeView.getViewPortZoom();

            final int frameExtent = Math.max(viewFrame.height(), viewFrame.width()) / 2;
            final MapGeometry projectionMesh = currentMap.tiles[zoomIndex].getProjection();
            projectionMesh.pixelToLatLon(mapOffset[0] - frameExtent, mapOffset[1] + frameExtent, tmpGeo);

            viewBounds[0] = tmpGeo[0];
            viewBounds[1] = tmpGeo[1];
            viewBounds[2] = Math.min(90d, tmpGeo[0] + Math.abs(tmpGeo[0] - location.getLatitude()) * 2);
            viewBounds[3] = Math.min(180d, tmpGeo[1] + Math.abs(tmpGeo[1] - location.getLongitude()) * 2);

            final AnimationScheduler scheduler = AnimationScheduler.getInstance();
            scheduler.updateViewport(location.getLatitude(), location.getLongitude(), viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

        }

    }

    /**
     * Loads a map by its code-and-path key; when it is already current, returns true without
     * reloading. Otherwise the stored level, position and digital zoom for online or offline maps
     * are used, and a targetZoomIndex of 0 or less keeps the stored level.
     */
    public boolean loadMapById(final String compositeKey, final int targetZoomIndex, final Location trackedLocation) {
        final MapSource selectedMap = this.app.logger.findByKey(compositeKey);
        if (selectedMap != null) {
            if (selectedMap != this.currentMap) {
                int requestedIndex;
                int previousLat;
                int previousLon;
                float previousZoom;
                if (selectedMap instanceof OnlineMapSource) {
                    requestedIndex = this.settings.onlineZoom;
                    previousLat = this.settings.onlineLat;
                    previousLon = this.settings.onlineLon;
                    previousZoom = this.settings.onlineDigitalZoom;
                } else {
                    requestedIndex = this.settings.offlineZoom;
                    previousLat = this.settings.offlineLat;
                    previousLon = this.settings.offlineLon;
                    previousZoom = this.settings.offlineDigitalZoom;
                }

                requestedIndex = (targetZoomIndex <= 0) ? requestedIndex : targetZoomIndex;
                // isFixedTile is false, so with a map current the level becomes the one nearest
                // the current tileId rather than the requested index.
                return this.loadMapAt(selectedMap, requestedIndex, previousZoom, false, false, (trackedLocation == null) ? this.makeLocation(previousLat / 1e7d, previousLon / 1e7d) : trackedLocation);
            }

            return true;
        } else {
            // An unknown key logs a warning and returns false without touching the view.
            Log.w("OruxMaps:", "no encuentra mapa");
            return false;
        }
    }

    /**
     * Reacts to tracker events: a tracker in the CREATED state has its overlay hidden, any other
     * state shows it, with the zoom refreshed first if it was already shown.
     */
    public final void onLayerEvent(final VisitableNode visitable) {

        if (visitable.source.getOverlay() != null) {

            if (visitable.source.getState() == TrackerService.TrackerState.CREATED) {

                hideItem( visitable.source.getOverlay());

            }

            else {

                // An overlay not shown yet gets its paints, and then its zoom, from showItem.
                if (activeView != null && overlays.contains( visitable.source.getOverlay()))

                    visitable.source.getOverlay().setZoomLevel( activeView.getImageZoom(), false);

                showItem( visitable.source.getOverlay());

            }

        }

    }

    /**
     * Removes the overlay from both the list and the view's pintables.
     */
    @Override
    public void hideItem(final MapOverlay mapOverlay) {

        overlays.remove( mapOverlay);

        activeView.removePintable( mapOverlay);

    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setTouchEnabled(final boolean enabled) {
        inputEnabled = enabled;
    }

    /**
     * Invalidates every overlay currently shown.
     */
    public void resetTrackers() {

        for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays)

            overlay.invalidate();

    }

    /**
     * Snapshots the center so a later isTracking can measure how far the map was dragged.
     */
    @Override
    public void invalidateView() {

        dragStart = new Location( location);

    }

    /**
     * Sets centerRadius to half the larger view side. minZoom is the larger of the controller's
     * minimum and log2(view side / (controller size times pixelScale)), e.g. 1024 / 256 gives 2.
     */
    @Override
    public void setTrackingController(final MotionModel controller) {
        this.trackingController = controller;
        if (controller != null) {
            final float bound = Math.max( activeView.getHeight(), activeView.getWidth());

            centerRadius = bound / 2;

            double zoom = Math.log( bound / (controller.getSize() * app.settings.pixelScale)) / LOG2;

            minZoom = Math.max(zoom, controller.getMinZoom());
            maxZoom = controller.getMaxZoom();

        }

        updateTracker();

    }

    /**
     * Stops drawing, hands the view the current offset and redraws.
     */
    public void refreshView() {

        activeView.pauseDrawing();

        activeView.setViewSize( mapOffset[0], mapOffset[1]);

        activeView.postInvalidate();

    }

    /**
     * Resolves a name to a map and loads it through its code-and-path key; an unknown name returns
     * false.
     */
    public boolean loadMapByName(final String name, final int targetZoomIndex, final Location trackedLocation) {
        final MapSource selectedMap = this.app.logger.findMap(name);
        if (selectedMap != null) {
            return this.loadMapById(selectedMap.getCode() + selectedMap.getPath(), targetZoomIndex, trackedLocation);
        }
        return false;
    }

    /**
     * When the setting asks for it and the zoom is under 4, up to three coarser levels of the
     * current map are tried first if they contain the point. Otherwise maps touching the point at
     * the current tileId are gathered for loadFromList, which needs a loaded map.
     */
    public final void searchNearbyMaps(final double lat, final double lon)
    {
        // Busca mapas en contacto con las coordenadas dadas

        final float resolution = activeView.getImageZoom();

        if (app.settings.searchLowerZoomFirst && currentMap != null && zoomIndex > 0) {
            // compruebo los anteriores al actual
            if (resolution < 4) {
                final int lmt =  Math.max( 0, zoomIndex -3);
                int z;
                for (z= zoomIndex-1; z>= lmt; z--) {
                    if (currentMap.tiles[z].contains(lat, lon, app.settings.containsPaddingX, app.settings.containsPaddingY)) {
                        final float scale_fac = activeView.getImageZoom();
                        final int sidx = currentMap.tiles[z].tileId-currentMap.tiles[zoomIndex].tileId;
                        final float result= scale_fac/((sidx>0)? (1<<sidx) : (1f/(1<<(-sidx))));
                        if (loadMapAt(currentMap, z, result, true, false, location))
                            return;
                    }
                }

            }
        }

        candidateMaps.clear();

        app.logger.collectCandidates( candidateMaps, lon, lat, currentMap, currentMap.tiles[zoomIndex].tileId);

        loadFromList(this.candidateMaps, this.currentMap.tiles[this.zoomIndex].tileId);

    }

    /**
     * Kept in a field so subscribe and unsubscribe receive the same object; a fresh method
     * reference would not match.
     */
    private final HeadingCallback busSubscriber = this::onLayerEvent;

    /**
     * Turns filtering on and ends any drag before projecting the point to pixels and moving there.
     */
    public void centerOn( double lat, double lon) {

        if (currentMap == null || destroyed) return;

        setFilteringEnabled( true);
        endMove();

        currentMap.tiles[zoomIndex].getProjection().latLonToPixel( lat, lon, tmpPixel);

        setPosition(tmpPixel[0], tmpPixel[1], lat, lon);

    }

    /**
     * Loads the map covering the point. The value loadLastPosition returns is used as the
     * requested level and the offline digital zoom as scale; the level is then replaced by the one
     * nearest the current tileId.
     */
    public boolean loadMapAtCoord(double lat, double lon) {

        final MapSource src = app.logger.findMapAt(lon, lat);

        if (src != null) {

            final Location loc = makeLocation(lat, lon);

            return loadMapAt( src, src.loadLastPosition( new Location( "")), settings.offlineDigitalZoom, false, false,loc);

        }

        return false;

    }

    /**
     * Rotates the screen delta by angle, divides by zoom and carries the sub-pixel remainder. At
     * zoom 2 a 3-pixel move gives 1.5, so it moves 1 and keeps 0.5; the next 3-pixel move gives
     * 2.0.
     */
    public void panBy(final float mpx, final float mpy) {

        if (currentMap == null  || destroyed) return;

        final float[] points = rotatePoint(mpx, mpy, angle);
        final float mapZoom = activeView.getImageZoom();

        final float totalX = points[0] / mapZoom + fractionX;
        final float totalY = points[1] / mapZoom + fractionY;

        final int xOffset = (int)totalX;
        final int yOffset = (int)totalY;

        fractionX = totalX - xOffset;
        fractionY = totalY - yOffset;

        final int xOld = mapOffset[0] + xOffset;
        final int yOld = mapOffset[1] + yOffset;

        currentMap.tiles[zoomIndex].getProjection().pixelToLatLon(xOld, yOld, tmpGeo);

        setPosition( xOld, yOld, tmpGeo[0], tmpGeo[1]);

    }

    /**
     * Turns the drag since invalidateView into a calibration shift (snapshot minus current
     * center). Every level is translated and all tiles enabled, the shift is stored in the map
     * database with the sortOrder, and the map recenters on the shifted point. Returns false
     * without a snapshot.
     */
    @Override
    public boolean isTracking() {

        if (dragStart == null)

            return false;

        final double latShift = -location.getLatitude() + dragStart.getLatitude();
        final double lonShift = -location.getLongitude() + dragStart.getLongitude();

        if (currentMap != null) {

            for (TileInfo tile : currentMap.tiles) {

                tile.translate( latShift, lonShift);

            }

            currentMap.setCenter( new double[]{latShift, lonShift});
            currentMap.setAllTilesEnabled( true);

            MapDatabase db= MapDatabase.getInstance();

            try {
                db.getWritableDb();
                db.saveShift(currentMap.getPath(), latShift, lonShift, currentMap.sortOrder);

            } catch (Exception ignored) {
                Log.e("OruxMaps:", "error leyendo getMapasRaiz db.sqlite");
            }
            finally {
                db.release();
            }

        }

        for (Object overlay : overlays)

            ((MapOverlay)overlay).loadItems(currentMap, zoomIndex);

        centerOn(this.location.getLatitude()+latShift, this.location.getLongitude()+lonShift);

        dragStart = null;

        return true;

    }

    /**
     * Moves the center to pixel (x, y) at the given coordinates. It may instead load another map,
     * or refuse the move when it is out of bounds or blocked by the tracker.
     */
    public final void setPosition(final int x, final int y, double lat, double lon) {

        // Longitude wraps into -180..180: 190 becomes -170 and -190 becomes 170.
        lon%=360;
        if (lon>180)
            lon-=360;
        else if (lon<-180)
            lon+=360;

        /* Cambio automatico al mapa que contiene el punto */
        if (autoLoadGlobal && !(currentMap instanceof OnlineMapSource))
        {

            // With global auto-load on an offline map, another map covering the point is loaded at
            // its finest level and this move ends there.
            final MapSource mapAtPoint= app.logger.findMapAt(lon, lat);
            if (mapAtPoint != null && mapAtPoint != currentMap)
            {
                loadMapAt(mapAtPoint, mapAtPoint.tiles.length -1, settings.offlineDigitalZoom, true, false, makeLocation(lat, lon));
                return;
            }

        }

        /* Determinar si el punto esta dentro de los limites permitidos */
        if (!isInsideBounds(lat, lon))
            return;

        if (trackingController != null) {
            if (trackingController.isLocked()) {
                // A locked tracker refuses moves toward the top or bottom edge once the edge would
                // come within centerRadius screen pixels; moves away from that edge are allowed.
                if ((y * this.activeView.getImageZoom() - this.centerRadius) < 0.0f && y < this.mapOffset[1]) {
                    return;
                }
                if (((this.currentMap.tiles[this.zoomIndex].tileHeight - y) * this.activeView.getImageZoom() - this.centerRadius) < 0.0f && y > this.mapOffset[1]) {
                    return;
                }
            }
            if (!trackingController.isAllowed(lat, lon, zoomIndex, currentMap.tiles[zoomIndex])) return;
        }

        location.setLatitude( lat);
        location.setLongitude( lon);
        mapOffset[0] = x;
        mapOffset[1] = y;

        // The base angle is recomputed at the new point; in follow mode the user's rotation is
        // kept, so base 2 to 3 turns angle 12 into 13.
        final float previousBase = baseAngle;
        final float calculatedScore = currentMap.tiles[zoomIndex].score(x, y, lat, lon);
        baseAngle = calculatedScore;

        if (followRotation && previousBase != calculatedScore) {
            angle = angle -previousBase + calculatedScore;
            applyAngle(angle);
            applyTrackerAngle(angle);
        }

        // With near auto-load, leaving the current level's area searches for maps around the
        // point.
        if (autoLoadNear) {
            if (!currentMap.tiles[zoomIndex].contains(lat, lon,
                    app.settings.containsPaddingX, app.settings.containsPaddingY)) {

                searchNearbyMaps(lat, lon);

            }
        }

        for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays)

            overlay.setXYMap(location, mapOffset, baseAngle);

        activeView.setViewSize( mapOffset[0], mapOffset[1]);

        if (!paused) {

            activeView.postInvalidate();

        }

        onPositionChanged();

        // Viewport updates wait for endMove while a drag is in progress.
        if (!drawSuspended)

            updateViewport(false);

    }

    /**
     * Restores homeMap from settings if needed and loads it at level index 0 with the current
     * zoom; with a map current, the level becomes the one nearest the current tileId.
     */
    public void loadHomeMap() {

        if (homeMap == null) {

            homeMap = app.isStarted() ? settings.loadPenMap("") : null;

        }

        if (homeMap != null) {

            Location loc = this.getLocation();
            loadMapAt(homeMap, 0, getZoom(), false, false, loc);

        }

    }

    /**
     * Marks the controller destroyed, which stops centering, panning and redraws, then stops the
     * provider and saves the current and home maps.
     */
    public void destroy() {

        destroyed = true;

        if (this.tileProvider != null) {

            this.tileProvider.stop();
            this.tileProvider.setListener(null);

        }

        if (this.currentMap != null)

            this.settings.save(this.currentMap, this.homeMap, this.location, this.zoomIndex, this.activeView.getImageZoom(), "");

    }

    /**
     * Applies the angle unit to every angle field and sets zoomBase and zoomLimit. Auto-load mode
     * 1 (the default) searches near maps, mode 2 searches globally and any other value turns
     * auto-load off. Overlays are reset, and homeMap is restored if missing.
     */
    public void applyPreferences(final SharedPreferences preferences) {

        final String angleUnit = app.settings.angleUnit;
        magDeclInfo.label = angleUnit;
        gridDeclInfo.label = angleUnit;
        gridConvInfo.label = angleUnit;
        utmDeclInfo.label = angleUnit;
        utmConvInfo.label = angleUnit;

        final boolean extendedZoom = preferences.getBoolean("app_z_ovl", false);

        zoomBase = extendedZoom ? 32f : 8f;

        if (currentMap == null || currentMap.tiles[currentMap.tiles.length - 1].tileId < 20)
            zoomLimit = zoomBase;
        else
            zoomLimit = 8f;

        final int autoLoadMode = PreferenceUtils.getInt(preferences, "app_autoloadmap", 1);

        zoomAutoLoad = preferences.getBoolean("app_zoomautoload", true);

        if (autoLoadMode == 1) {
            autoLoadGlobal = false;
            autoLoadNear = true;
        } else if (autoLoadMode == 2) {
            autoLoadGlobal = true;
            autoLoadNear = false;
        } else {
            autoLoadGlobal = false;
            autoLoadNear = false;
        }

        for (MapOverlay overlay : (ArrayList<MapOverlay>) overlays)

            overlay.reset();

        if (homeMap == null) {

            homeMap = app.isStarted() ? settings.loadPenMap("") : null;

        }

    }

}
