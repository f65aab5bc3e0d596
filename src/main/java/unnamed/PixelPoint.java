/*
 * A geographic point that also carries screen pixel coordinates, set directly or by projecting its
 * latitude and longitude.
 */
package unnamed;

import java.io.Serializable;

public class PixelPoint extends GeoPoint implements Serializable {

    public int pixelX;
    public int pixelY;

    public void setPixel(int x, int y) {
        this.pixelX = x;
        this.pixelY = y;
    }

    /**
     * pixels is a caller-supplied array of at least two ints; latLonToPixel's results are read
     * from slots 0 and 1 and copied into the fields.
     */
    public void projectInto(MapGeometry mapLayerBasic, int[] pixels) {
        mapLayerBasic.latLonToPixel(latitude, longitude, pixels);
        this.pixelX = pixels[0];
        this.pixelY = pixels[1];
    }

    public PixelPoint(int x, int y, double longitude, double latitude, float altitude) {
        super();
        this.pixelX = x;
        this.pixelY = y;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }


}
