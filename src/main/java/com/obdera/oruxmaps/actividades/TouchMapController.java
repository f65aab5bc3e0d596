/*
 * Drives an interactive map shown on one of two interchangeable map views. Raw touches from either
 * view go to a MapTouchHandler, which calls back into the gesture hooks here to pan, zoom, rotate
 * or pass taps to listeners. The center is kept twice: as a pixel in offset at the current level,
 * and as latitude and longitude in location. updatePosition keeps both in step with the overlays
 * and the view. switchMap loads a map source and level, picks the view, creates or reuses its
 * TileManager and places the center; pinch zooms only scale the image until snapToNearestLevel
 * trades that scale for a closer level through switchMap. Until switchMap has succeeded once,
 * mapData is null, touches are consumed without effect, and centerAt and panBy do nothing.
 */
package com.obdera.oruxmaps.actividades;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapSource;
import unnamed.BitmapSourceFactory;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.CompositeElevationProvider;
import unnamed.Tile;
import unnamed.MapOverlay;
import unnamed.MapSource;
import unnamed.MotionModel;
import unnamed.PreferenceUtils;
import unnamed.MapGeometry;
import unnamed.TileInfo;
import unnamed.TileManager;
import unnamed.TileManagerFactory;

/**
 * Serves as the listener for a BitmapSource, the callback target of its own MapTouchHandler and
 * the host of a bottom sheet panel. All of these reach the same shared center, zoom and angle
 * state.
 */
public class TouchMapController implements BitmapSource.Listener, MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.Host {
    /**
     * Dividing a natural logarithm by this gives a base-2 logarithm. For example, a zoom factor of
     * 4 gives log(4)/LOG_2 = 2 extra tile levels.
     */
    public static final double LOG_2 = Math.log(2);
    /**
     * Reference zoom factors, read as ZOOM_LEVELS[getZoomLevel2() + 8]. An index from
     * getZoomLevel2 of 0 selects 1, and the usable indexes run from -8 (0.01) to 8 (10).
     */
    public static final float[] ZOOM_LEVELS = new float[]{
            0.01f,0.02f, 0.05f, 0.1f, 0.2f,
            0.4f, 0.6f, 0.8f,
            1, // normal
            1.2f, 1.5f, 2, 3, 4, 5, 7.5f, 10
    };
    /**
     * Powers of two from 1/8 to 32, each twice the one before.
     */
    public static final float[] ZOOM_SCALES = new float[]{
            0.125f, 0.25f, 0.5f, 1, 2, 4, 8, 16, 32
    };
    /**
     * Last valid index of ZOOM_SCALES, which is 8.
     */
    public static final int MAX_SCALE_INDEX = ZOOM_SCALES.length - 1;

    /**
     * The controller forwards taps to this listener with their coordinates: double taps go to
     * onFling, single taps to onPinch and long presses to onPan.
     */
    public interface ViewListener {
        boolean onFling(float vx, float vy);

        boolean onPinch(float scale, float focusX);

        void onPan(float degrees, float flingFactor);
    }

    /**
     * manual is true whenever angle differs from rotationOffset, that is, when the user's rotation
     * is not zero relative to the map's own offset.
     */
    public interface RotationListener {
        void onRotationChanged(boolean manual, float angle);
    }

    /**
     * Receives the controller's own location field, not a copy, so a listener that keeps the
     * object sees it change on later moves.
     */
    public interface LocationListener2 {
        void onLocationUpdate(Location location);
    }

    /**
     * onGestureStart can veto the start of a gesture, and onScroll returning false stops onDrag2
     * from panning the map.
     */
    public interface GestureCallback {
        boolean onGestureStart(float startX, float startY);

        void onGestureEnd();

        boolean onScroll(boolean tracking, float dx, float dy, float x, float y);
    }

    /**
     * Called at the end of every snapToNearestLevel run, whether or not the level changed.
     */
    public interface FinishListener {
        void onLevelChanged();
    }

    /**
     * Per-animation data for animateTo. The start coordinates are captured at call time, and
     * cancelled is set by onAnimationCancel so that onAnimationEnd refreshes instead of starting
     * the zoom phase.
     */
    public static class AnimationState {
        public double startLat;
        public double startLon;
        public double targetLat;
        public double targetLon;
        public boolean cancelled;
    }

    public final Aplicacion app = Aplicacion.instance;
    /**
     * primaryView is the constructor's first view, and secondaryView shows preferred sources;
     * activeView starts as primaryView and is replaced in switchMap.
     */
    public final MapViewContract primaryView;
    public final MapViewContract secondaryView;
    public final ViewGroup container;
    public MapViewContract activeView;

    /**
     * true from the start of animateTo or animateZoom until their end handlers run.
     */
    public boolean animating;
    /**
     * While set, redraws are skipped, and any running animation cancels itself on its next frame
     * through shouldContinueAnimation.
     */
    public boolean paused;
    /**
     * handleTouch drops every touch while this is false; the other flags are what canPinch,
     * canFling and canRotate report, and rotationEnabled also decides whether rotatePoint rotates.
     */
    public boolean inputEnabled = true;
    public boolean scrollEnabled = true;
    public boolean flingEnabled = true;
    public boolean rotationEnabled = true;
    public boolean tapEnabled = true;

    /**
     * When set, the zoom range and every position must pass its checks, and it receives the
     * current zoom, rotation and position.
     */
    public MotionModel tileSource;
    /**
     * Set by beginGesture() and cleared by endGesture(); onDrag2 pans only while it is true.
     */
    public boolean gesturing;
    public boolean active;
    public boolean destroyed;
    /**
     * When set, a change of rotationOffset during updatePosition is added to angle, so the
     * rotation relative to the offset stays the same.
     */
    public boolean lockAngle;

    /**
     * The value of score() on the current level at the center, refreshed on every move; getScale
     * and the rotation listeners measure angle relative to it.
     */
    public float rotationOffset;
    /**
     * Bounds in log2 tile levels, set by setTrackingController and enforced in applyZoom only
     * while a tileSource exists.
     */
    public double minLogZoom;
    public double maxLogZoom;
    /**
     * Either 8 or 32, depending on the app_z_ovl preference.
     */
    public float maxZoom = 8;
    /**
     * Upper bound on the image zoom factor in applyZoom unless forced. It is 8 when the source's
     * last level has a tileId of 20 or more, otherwise maxZoom.
     */
    public float zoomCap = 8;
    /**
     * Half of the larger view side, used to check that a locked tileSource keeps the view inside
     * the map vertically.
     */
    public float halfViewSize;
    /**
     * Current center as latitude and longitude, changed in place; getLocation hands out copies.
     */
    public final Location location = new Location("");
    /**
     * Current center as a pixel of mapData.tiles[level]; x first, then y.
     */
    public final int[] offset = new int[]{0, 0};
    /**
     * Three sizes from MapController.computeTileSizes, passed to drawMap and kept so a level
     * change on the same source can reuse them.
     */
    public int[] tileOffsets = new int[]{0, 0, 0};
    /**
     * Scratch buffers reused to avoid allocations. rotatePoint and transformPoint(null) return
     * these shared arrays, so their contents are only good until the next call.
     */
    public final float[] scratchFloat = new float[]{0, 0};
    public final int[] scratchInt = new int[]{0, 0};
    public final int[] scratchPixel = new int[]{0, 0};
    public final double[] scratchLatLon = new double[]{0, 0};


    /**
     * Raw list holding MapOverlay items; showItem keeps out duplicates.
     */
    public final ArrayList overlays = new ArrayList();

    /**
     * Given to every TileManager, so loaded tiles trigger a redraw on the main thread.
     */
    public final MapController.MapEventListener invalidateListener =
            this::invalidateSafely;

    public boolean smoothing = true;
    /**
     * Receives raw MotionEvents from handleTouch and calls this controller back through
     * MapTouchCallbacks.
     */
    public final MapTouchHandler gestures = new MapTouchHandler(this);

    /**
     * Total map rotation in degrees, with no wrap to 0..360.
     */
    public float angle;
    /**
     * Fractions of a map pixel left over from panBy, carried into the next call and cleared by
     * endGesture.
     */
    public float subPixelX;
    public float subPixelY;
    public ViewListener viewListener;
    public GestureCallback gestureCallback;
    public LocationListener2 locationListener;
    public FinishListener finishListener;
    public RotationListener rotationListener;

    /**
     * Index into mapData.tiles, not a tileId.
     */
    public int level;
    public TileManager mapLayer;
    public MapSource mapData;
    public BitmapSource mapHelper;
    public String mapKey;
    public boolean useSecondarySource;

    /**
     * Both views start hidden until switchMap shows one, and both route their touches through the
     * same handleTouch.
     */
    public TouchMapController(MapViewContract activeView, MapViewContract secondaryView, ViewGroup container) {
        this.activeView = activeView;
        this.primaryView = activeView;
        this.secondaryView = secondaryView;
        this.container = container;
        ((View) activeView).setVisibility(View.INVISIBLE);
        ((View) secondaryView).setVisibility(View.INVISIBLE);
        ((View) activeView).setOnTouchListener((view, event) -> onPrimaryTouch(view, event));
        ((View) secondaryView).setOnTouchListener((view, event) -> onSecondaryTouch(view, event));
    }

    /**
     * Always returns true, so the view consumes every touch even when there is no map or input is
     * disabled.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!hasMap()) return true;
        if (!inputEnabled) return true;
        gestures.onTouch(event);
        return true;
    }

    /**
     * Turned off when a gesture or animation starts and back on when it ends, as the callers in
     * this class do.
     */
    private void setFiltering(boolean filter) {
        activeView.setFiltering(filter);
    }

    private void beginGesture() {
        gesturing = true;
        activeView.recycle();
    }

    /**
     * factor is the absolute image zoom, not a step. Unless force is set, anything outside
     * 0.25..zoomCap is ignored; for example, 9 with a cap of 8 is dropped, and NaN fails both
     * tests.
     */
    private void applyZoom(float factor, boolean force) {
        if (!force && !(factor >= 0.25f && factor <= zoomCap)) {
            return;
        }
        if (tileSource != null) {
            // A locked tileSource rejects a zoom that would leave less than halfViewSize of scaled
            // map above or below the center row.
            if (tileSource.isLocked()) {
                float w = offset[1] * factor - halfViewSize;
                float left = w;
                float right = (mapData.tiles[level].tileHeight - offset[1]) * factor - halfViewSize;
                if (left < 0 || right < 0) return;
            }
            // Absolute zoom in tile levels. For example, tileId 14 at factor 2 gives 14 + 1 = 15.
            double logZoom = mapData.tiles[level].tileId + Math.log(factor) / LOG_2;
            float imageZoom = activeView.getImageZoom();
            // Out-of-range values are refused only when they move further out, so a zoom that
            // heads back toward the range is still accepted.
            if (logZoom < minLogZoom && factor < imageZoom) return;
            if (logZoom > maxLogZoom && factor > imageZoom) return;
            tileSource.setZoom(logZoom);
        }
        activeView.setImageZoom(factor);

        // Overlays get the new factor after the view, so they draw at the same scale.
        for (MapOverlay m : (ArrayList<MapOverlay>) overlays) {
            m.setZoomLevel(factor, true);
        }
        activeView.postInvalidate();
    }

    /**
     * Cancelling makes ValueAnimator call onAnimationCancel and then onAnimationEnd, so the end
     * handlers of animateTo and animateZoom still run.
     */
    private boolean shouldContinueAnimation(ValueAnimator animator) {
        if (paused) {
            setFiltering(true);
            endGesture();
            animator.cancel();
            return false;
        }
        return true;
    }

    /**
     * bounds is read as [minLat, maxLat, minLon, maxLon], and the comparisons are strict, so a
     * point exactly on an edge counts as outside.
     */
    private boolean isInsideBounds(double latitude, double longitude) {
        if (!BuildFlags.boundsEnabled) return true;
        double[] bounds = BuildFlags.bounds;
        return latitude < bounds[1] && latitude > bounds[0] && longitude < bounds[3] && longitude > bounds[2];
    }

    /**
     * The helper is detached but still referenced; clearing mapKey makes the next refreshMap
     * reattach even for the same path.
     */
    private void releaseHelper() {
        if (mapHelper != null) {
            mapHelper.detach(this);
        }
        mapKey = null;
    }

    /**
     * Standard 2D rotation by angleDegrees. For example, (1, 0) at 90 degrees becomes about (0,
     * 1). The result is the shared scratchFloat.
     */
    private float[] rotatePoint(float x, float y, double angleDegrees) {
        if (!rotationEnabled) {
            scratchFloat[0] = x;
            scratchFloat[1] = y;
            return scratchFloat;
        }
        double radians = angleDegrees * (Math.PI / 180.0);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        scratchFloat[0] = (float) (x * cos - y * sin);
        scratchFloat[1] = (float) (x * sin + y * cos);
        return scratchFloat;
    }

    private void invalidateIfVisible() {
        if (!paused && !destroyed) {
            activeView.postInvalidate();
        }
    }

    /**
     * Ends any gesture, projects the point at the current level and moves there. The move can
     * still be refused by updatePosition.
     */
    public void centerAt(double latitude, double longitude) {
        if (mapData == null || destroyed) return;
        setFiltering(true);
        endGesture();

        mapData.tiles[level].getProjection().latLonToPixel(latitude, longitude, scratchPixel);
        updatePosition(scratchPixel[0], scratchPixel[1], latitude, longitude);
    }

    @Override
    public int getZoomLevel() {
        return this.level;
    }

    /**
     * The drag is rotated into map axes and divided by the image zoom, and only whole pixels move
     * the center. For example, at zoom 2 a drag of 3 gives 1.5, so the center moves 1 pixel and
     * keeps 0.5; another 3 gives 2.0, so it moves 2 and keeps 0. The (int) cast truncates toward
     * zero, so -1.5 moves -1 and keeps -0.5.
     */
    public void panBy(float dxDip, float dyDip) {
        if (mapData == null || destroyed) {
            return;
        }

        float[] delta = rotatePoint(dxDip, dyDip, angle);
        float imageZoom = activeView.getImageZoom();
        float sx = subPixelX + delta[0] / imageZoom;
        float sy = subPixelY + delta[1] / imageZoom;
        int pixelDx = (int) sx;
        int pixelDy = (int) sy;
        subPixelX = sx - pixelDx;
        subPixelY = sy - pixelDy;

        int newX = offset[0] + pixelDx;
        int newY = offset[1] + pixelDy;
        mapData.tiles[level].getProjection().pixelToLatLon(newX, newY, scratchLatLon);
        updatePosition(newX, newY, scratchLatLon[0], scratchLatLon[1]);
    }

    /**
     * Requires mapData to be non-null. A refused move returns without touching location, offset or
     * listeners. x and y must be the pixel of latitude and longitude at the current level.
     */
    public final void updatePosition(int x, int y, double latitude, double longitude) {
        // Java's % keeps the sign, so the result lands in -180..180. For example, 370 becomes 10,
        // 190 becomes -170 and -190 becomes 170.
        double lon = longitude % 360;
        if (lon > 180) {
            lon -= 360;
        } else if (lon < -180) {
            lon += 360;
        }
        if (BuildFlags.boundsEnabled && !isInsideBounds(latitude, lon)) {
            return;
        }
        if (tileSource != null) {
            if (tileSource.isLocked()) {
                // Vertical moves are refused only when they go toward a map edge that is already
                // closer than halfViewSize after scaling; moves away from that edge are still
                // allowed.
                if (y * activeView.getImageZoom() - halfViewSize < 0 && y < offset[1])
                    return;
                if ((mapData.tiles[level].tileHeight - y) * activeView.getImageZoom() - halfViewSize < 0 && y > offset[1])
                    return;

            }
            if (!tileSource.isAllowed(latitude, lon, level, mapData.tiles[level])) {
                return;
            }
        }

        location.setLatitude(latitude);
        location.setLongitude(lon);
        if (locationListener != null) {
            locationListener.onLocationUpdate(location);
        }

        // offset is written only after every check has passed and the location listener has run.
        offset[0] = x;
        offset[1] = y;


        float previousScore = rotationOffset;
        rotationOffset = mapData.tiles[level].score(x, y, latitude, lon);
        if (lockAngle && previousScore != rotationOffset) {
            // Keeps angle - rotationOffset unchanged. For example, with angle 30 and an offset
            // that moves from 10 to 12, the angle becomes 32.
            angle = angle - previousScore + rotationOffset;
            activeView.setAngle(angle);
            applyRotation(angle);
            if (rotationListener != null) {
                rotationListener.onRotationChanged(angle - rotationOffset != 0, angle);
            }
        }

        for (MapOverlay m : (ArrayList<MapOverlay>) overlays) {
            m.setXYMap(location, offset, rotationOffset);
        }
        activeView.setViewSize(offset[0], offset[1]);
        if (!paused) {
            activeView.postInvalidate();
        }
    }

    /**
     * A new touch stops any gesture state still running and lets the touch handler keep processing
     * it by returning false.
     */
    @Override
    public boolean consumeDown(float x, float y) {
        setFiltering(true);
        endGesture();
        return false;
    }

    /**
     * Without animate, targetLevel stays at level and the call only pans to the center of the box.
     * The box must fit 90% of the view after dividing by the reference factor.
     */
    public void zoomToBounds(double north, double south, double west, double east, boolean animate) {
        float factor = getZoomFactor();
        float width = activeView.getWidth();
        float height = activeView.getHeight();
        int maxWidth = (int) (width * 0.9f / factor);
        int maxHeight = (int) (height * 0.9f / factor);
        double centerLat = (north + south) / 2;
        double centerLon = (west + east) / 2;
        int targetLevel = level;
        if (animate) {
            int[] pixel1 = new int[]{0, 0};
            int[] pixel2 = new int[]{0, 0};
            int[] pixel3 = new int[]{0, 0};
            // Walks the levels upward from index 0 and keeps the last one where the box's
            // projected width and height both fit, stopping at the first level where it doesn't.
            for (int i = 0; i < mapData.tiles.length; i++) {
                MapGeometry projection = mapData.tiles[i].getProjection();
                projection.latLonToPixel(south, west, pixel1);
                projection.latLonToPixel(south, east, pixel2);
                projection.latLonToPixel(north, west, pixel3);
                if (Math.abs(pixel1[0] - pixel2[0]) < maxWidth &&
                        Math.abs(pixel1[1] - pixel3[1]) < maxHeight) {
                    targetLevel = i;
                } else {
                    break;
                }
            }
        }
        Location targetLocation = new Location("");
        targetLocation.setLatitude(centerLat);
        targetLocation.setLongitude(centerLon);

        if (!animate || level == targetLevel) {
            animateTo(centerLat, centerLon, 1, 1);
        } else {
            float currentZoom = getZoom();
            int delta = mapData.tiles[targetLevel].tileId - mapData.tiles[level].tileId;
            // Image zoom that shows the target level's scale on the current level. For example, a
            // tileId gap of +2 gives 4, and -1 gives 0.5.
            float zoom = 1 << Math.abs(delta);
            if (delta < 0) {
                zoom = 1f / zoom;
            }
            // Gaps too large to animate are jumped to directly; otherwise animateTo pans, and its
            // end handler animates the zoom and snaps to a level.
            if (zoom > 32 || zoom < 1f / 64) {
                switchMap(mapData, targetLevel, 1, true, true, targetLocation, false);
                centerAt(centerLat, centerLon);
            } else {
                animateTo(centerLat, centerLon, currentZoom, zoom);
            }
        }
        // Reapplies the current zoom through the unforced path, so overlays and a tileSource see
        // it again.
        zoomBy2(1);
    }

    @Override
    public void zoomBy(float factor) {
        zoomBy2(factor);
    }

    /**
     * destroyed makes centerAt, panBy and animation frames return early. The tile manager's
     * listener is removed so loaded tiles no longer post redraws.
     */
    public void destroy() {
        destroyed = true;

        if (mapHelper != null) {
            mapHelper.destroy();
        }

        if (mapLayer != null) {
            mapLayer.stop();
            mapLayer.setListener(null);
        }
    }

    /**
     * Writes the current center pixel into pixel, or into a new array when pixel is null.
     */
    @Override
    public int[] projectPoints(int[] pixel) {
        if (pixel == null) {
            pixel = new int[]{0, 0};
        }
        pixel[0] = offset[0];
        pixel[1] = offset[1];
        return pixel;
    }

    public void pauseView() {
        paused = true;
        if (mapHelper != null) {
            mapHelper.pause();
        }
    }

    /**
     * The view calls listener during its computed scroll; onScrollFinished removes it and ends the
     * gesture.
     */
    @Override
    public void setScrollTask(MapViewContract.ComputedScrollListener listener) {
        setFiltering((false));
        beginGesture();

        ((MapViewContract) getView()).setCallWhenComputedScroll(listener);
        getView().postInvalidate();
    }

    public void resumeView() {
        paused = false;
        if (mapHelper != null) {
            mapHelper.resume();
        }
    }

    /**
     * Projection of the current level, or null when no map is loaded.
     */
    @Override
    public MapGeometry getOverlayManager() {
        if (mapData != null) {
            return mapData.tiles[level].getProjection();
        }
        return null;
    }

    public void saveState(Bundle outState) {
        if (mapHelper != null) {
            mapHelper.saveState();
        }
    }

    @Override
    public void endRotate() {
        active = false;
        if (gestureCallback != null) {
            gestureCallback.onGestureEnd();
        }
    }

    /**
     * Starts the helper before resumeMap so both resume together; stopView reverses the order and
     * pauseMap stores the center on the map source.
     */
    public void startView() {
        if (mapHelper != null) {
            mapHelper.start();
        }
        resumeMap();
    }

    /**
     * Rotation relative to the map's own offset.
     */
    @Override
    public float getScale() {
        return angle - rotationOffset;
    }

    public void stopView() {
        if (mapHelper != null) {
            mapHelper.stop();
        }
        pauseMap();
    }

    @Override
    public void refresh() {
        // Nothing is redrawn while paused, not even the helper.
        if (paused) return;
        activeView.postInvalidate();
        if (mapHelper != null) {
            mapHelper.invalidate();
        }
    }

    @Override
    public void endZoom(boolean tracking) {
        // Called when a pinch ends: the image scale gathered during the pinch is converted into a
        // level change where one fits better.
        snapToNearestLevel();
    }

    /**
     * Also applied to any TileManager that switchMap creates later.
     */
    public void setSmoothingEnabled(boolean enabled) {
        this.smoothing = enabled;
        if (mapLayer != null) {
            mapLayer.setSmoothing(enabled);
        }
    }

    @Override
    public void recenter() {
        redraw();
    }

    /**
     * Rotation of the map, in degrees.
     */
    public float getAngle() {
        return angle;
    }

    /**
     * false makes the map ignore touches (a map shown as a preview only).
     */
    public void setInteractive(boolean interactive) {
        inputEnabled = interactive;
    }

    /**
     * The screen went to the background: the tiles held in memory are let go.
     */
    public void releaseMemory() {
        if (mapLayer != null) {
            mapLayer.releaseTiles();
        }
    }

    public void releaseView() {
        ((MapViewContract) getView()).stopAnimation();
    }

    @Override
    public double getAltitude() {
        return CompositeElevationProvider.getDefault()
                .getElevation(location.getLatitude(), location.getLongitude());
    }

    public void loadPreferences(SharedPreferences pref) {
        // zoomCap is recomputed right after, because it depends on maxZoom and on the loaded
        // source.
        maxZoom = pref.getBoolean("app_z_ovl", false) ? 32 : 8;
        zoomCap = mapData != null && mapData.tiles[mapData.tiles.length - 1].tileId >= 20 ? 8 : maxZoom;
        for (MapOverlay m : (ArrayList<MapOverlay>) overlays) {
            m.reset();
        }
        // Maps the preference to a gesture scale. The default of 3 gives 3/99 + 0.02 ≈ 0.050, 0
        // gives 0.02 and 99 gives 1.02.
        float scale = PreferenceUtils.getInt(pref, "ui_frict", 3) / 99f + 0.02f;
        gestures.setScale(scale);
    }

    /**
     * Only informs the tileSource; callers set the view's angle themselves.
     */
    public final void applyRotation(float rotation) {
        if (tileSource != null) {
            tileSource.setRotation(rotation);
        }
    }

    public void setLocationListener(LocationListener2 locationListener) {
        this.locationListener = locationListener;
    }

    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    public void setUseSecondarySource(boolean useSecondarySource) {
        this.useSecondarySource = useSecondarySource;
    }

    /**
     * mapAngle is taken relative to rotationOffset. For example, with an offset of 10, mapAngle 0
     * gives an angle of 10, and the listener gets manual false.
     */
    public void setMapAngle(float mapAngle) {
        angle = rotationOffset + mapAngle;
        activeView.setAngle(angle);
        applyRotation(angle);
        if (!paused) {
            activeView.postInvalidate();
        }
        if (rotationListener != null) {
            rotationListener.onRotationChanged(angle - rotationOffset != 0, angle);
        }
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setRotationListener(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    /**
     * Multiplicative step through the unforced path, so the 0.25..zoomCap limits apply. For
     * example, at zoom 1.5, delta 2 asks for 3.
     */
    public void zoomBy2(float delta) {
        applyZoom(delta * activeView.getImageZoom(), false);
    }

    /**
     * The pan starts from location as it is now; startZoom and endZoom only matter once the pan
     * ends.
     */
    public void animateTo(double targetLat, double targetLon, float startZoom, float endZoom) {
        AnimationState state = new AnimationState();
        state.targetLat = targetLat;
        state.targetLon = targetLon;
        state.startLat = location.getLatitude();
        state.startLon = location.getLongitude();

        animating = true;
        setFiltering(false);
        beginGesture();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1200);
        // Position is interpolated linearly in latitude and longitude over 1200 ms, and each frame
        // moves the map through updatePosition.
        animator.addUpdateListener(animation -> updateAnimatedPosition(animator, state, animation));
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                state.cancelled = true;
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setFiltering(true);
                endGesture();
                // The zoom phase starts only after a pan that finished normally while not paused,
                // and only if the zoom actually changes.
                if (startZoom == endZoom || paused || state.cancelled) {
                    refresh();
                } else {
                    animateZoom(startZoom, endZoom, true);
                }
                animating = false;
            }
        });
        animator.start();
    }

    public void setFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Each frame applies the interpolated factor with force set, so the zoomCap limits are skipped
     * but tileSource limits still apply.
     */
    public void animateZoom(float startZoom, float endZoom, boolean zoomToNearestLevel) {
        animating = true;
        setFiltering(false);
        beginGesture();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(800);
        animator.addUpdateListener(animation -> updateAnimatedZoom(animator, startZoom, endZoom, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With zoomToNearestLevel, the final scale is converted into a level change before
                // the gesture ends.
                if (zoomToNearestLevel) {
                    snapToNearestLevel();
                }
                setFiltering(true);
                endGesture();

                // endGesture has just cleared the sub-pixel remainders, so this re-runs
                // updatePosition at the unchanged center and overlays and listeners see the final
                // state.
                panBy(0, 0);
                animating = false;
            }
        });
        animator.start();
    }

    @Override
    public Context getContext2() {
        return Aplicacion.instance;
    }

    /**
     * The remainders are cleared so a new gesture does not inherit fractions from the previous
     * one.
     */
    public void endGesture() {
        gesturing = false;
        activeView.resetView();
        subPixelX = 0;
        subPixelY = 0;
    }

    @Override
    public boolean onDrag2(boolean tracking, float dx, float dy, float direction, float distance) {
        if (gestureCallback != null) {
            if (!gestureCallback.onScroll(tracking, dx, dy, direction, distance)) {
                return false;
            }
        }
        if (gesturing) {
            scrollBy(-direction, -distance, true);
        }
        return true;
    }

    /**
     * Requires mapData whenever tileSource is set. The zoom is the level's tileId plus log2 of the
     * image zoom, in the same form as applyZoom.
     */
    public final void updateTileSource() {
        if (tileSource != null) {
            double logZoom = mapData.tiles[level].tileId + Math.log(activeView.getImageZoom()) / LOG_2;
            tileSource.updatePosition(location.getLatitude(), location.getLongitude(), logZoom, angle, level, mapData.tiles[level]);
        }
    }

    @Override
    public void finishGesture() {
        if (gestureCallback != null) {
            gestureCallback.onGestureEnd();
        }
    }

    /**
     * A helper is kept only for preferred sources with a path. It is reattached when the path
     * changes or forceReload is set and released otherwise.
     */
    public final void refreshMap(boolean forceReload) {
        if (BuildFlags.disableRefresh) return;
        MapSource source = getProvider();
        if (source != null && isPreferred(source)) {
            String mapName = source.getPath();
            if (mapName != null && (forceReload || !mapName.equals(mapKey))) {
                attachHelper(source);
            }
        } else {
            releaseHelper();
        }
    }

    /**
     * The existing helper is reused unless the factory says the source needs a new one; attach
     * runs in every case and passes paused so the helper starts in the current state.
     */
    public final void attachHelper(MapSource source) {
        mapKey = source.getPath();
        if (this.mapHelper != null) {
            if (BitmapSourceFactory.needsRebuild(source, mapHelper)) {
                this.mapHelper.detach(this);
                this.mapHelper = BitmapSourceFactory.create(source);
            }
        } else {
            this.mapHelper = BitmapSourceFactory.create(source);
        }
        this.mapHelper.attach(Aplicacion.instance, container, this, source, paused);
    }

    @Override
    public Location getLocation() {
        return new Location(location);
    }

    /**
     * x and y are pixels at the current level; each overlay appends whatever it finds near them to
     * destination, using the view parameters built here.
     */
    public void collectOverlayItems(List destination, int x, int y) {
        double[] pos = new double[]{0, 0};
        mapData.tiles[level].getProjection().pixelToLatLon(x, y, pos);
        MapOverlay.ViewParams viewBox = new MapOverlay.ViewParams(
                x, y, pos[0], pos[1], activeView.getImageZoom(), angle, mapData.tiles[level].computeDiagonal(pos[0], pos[1])
        );

        for (MapOverlay m : (ArrayList<MapOverlay>) overlays) {
            m.collectItems(destination, viewBox);
        }
    }

    @Override
    public void beginGesture(float x, float y) {
        if (gestureCallback == null || gestureCallback.onGestureStart(x, y)) {
            setFiltering(false);
            beginGesture();
        }
    }

    @Override
    public boolean canRotate() {
        return tapEnabled;
    }

    /**
     * Stores the center and level on the map source, in addition to pausing drawing and tile
     * loading.
     */
    public final void pauseMap() {
        activeView.setPaused(true);
        if (mapLayer != null) {
            mapLayer.pause();
        }
        if (mapData != null) {
            mapData.saveLastPosition(location, level);
        }
    }

    /**
     * The preference depends on useSecondarySource. Preferred sources are drawn on secondaryView
     * and get a BitmapSource helper.
     */
    public final boolean isPreferred(MapSource source) {
        if (useSecondarySource) {
            return source.isVectorMap();
        }
        return source.isPremiumMap();
    }

    @Override
    public void showItem(MapOverlay item) {
        if (!overlays.contains(item)) {
            item.reset();
            item.setZoomLevel(activeView.getImageZoom(), false);
            item.loadItems(mapData, level);
            overlays.add(item);
            activeView.addPintable(item);
        }
    }

    /**
     * Tile loading resumes only if a map and its TileManager exist. The listener is set again
     * because destroy and map switches clear it.
     */
    public final void resumeMap() {
        activeView.setPaused(false);

        if (mapData != null) {
            if (mapLayer != null) {
                mapLayer.resume();
                mapLayer.setListener(invalidateListener);
                activeView.resetView();
                activeView.setFiltering(true);
                activeView.pauseDrawing();
                activeView.setViewSize(offset[0], offset[1]);
                activeView.postInvalidate();
            }
        }

    }

    @Override
    public void startFling() {
        setFiltering(true);
        endGesture();
        refresh();
    }

    // Switches to the map level whose scale is closest to the reference zoom factor.
    public final void snapToNearestLevel() {
        float closestLevel;

        // pending is the image zoom gathered while pinching, and the reference is the factor from
        // ZOOM_LEVELS that the view should ideally show.
        float pending = activeView.getImageZoom();
        float curentZoomLevel = ZOOM_LEVELS[getZoomLevel2() + 8];
        // Zooming in moves to higher indexes only past 1.5 times the reference. Each step divides
        // pending by 2 raised to the tileId gap, and the candidate is kept while its ratio to the
        // reference, always at least 1, is smaller.
        if (pending > 1.5f * curentZoomLevel && level < mapData.tiles.length - 1) {
            int newLevel = level;
            closestLevel = curentZoomLevel;
            boolean isClamped = false;
            for (int i = level + 1; i < mapData.tiles.length; i++) {
                // For example, with reference 1, pending 3.5 and gaps of 1: the first candidate is
                // 1.75, ratio 1.75 < 3.5, kept; the next is 0.875, ratio 1.14 < 1.75, kept; the
                // next is 0.4375, ratio 2.29, stop, two levels up. Since autoScaled is false,
                // switchMap itself sets the zoom to 3.5 / 4 = 0.875.
                closestLevel = pending / (1 << (mapData.tiles[i].tileId - mapData.tiles[i - 1].tileId));
                float errorLevel = closestLevel >= curentZoomLevel ? closestLevel / curentZoomLevel : curentZoomLevel / closestLevel;
                float errorPending = pending >= curentZoomLevel ? pending / curentZoomLevel : curentZoomLevel / pending;
                if (errorLevel < errorPending) {
                    pending = closestLevel;
                    newLevel = i;
                    continue;
                }
                // A factor still above 7 forces one more level even without a closer ratio, with
                // the zoom floored at 0.5; isClamped makes switchMap use closestLevel as given.
                if (pending > 7) {
                    newLevel = i;
                    if (closestLevel < 0.5) {
                        closestLevel = 0.5f;
                        isClamped = true;
                    }
                }
                break;
            }
            // The switch happens only if the center lies inside the new level's coverage, with the
            // app's edge margins.
            if (newLevel != level && mapData.tiles[newLevel].contains(location.getLatitude(), location.getLongitude(), app.settings.edgeMarginX, app.settings.edgeMarginY)) {
                switchMap(mapData, newLevel, closestLevel, true, isClamped, location, false);
            }
        } else if (pending < 0.75f * curentZoomLevel && level > 0) {
            int newLevel = level;
            closestLevel = curentZoomLevel;
            boolean isClamped = false;
            for (int i = level - 1; i >= 0; i--) {
                closestLevel = pending / (1f / (1 << -(mapData.tiles[i].tileId - mapData.tiles[i + 1].tileId)));
                float errorLevel = closestLevel >= curentZoomLevel ? closestLevel / curentZoomLevel : curentZoomLevel / closestLevel;
                float errorPending = pending >= curentZoomLevel ? pending / curentZoomLevel : curentZoomLevel / pending;
                if (errorLevel < errorPending) {
                    pending = closestLevel;
                    newLevel = i;
                    continue;
                }
                // Below 0.4 one more level is forced, with the zoom capped at 8.
                if (pending < 0.4) {
                    newLevel = i;
                    if (closestLevel > 8) {
                        closestLevel = 8;
                        isClamped = true;
                    }
                }
                break;
            }
            if (newLevel != level && mapData.tiles[newLevel].contains(location.getLatitude(), location.getLongitude(), app.settings.edgeMarginX, app.settings.edgeMarginY)) {
                switchMap(mapData, newLevel, closestLevel, true, isClamped, location, false);
            }
        }
        if (finishListener != null) {
            finishListener.onLevelChanged();
        }
    }

    @Override
    public void onLongPress2(float x, float y) {
        if (viewListener != null) {
            viewListener.onPan(x, y);
        }
    }

    @Override
    public void onTwoPointers(float x1, float y1, float x2, float y2) {

    }

    public void redraw() {
        activeView.clearPintables();
    }

    public float getRotationOffset() {
        return rotationOffset;
    }

    @Override
    public void onDoubleTapZoom(float singleTapY, float v) {
        if (viewListener != null) {
            viewListener.onFling(singleTapY, v);
        }
    }

    @Override
    public void hideItem(MapOverlay item) {
        overlays.remove(item);
        activeView.removePintable(item);
    }

    public BitmapSource getMapHelper() {
        return mapHelper;
    }

    @Override
    public void onSingleTap(float multiTapX, float multiTapY) {
        if (viewListener != null) {
            viewListener.onPinch(multiTapX, multiTapY);
        }
    }

    /**
     * The result holds, in order: [0] the latitude at the viewport's bottom-right corner, [1] the
     * latitude at its top-left, [2] the longitude at its top-left and [3] the longitude at its
     * bottom-right. It is all zeros without a map.
     */
    public double[] getBounds() {
        double[] bbx = new double[4];
        MapGeometry p = getOverlayManager();
        if (p != null) {
            Rect r = activeView.getViewPortZoom();
            int left = r.left;
            int right = r.right;
            int top = r.top;
            int bottom = r.bottom;
            double[] ll = p.pixelToLatLon(left, top, new double[2]);
            bbx[1] = ll[0];
            bbx[2] = ll[1];
            ll = p.pixelToLatLon(right, bottom, ll);
            bbx[0] = ll[0];
            bbx[3] = ll[1];
        }
        return bbx;
    }

    public float getZoomFactor() {
        // The reference zoom factor, also used by snapToNearestLevel and zoomToBounds.
        return ZOOM_LEVELS[getZoomLevel2() + 8];
    }

    @Override
    public TileInfo getMapSource() {
        if (mapData == null) {
            return null;
        }
        return this.mapData.tiles[level];
    }

    public float getZoom() {
        return activeView.getImageZoom();
    }

    /**
     * The map source's sortOrder wins unless it is 0, in which case the app default is used.
     * Callers add 8 to index ZOOM_LEVELS, so the value must stay within -8..8.
     */
    public int getZoomLevel2() {
        int defaultIndex;
        if (mapData != null) {
            defaultIndex = mapData.sortOrder;
            if (defaultIndex != 0) {
                return defaultIndex;
            }
        }
        defaultIndex = app.settings.defaultZoomIndex;
        return defaultIndex;
    }

    @Override
    public boolean canFling() {
        return flingEnabled;
    }

    @Override
    public boolean canPinch() {
        return scrollEnabled;
    }

    @Override
    public boolean isLocked() {
        return !hasMap();
    }

    /**
     * Projects at the given source and level, not the current ones; out is zeroed first.
     */
    public final void projectToPixel(MapSource source, int level, int[] out, double latitude, double longitude) {
        out[0] = 0;
        out[1] = 0;
        source.tiles[level].getProjection().latLonToPixel(latitude, longitude, out);
    }

    @Override
    public void onScrollFinished() {
        ((MapViewContract) getView()).setCallWhenComputedScroll(null);
        endGesture();
        setFiltering(true);
        refresh();
    }

    public boolean hasMap() {
        return mapData != null;
    }

    @Override
    public MapSource getProvider() {
        return mapData;
    }

    public View getView() {
        return (View) activeView;
    }

    @Override
    public void setTrackingController(MotionModel tileSource) {
        this.tileSource = tileSource;
        if (tileSource != null) {
            float maxDimension = Math.max(activeView.getHeight(), activeView.getWidth());
            halfViewSize = maxDimension / 2f;
            minLogZoom = Math.max(Math.log(maxDimension / (tileSource.getSize() * app.settings.mapScale)) / LOG_2, tileSource.getMinZoom());
            maxLogZoom = tileSource.getMaxZoom();
        }
        updateTileSource();
    }

    @Override
    public void rotateBy(float angleDipsDelta) {
        rotateBy2(angleDipsDelta);
    }

    public void rotateBy2(float angleDipsDelta) {
        // The angle accumulates with no wrap, so it can go beyond 360 or below 0.
        angle += angleDipsDelta;
        activeView.setAngle(angle);
        applyRotation(angle);

        if (!paused) {
            activeView.postInvalidate();
        }
        if (rotationListener != null) {
            rotationListener.onRotationChanged(angle - rotationOffset != 0, angle);
        }
    }

    @Override
    public void scrollBy(float dxDip, float dyDip, boolean animate) {
        panBy(dxDip, dyDip);
    }

    @Override
    public boolean isTracking() {
        return false;
    }

    @Override
    public void beginRotate() {
        active = true;
    }

    @Override
    public int[] transformPoint(int screenX, int screenY, int[] out) {
        int viewW = activeView.getWidth();
        int viewH = activeView.getHeight();
        float zoom = activeView.getImageZoom();
        float uncenterY = activeView.getPixelsMapCursorToViewCenter();
        float deltaX = (screenX - viewW / 2.0f) / zoom;
        float deltaY = (screenY - viewH / 2.0f - uncenterY) / zoom;
        float[] rotated = rotatePoint(deltaX, deltaY, angle);
        if (out == null) {
            scratchInt[0] = offset[0] + (int) rotated[0];
            scratchInt[1] = offset[1] + (int) rotated[1];
            return scratchInt;
        }
        out[0] = offset[0] + (int) rotated[0];
        out[1] = offset[1] + (int) rotated[1];
        return out;
    }

    public final void updateAnimatedPosition(ValueAnimator animator, AnimationState state, ValueAnimator animation) {
        if (!shouldContinueAnimation(animator)) {
            return;
        }
        // Linear in both latitude and longitude, re-projected at the current level on every frame.
        double fraction = animation.getAnimatedFraction();
        double lat = state.startLat + (state.targetLat - state.startLat) * fraction;
        double lon = state.startLon + (state.targetLon - state.startLon) * fraction;
        if (mapData == null || destroyed) return;
        mapData.tiles[level].getProjection().latLonToPixel(lat, lon, scratchPixel);
        updatePosition(scratchPixel[0], scratchPixel[1], lat, lon);
    }

    public final void updateAnimatedZoom(ValueAnimator animator, float startZoom, float endZoom, ValueAnimator animation) {
        if (!shouldContinueAnimation(animator)) {
            return;
        }
        // For example, from 1 to 4 at fraction 0.5 this gives 2.5.
        float factor = startZoom + (endZoom - startZoom) * animation.getAnimatedFraction();
        applyZoom(factor, true);
    }

    @Override
    public void requestUpdate() {

    }

    // Called by the tile manager; the redraw is posted to the main thread.
    public final void invalidateSafely(Tile event) {
        // Which tile loaded does not matter: every event posts one full redraw, skipped while
        // paused or destroyed.
        app.postToMainThread(this::invalidateIfVisible);
    }

    @Override
    public void invalidateView() {
        zoomBy2(1);
        endGesture();
        setFiltering(true);
        refresh();
    }

    public final boolean onSecondaryTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public void onScrollEnd() {

    }

    public final boolean onPrimaryTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Returns false, leaving mapData, level and mapLayer as they were, when nothing would change,
     * when the chosen point lies outside BuildFlags bounds, or when the tile manager does not
     * open.
     */
    public boolean switchMap(MapSource mapSource, int targetLevel, float pendingFactor,
                             boolean reuseZoom, boolean autoScaled, Location targetLocation, boolean force) {
        if (mapSource == mapData && targetLevel == level && !force) {
            return false;
        }
        var targetPoint = new int[]{0, 0};
        // Only a newly loaded preferred source is aligned, and then scaled to 512-pixel tiles if
        // its tiles are smaller.
        if (mapSource != mapData) {
            if (isPreferred(mapSource) && !mapSource.raw) {
                mapSource = mapSource.createAlignedCopy();
            }
        }
        if (mapSource != mapData &&
                isPreferred(mapSource) && mapSource.getTileSize() < 512) {
            mapSource = mapSource.copyScaled(512);
        }
        // Out-of-range levels are clamped. For example, 25 on an 18-level source becomes 17.
        if (targetLevel >= mapSource.tiles.length) {
            targetLevel = mapSource.tiles.length - 1;
        }
        if (targetLevel < 0) {
            targetLevel = 0;
        }
        int selectedLevel = targetLevel;
        // Without reuseZoom, the level whose tileId is nearest the current one replaces the
        // requested level, so the scale stays about the same.
        if (!reuseZoom && mapData != null) {
            targetLevel = mapSource.getNearestTileIndex(mapData.tiles[level].tileId);
        } else {
            targetLevel = selectedLevel;
        }
        // The center is taken from the first of these that the level covers, using the app's edge
        // margins: targetLocation, then the source's last saved position, then the level's center.
        // Each choice is checked against the BuildFlags bounds.
        if (targetLocation != null && mapSource.tiles[targetLevel].contains(targetLocation.getLatitude(),
                targetLocation.getLongitude(), app.settings.edgeMarginX, app.settings.edgeMarginY)) {
            if (BuildFlags.boundsEnabled && !isInsideBounds(targetLocation.getLatitude(), targetLocation.getLongitude())) {
                Aplicacion.instance.showToastResourceOnMain(R.string.out_bbx, 0, 3);
                return false;
            }
            projectToPixel(mapSource, targetLevel, targetPoint, targetLocation.getLatitude(), targetLocation.getLongitude());
            location.set(targetLocation);
        } else {
            Location loc2 = new Location("");
            mapSource.loadLastPosition(loc2);
            if (mapSource.tiles[targetLevel].contains(loc2.getLatitude(),
                    loc2.getLongitude(), app.settings.edgeMarginX, app.settings.edgeMarginY)) {
                if (BuildFlags.boundsEnabled && !isInsideBounds(loc2.getLatitude(), loc2.getLongitude())) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.out_bbx, 0, 3);
                    return false;
                }
                projectToPixel(mapSource, targetLevel, targetPoint, loc2.getLatitude(), loc2.getLongitude());
                location.set(loc2);
            } else {
                double[] center = mapSource.tiles[targetLevel].getCenter();
                if (BuildFlags.boundsEnabled && !isInsideBounds(center[0], center[1])) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.out_bbx, 0, 3);
                    return false;
                }
                projectToPixel(mapSource, targetLevel, targetPoint, center[0], center[1]);
                location.setLatitude(center[0]);
                location.setLongitude(center[1]);
            }
        }
        TileManager tileManager;
        var previewLevel = new int[]{0, 0, 0};
        // On the same source the manager and tile sizes are reused. Unless autoScaled is set, the
        // zoom is rescaled so the screen scale stays put. For example, zoom 3 with a tileId gap of
        // +1 becomes 1.5.
        if (mapData == mapSource && mapLayer != null) {
            int delta = mapSource.tiles[targetLevel].tileId - mapData.tiles[level].tileId;
            if (!autoScaled) {
                float zoom;
                if (delta > 0) {
                    zoom = 1 << delta;
                } else {
                    zoom = 1f / (1 << -delta);
                }
                pendingFactor = activeView.getImageZoom() / zoom;
            }
            previewLevel[0] = tileOffsets[0];
            previewLevel[1] = tileOffsets[1];
            previewLevel[2] = tileOffsets[2];
            tileManager = mapLayer;
        } else {
            MapController.computeTileSizes(mapSource.getTileSize(), previewLevel);
            tileManager = TileManagerFactory.create(mapSource, false, useSecondarySource);
            // The new manager must open and report a non-zero second tile size before the old
            // manager is stopped; otherwise the new one is stopped and an error is posted.
            if (tileManager.isOpen() && previewLevel[1] != 0) {
                zoomCap = mapSource.tiles[mapSource.tiles.length - 1].tileId >= 20 ? 8 : maxZoom;
                if (mapData != null && mapLayer != null) {
                    mapLayer.stop();
                    mapLayer.setListener(null);
                }
                tileManager.setSmoothing(smoothing);
                tileManager.setTileBudget(previewLevel[0]);
                tileManager.setListener(invalidateListener);
                app.postErrorMessage(app.getString(R.string.map_loaded) + " " + mapSource.getCode(), 1, 4);
            } else {
                tileManager.stop();
                app.postErrorMessage(app.getString(R.string.error_maps) + "-->" + mapSource
                        .getCode(), 1, 3);
                return false;
            }
        }
        // State is committed only here, after every check that can fail.
        this.mapLayer = tileManager;
        this.tileOffsets = previewLevel;
        this.mapData = mapSource;
        this.level = targetLevel;
        MapViewContract nextView;
        MapViewContract leaving;
        if (isPreferred(mapSource)) {
            nextView = secondaryView;
            leaving = primaryView;
        } else {
            nextView = primaryView;
            leaving = secondaryView;
        }
        nextView.setRotation(rotationEnabled);
        // When the view changes, or is still hidden, the incoming view takes over cursor position,
        // pintables and angle, and the outgoing one is hidden and reset.
        if (activeView != nextView || ((View) nextView).getVisibility() != View.VISIBLE) {
            nextView.setVisibility(View.VISIBLE);
            leaving.setVisibility(View.INVISIBLE);
            leaving.reset();
            nextView.setCursorRelativePosition(activeView.getCursorRelativePosition());
            nextView.setPintables(activeView.getPintables());
            nextView.setAngle(angle);
            nextView.setPaused(activeView.isReady());
        }
        activeView = nextView;
        nextView.drawMap(mapLayer, mapSource.tiles[targetLevel].tileId, mapSource.tiles[targetLevel].tileX - 1, mapSource
                .tiles[targetLevel].tileY - 1, targetPoint, previewLevel[0], previewLevel[1], previewLevel[2], mapSource.hidden);
        // Attaches or releases the BitmapSource helper to match the new source.
        refreshMap(force);

        activeView.setImageZoom(pendingFactor);
        offset[0] = targetPoint[0];
        offset[1] = targetPoint[1];
        // Location is derived again from the integer pixel, so it can differ slightly from the
        // requested coordinates.
        mapData.tiles[targetLevel].getProjection().pixelToLatLon(offset[0], offset[1], scratchLatLon);
        location.setLatitude(scratchLatLon[0]);
        location.setLongitude(scratchLatLon[1]);
        rotationOffset = mapSource.tiles[targetLevel].score(offset[0], offset[1], scratchLatLon[0], scratchLatLon[1]);
        for (MapOverlay m : (ArrayList<MapOverlay>) overlays) {
            m.setXYMap(location, offset, rotationOffset);
            m.setZoomLevel(pendingFactor, false);
            m.loadItems(mapData, level);
        }
        activeView.postInvalidate();
        if (locationListener != null) {
            locationListener.onLocationUpdate(location);
        }

        return true;
    }


}
