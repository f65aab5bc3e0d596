/*
 * Map layer that draws one bitmap centred on a geographic point, shifted by a pixel offset, and
 * skips drawing when the bitmap would fall outside the canvas. onReset lowers the bitmap's
 * reference count. draw, onReset and getItem all synchronize on the item.
 */
package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;

@SuppressWarnings("Duplicates")
public class MapOverlayItem extends CanvasLayer {

    public LatLonPoint geoPoint;
    public Bitmap image;
    public int offsetX, offsetY;

    public MapOverlayItem(LatLonPoint geoPoint, Bitmap image, int offsetX,
                          int offsetY) {
        this.image = image;
        this.geoPoint = geoPoint;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public synchronized void draw(GeoBoundingBox boundingBox, byte zoomLevel,
                                  Canvas canvas, MapPoint topLeftPoint) {
        // Nothing is drawn when there is no point or no image, or when the bitmap has been
        // destroyed.
        if (this.geoPoint == null || this.image == null || image.isDestroyed()) {
            return;
        }

        long mapSize = MercatorProjection.getMapSize(zoomLevel, mapView.getTileSize());

        // Despite their names, these hold the point's Mercator pixel coordinates in the full map
        // at this zoom level.
        double longitude = MercatorProjection.longitudeToPixelX(geoPoint.longitude,
                mapSize);
        double latitude = MercatorProjection.latitudeToPixelY(geoPoint.latitude, mapSize);

        // Example: pixel x 1000, top-left x 900, width 40 and offset 5 give 1000 - 900 - 20 + 5 =
        // 85; the halving uses integer division.
        int itemX = (int) (longitude - topLeftPoint.x - image.getWidth()
                / 2 + this.offsetX);
        int itemY = (int) (latitude - topLeftPoint.y - image.getHeight()
                / 2 + this.offsetY);
        Rectangle itemBox = new Rectangle(itemX, itemY, itemX
                + image.getWidth(), itemY + image.getHeight());

        Rectangle canvasBox = new Rectangle(0.0, 0.0, canvas.getWidth(), canvas
                .getHeight());

        // Drawing is skipped only when the item's box misses the canvas completely.
        if (!canvasBox.intersects(itemBox))
            return;

        canvas.drawBitmap(image, itemX, itemY);
    }

    @Override
    public synchronized void onReset() {
        if (image != null) {
            image.decrementRefCount();
        }
    }

    @Override
    public synchronized LatLonPoint getItem() {
        return this.geoPoint;
    }

}
