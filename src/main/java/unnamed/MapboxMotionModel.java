package unnamed;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapboxMap;

/**
 * Moves the Mapbox (3D) camera with the 2D map: centre, zoom and bearing. The cursor position
 * shifts the centre down by a share of viewHeight (a quarter of the view height).
 */
public class MapboxMotionModel implements MotionModel {
    public static final double TILE_SIZE = 512;
    public final MapboxMap map;
    public double viewHeight;
    public float cursor;

    public MapboxMotionModel(MapboxMap map, double viewHeight) {
        this.map = map;
        this.viewHeight = viewHeight;
    }

    public void setViewHeight(double viewHeight) {
        this.viewHeight = viewHeight;
        setCursorPosition(cursor);
    }

    @Override
    public void setCursorPosition(float relative) {
        cursor = relative;
        map.setCamera(new CameraOptions.Builder().padding(new EdgeInsets(viewHeight * relative * 2, 0, 0, 0)).build());
    }

    @Override
    public void updatePosition(double latitude, double longitude, double zoom, float angle, int zoomIndex, TileInfo tile) {
        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(longitude, latitude))
                .zoom(zoom).bearing((double) -angle).build());
    }

    @Override
    public void setRotation(float angle) {
        map.setCamera(new CameraOptions.Builder().bearing((double) -angle).build());
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void setZoom(double zoom) {
        map.setCamera(new CameraOptions.Builder().zoom(zoom).build());
    }

    @Override
    public double getSize() {
        return TILE_SIZE;
    }

    @Override
    public double getMinZoom() {
        return 0;
    }

    @Override
    public double getMaxZoom() {
        return 22;
    }

    /** Mapbox shows Web Mercator only between about 85 degrees north and south. */
    @Override
    public boolean isAllowed(double latitude, double longitude, int zoomIndex, TileInfo tile) {
        return Math.abs(latitude) <= 85.0511;
    }
}
