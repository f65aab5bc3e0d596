// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapView, a view that draws only a plain background
// (no renderer). It holds the MapboxMap (camera and style) and its plugins, and turns touches into clicks, drags
// and pinches that move the camera and are reported to the gestures plugin's listeners.
package com.mapbox.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.Plugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsPluginImpl;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.compass.CompassPluginImpl;
import com.mapbox.maps.plugin.gestures.GesturesPluginImpl;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPluginImpl;
import com.mapbox.maps.plugin.scalebar.ScaleBarPluginImpl;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {
    private final MapInitOptions mapInitOptions;
    private final MapboxMap mapboxMap;
    private final Map<String, Object> plugins = new HashMap<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean moving;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, new MapInitOptions(context));
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attrs are not read for init options here, unlike the Mapbox SDK's MapView, which
        // takes them from XML attributes.
        mapInitOptions = new MapInitOptions(context);
        mapboxMap = new MapboxMap(this, mapInitOptions.getMapOptions().getPixelRatio());
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new Pinch());
        init();
    }

    public MapView(Context context, MapInitOptions mapInitOptions) {
        super(context);
        this.mapInitOptions = mapInitOptions;
        mapboxMap = new MapboxMap(this, mapInitOptions.getMapOptions().getPixelRatio());
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new Pinch());
        init();
    }

    private void init() {
        setWillNotDraw(false);
        if (mapInitOptions.getCameraOptions() != null) mapboxMap.setCamera(mapInitOptions.getCameraOptions());
    }

    /** Receives a picture of the map. */
    public interface OnSnapshotReady {
        void onSnapshotReady(Bitmap bitmap);
    }

    /** Draws the view into a bitmap (null while it has no size) and hands it over on the main thread. */
    public void snapshot(final OnSnapshotReady listener) {
        post(() -> listener.onSnapshotReady(snapshot()));
    }

    /**
     * The snapshot is a plain view draw of the background, not a render of map tiles as in the
     * SDK.
     */
    public Bitmap snapshot() {
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public MapInitOptions getMapInitOptions() {
        return mapInitOptions;
    }

    /** The plugin with this id (see Plugin), made on first use. */
    public Object getPlugin(String id) {
        // Plugins are made on first request, and the MapInitOptions plugin list is ignored; the
        // SDK sets up the listed plugins when the view is created.
        Object p = plugins.get(id);
        if (p == null) {
            switch (id) {
                case Plugin.MAPBOX_CAMERA_PLUGIN_ID:
                    p = new CameraAnimationsPluginImpl(mapboxMap);
                    break;
                case Plugin.MAPBOX_GESTURES_PLUGIN_ID:
                    p = new GesturesPluginImpl();
                    break;
                case Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID:
                    p = new LocationComponentPluginImpl();
                    break;
                case Plugin.MAPBOX_COMPASS_PLUGIN_ID:
                    p = new CompassPluginImpl();
                    break;
                case Plugin.MAPBOX_SCALEBAR_PLUGIN_ID:
                    p = new ScaleBarPluginImpl();
                    break;
                case Plugin.MAPBOX_ANNOTATION_PLUGIN_ID:
                    p = new AnnotationPlugin();
                    break;
                default:
                    return null;
            }
            plugins.put(id, p);
        }
        return p;
    }

    private GesturesPluginImpl gestures() {
        return (GesturesPluginImpl) getPlugin(Plugin.MAPBOX_GESTURES_PLUGIN_ID);
    }

    /**
     * onStart, onStop and onLowMemory do nothing in this stub, whereas the SDK's versions drive
     * its renderer.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        plugins.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(232, 228, 220));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            gestures().notifyMoveEnd();
        }
        return true;
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Point p = mapboxMap.coordinateForPixel(new ScreenCoordinate(e.getX(), e.getY()));
            gestures().notifyClick(p);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestures().getDoubleTapToZoomInEnabled()) {
                // Zoom jumps by one with the center unchanged; the SDK animates the zoom around
                // the tapped point.
                mapboxMap.setCamera(new CameraOptions.Builder().zoom(mapboxMap.getCameraState().getZoom() + 1).build());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            GesturesPluginImpl g = gestures();
            if (!g.getScrollEnabled()) return false;
            if (!moving) {
                moving = true;
                g.notifyMoveBegin(dx, dy);
            }
            Point c = mapboxMap.coordinateForPixel(new ScreenCoordinate(getWidth() / 2.0 + dx, getHeight() / 2.0 + dy));
            mapboxMap.setCamera(new CameraOptions.Builder().center(c).build());
            g.notifyMove(dx, dy);
            return true;
        }
    }

    private final class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!gestures().getPinchToZoomEnabled()) return false;
            gestures().notifyScaleBegin(detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch focal point is ignored here, unlike the SDK, which zooms around it.
            double z = mapboxMap.getCameraState().getZoom() + Math.log(detector.getScaleFactor()) / Math.log(2);
            mapboxMap.setCamera(new CameraOptions.Builder().zoom(z).build());
            gestures().notifyScale(detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            gestures().notifyScaleEnd(detector.getScaleFactor());
        }
    }
}
