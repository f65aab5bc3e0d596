/*
 * Holds a map camera state: x and y are normalized Mercator coordinates with 0.5, 0.5 at the
 * centre, scale is a linear zoom factor and zoomLevel is its integer log2, plus rotation, tilt and
 * bearing. The setters return this for chaining, and setScale and setZoom keep zoomLevel in step
 * with scale.
 */
package unnamed;

import org.oscim.utils.FastMath;

public class MapPosition {
    public double scale = 1.0;
    public double x = 0.5;
    public double y = 0.5;
    public int zoomLevel = 0;
    public float rotation = 0.0f;
    public float tilt = 0.0f;
    public float bearing = 0.0f;

    public void copyFrom(MapPosition mapPosition) {
        this.x = mapPosition.x;
        this.y = mapPosition.y;
        this.rotation = mapPosition.rotation;
        this.scale = mapPosition.scale;
        this.tilt = mapPosition.tilt;
        this.zoomLevel = mapPosition.zoomLevel;
        this.bearing = mapPosition.bearing;
    }

    public double getLatitude() {
        return org.oscim.core.MercatorProjection.toLatitude(this.y);
    }

    public double getLongitude() {
        return org.oscim.core.MercatorProjection.toLongitude(this.x);
    }

    public double getZoom() {
        // Converts the linear scale to a fractional zoom: scale 8 gives 3.0.
        return Math.log(this.scale) / Math.log(2.0d);
    }

    public double getScale() {
        // Gives the scale relative to the integer level: scale 12 with zoomLevel 3 gives 1.5.
        return this.scale / (1 << this.zoomLevel);
    }

    public MapPosition setRotation(float rotation) {
        // The rotation is wrapped into the degree range used by FastMath.clampDegree.
        this.rotation = (float) FastMath.clampDegree(rotation);
        return this;
    }

    public MapPosition setLatLon(double latitude, double longitude) {
        // Latitude and longitude are clamped to the projection's valid range before being
        // converted to x and y.
        double mercY = org.oscim.core.MercatorProjection.limitLatitude(latitude);
        this.x = org.oscim.core.MercatorProjection.longitudeToX(org.oscim.core.MercatorProjection.limitLongitude(longitude));
        this.y = org.oscim.core.MercatorProjection.latitudeToY(mercY);
        return this;
    }

    public MapPosition setScale(double scale) {
        // The scale is truncated to int before log2, so scale 12.7 gives zoomLevel 3.
        this.zoomLevel = FastMath.log2((int) scale);
        this.scale = scale;
        return this;
    }

    public MapPosition setZoom(double zoom) {
        setScale(Math.pow(2.0d, zoom));
        return this;
    }

    @Override
    public String toString() {
        return "[X:" + this.x + ", Y:" + this.y + ", Z:" + this.zoomLevel + "] lat:" + org.oscim.core.MercatorProjection.toLatitude(this.y) + ", lon:" + org.oscim.core.MercatorProjection.toLongitude(this.x);
    }
}
