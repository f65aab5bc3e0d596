// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapboxMap, the map's camera and style. Styles "load"
// at once (nothing is fetched or rendered): the sources, layers and terrain a style extension names are added to
// a new Style, which is handed to the callback on the main thread. The camera uses web mercator over the view size.
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.bindgen.Expected;
import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData;
import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener;
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadErrorListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapboxMap {
    private static final double TILE_SIZE = 512.0;
    private final MapView mapView;
    private final float pixelRatio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Style.OnStyleLoaded> pendingStyleCallbacks = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraListeners = new CopyOnWriteArrayList<>();
    private Style style;
    private CameraBounds bounds = CameraBounds.world();
    private Point center = Point.fromLngLat(0.0, 0.0);
    private EdgeInsets padding = new EdgeInsets(0, 0, 0, 0);
    private double zoom = 0.0;
    private double bearing = 0.0;
    private double pitch = 0.0;

    MapboxMap(MapView mapView, float pixelRatio) {
        this.mapView = mapView;
        this.pixelRatio = pixelRatio;
    }

    /** Clears the stored map data (the stand-in stores none) and reports success on the main thread. */
    public static void clearData(ResourceOptions resourceOptions, final AsyncOperationResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.run(Expected.ofValue(com.mapbox.bindgen.None.getInstance())));
    }

    // ---- style ----

    public Style getStyle() {
        return style;
    }

    /** Hands over the style now if loaded, else once it is. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) onStyleLoaded.onStyleLoaded(style);
        else pendingStyleCallbacks.add(onStyleLoaded);
    }

    public boolean isValid() {
        return true;
    }

    public void loadStyleUri(String styleUri) {
        loadStyleUri(styleUri, null, null);
    }

    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        loadStyleUri(styleUri, onStyleLoaded, null);
    }

    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded, OnMapLoadErrorListener onError) {
        if (styleUri == null || styleUri.isEmpty()) {
            postError(onError, "Style URI is empty");
            return;
        }
        postStyle(new Style(styleUri, null, pixelRatio), null, onStyleLoaded);
    }

    public void loadStyleJson(String styleJson, Style.OnStyleLoaded onStyleLoaded) {
        loadStyleJson(styleJson, onStyleLoaded, null);
    }

    /** JSON that does not parse is reported to the error listener. */
    public void loadStyleJson(String styleJson, Style.OnStyleLoaded onStyleLoaded, OnMapLoadErrorListener onError) {
        try {
            new JSONObject(styleJson);
        } catch (JSONException | NullPointerException e) {
            postError(onError, "Failed to parse style: " + e.getMessage());
            return;
        }
        postStyle(new Style(null, styleJson, pixelRatio), null, onStyleLoaded);
    }

    public void loadStyle(StyleContract.StyleExtension styleExtension, Style.OnStyleLoaded onStyleLoaded) {
        loadStyle(styleExtension, onStyleLoaded, null);
    }

    public void loadStyle(StyleContract.StyleExtension styleExtension, Style.OnStyleLoaded onStyleLoaded,
                          OnMapLoadErrorListener onError) {
        String s = styleExtension.getStyle();
        if (s == null || s.isEmpty()) {
            postError(onError, "Style URI is empty");
            return;
        }
        boolean json = s.trim().startsWith("{");
        postStyle(new Style(json ? null : s, json ? s : null, pixelRatio), styleExtension, onStyleLoaded);
    }

    private void postError(final OnMapLoadErrorListener onError, final String message) {
        if (onError == null) return;
        handler.post(() -> onError.onMapLoadError(
                new MapLoadingErrorEventData(System.currentTimeMillis(), "style", message, null)));
    }

    private void postStyle(final Style newStyle, final StyleContract.StyleExtension extension,
                           final Style.OnStyleLoaded onStyleLoaded) {
        handler.post(() -> {
            if (extension != null) {
                for (StyleContract.StyleSourceExtension source : extension.getSources()) source.bindTo(newStyle);
                for (StyleContract.StyleLayerExtension layer : extension.getLayers()) layer.bindTo(newStyle, null);
                for (StyleContract.StyleImageExtension image : extension.getImages()) image.bindTo(newStyle);
                if (extension.getTerrain() != null) extension.getTerrain().bindTo(newStyle);
            }
            if (style != null) style.invalidate();
            style = newStyle;
            if (onStyleLoaded != null) onStyleLoaded.onStyleLoaded(newStyle);
            List<Style.OnStyleLoaded> pending = new ArrayList<>(pendingStyleCallbacks);
            pendingStyleCallbacks.clear();
            for (Style.OnStyleLoaded l : pending) l.onStyleLoaded(newStyle);
            mapView.invalidate();
        });
    }

    // ---- camera ----

    public CameraState getCameraState() {
        return new CameraState(center, padding, zoom, bearing, pitch);
    }

    public CameraBounds getBounds() {
        return bounds;
    }

    public void setBounds(CameraBounds bounds) {
        this.bounds = bounds;
        setCamera(new CameraOptions.Builder().zoom(zoom).pitch(pitch).build());
    }

    /** Applies the set parts of the options, keeping zoom and pitch within the bounds. */
    public void setCamera(CameraOptions options) {
        if (options.getCenter() != null) {
            double lat = Math.max(-85.051129, Math.min(85.051129, options.getCenter().latitude()));
            center = Point.fromLngLat(options.getCenter().longitude(), lat);
        }
        if (options.getPadding() != null) padding = options.getPadding();
        if (options.getZoom() != null) zoom = Math.max(bounds.getMinZoom(), Math.min(bounds.getMaxZoom(), options.getZoom()));
        if (options.getBearing() != null) bearing = ((options.getBearing() % 360.0) + 360.0) % 360.0;
        if (options.getPitch() != null) pitch = Math.max(bounds.getMinPitch(), Math.min(bounds.getMaxPitch(), options.getPitch()));
        // Listeners get null here, unlike the SDK, which passes them camera-changed event data, so
        // a listener that reads its argument fails in this stub.
        for (OnCameraChangeListener l : cameraListeners) l.onCameraChanged(null);
        mapView.invalidate();
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListeners.add(listener);
    }

    public void removeOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListeners.remove(listener);
    }

    /** Centre and zoom that fit the bounds into the view less the padding. */
    public CameraOptions cameraForCoordinateBounds(CoordinateBounds coordinateBounds, EdgeInsets padding,
                                                   Double bearing, Double pitch) {
        // Bearing and pitch are only copied into the result: the fit assumes a flat, north-up
        // view. The SDK instead fits the bounds for the given bearing and pitch.
        double[] sw = project(coordinateBounds.getSouthwest(), 0);
        double[] ne = project(coordinateBounds.getNortheast(), 0);
        double spanX = Math.max(1e-9, Math.abs(ne[0] - sw[0]));
        double spanY = Math.max(1e-9, Math.abs(ne[1] - sw[1]));
        double w = Math.max(1, viewWidth() - padding.getLeft() - padding.getRight());
        double h = Math.max(1, viewHeight() - padding.getTop() - padding.getBottom());
        double z = Math.log(Math.min(w / spanX, h / spanY)) / Math.log(2);
        z = Math.max(bounds.getMinZoom(), Math.min(bounds.getMaxZoom(), z));
        Point c = unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0);
        return new CameraOptions.Builder().center(c).zoom(z).bearing(bearing).pitch(pitch).build();
    }

    /** The area the camera shows. */
    public CoordinateBounds coordinateBoundsForCamera(CameraOptions options) {
        // The options argument is ignored here: the corners come from the current camera. The SDK
        // returns the area that the given camera options would show.
        Point sw = coordinateForPixel(new ScreenCoordinate(0, viewHeight()));
        Point ne = coordinateForPixel(new ScreenCoordinate(viewWidth(), 0));
        return new CoordinateBounds(sw, ne);
    }

    /**
     * Pitch and padding are ignored here: the centre maps to the middle of the view on a flat map.
     * The SDK projects through the tilted camera and offsets the result by the padding.
     */
    public ScreenCoordinate pixelForCoordinate(Point coordinate) {
        double[] p = project(coordinate, zoom);
        double[] c = project(center, zoom);
        double dx = p[0] - c[0];
        double dy = p[1] - c[1];
        double r = Math.toRadians(-bearing);
        double x = dx * Math.cos(r) - dy * Math.sin(r);
        double y = dx * Math.sin(r) + dy * Math.cos(r);
        return new ScreenCoordinate(viewWidth() / 2.0 + x, viewHeight() / 2.0 + y);
    }

    public Point coordinateForPixel(ScreenCoordinate pixel) {
        double x = pixel.getX() - viewWidth() / 2.0;
        double y = pixel.getY() - viewHeight() / 2.0;
        double r = Math.toRadians(bearing);
        double dx = x * Math.cos(r) - y * Math.sin(r);
        double dy = x * Math.sin(r) + y * Math.cos(r);
        double[] c = project(center, zoom);
        return unproject(c[0] + dx, c[1] + dy, zoom);
    }

    /** Nothing is rendered, so no feature is ever under a point: the callback gets an empty list. */
    public void queryRenderedFeatures(RenderedQueryGeometry geometry, RenderedQueryOptions options,
                                      final QueryFeaturesCallback callback) {
        handler.post(() -> callback.run(Expected.ofValue(new ArrayList<QueriedFeature>())));
    }

    private double viewWidth() {
        return mapView.getWidth();
    }

    private double viewHeight() {
        return mapView.getHeight();
    }

    private static double[] project(Point p, double z) {
        double ws = TILE_SIZE * Math.pow(2, z);
        double lat = Math.max(-85.051129, Math.min(85.051129, p.latitude()));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (p.longitude() + 180.0) / 360.0 * ws;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * ws;
        return new double[]{x, y};
    }

    private static Point unproject(double x, double y, double z) {
        double ws = TILE_SIZE * Math.pow(2, z);
        double lon = x / ws * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / ws;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return Point.fromLngLat(lon, lat);
    }
}
