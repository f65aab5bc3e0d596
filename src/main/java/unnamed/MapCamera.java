/*
 * Keeps the live map view state and the matrices derived from it, and publishes a copy of it for
 * other threads. Most mutators assert the main thread, change mapPosition and then call
 * updateMatrix whenever rotation, tilt, offsets or size have changed. refresh copies the whole
 * view into the lock object, and the query methods read only that copy while holding its monitor.
 * Positions are kept in 0..1 map units, so screen-pixel moves are divided by scale times
 * TileKey.MAX_TILE_SIZE.
 */
package unnamed;

import org.oscim.renderer.GLMatrix;
import org.oscim.utils.FastMath;

public class MapCamera extends ViewBase {
    public float offsetX = 0;
    public float offsetY = 0;
    public final float[] matrix = new float[16];
    /**
     * This is both the snapshot and the monitor that guards it, and its contents stay stale until
     * refresh runs.
     */
    public final ViewBase lock = new ViewBase();

    /**
     * Rotates the vector (angle, distance) by degrees and stores the two components in
     * out.latitude and out.longitude; for example, (10, 0) at 90 degrees gives (0, -10). At 0
     * degrees the inputs are copied unchanged.
     */
    public static void rotatePoint(double angle,
                                   double distance,
                                   float degrees,
                                   LatLng out) {
        if (out == null) {
            out = new LatLng();
        }

        if (degrees == 0.0F) {
            out.latitude = angle;
            out.longitude = distance;
        } else {
            double radians = Math.toRadians(degrees);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            out.latitude = angle * cos + distance * sin;
            out.longitude = angle * -sin + distance * cos;
        }
    }

    public boolean containsPosition(MapPosition position) {
        synchronized (this.lock) {
            return this.lock.getMapPosition(position);
        }
    }

    public boolean intersects(ViewBase position) {
        boolean result;
        synchronized (this.lock) {
            result = position.copyFrom(this.lock);
        }

        return result;
    }

    public synchronized void panBy(float degrees, float distance) {
        MainThreadGuard.assertMainThread();
        rotatePoint((double) degrees, (double) distance, this.mapPosition.rotation, this.movePoint);
        // Converts pixels to map units: when scale times MAX_TILE_SIZE is 1024, a 512-pixel pan
        // shifts the center by 0.5.
        double scale = this.mapPosition.scale * TileKey.MAX_TILE_SIZE;
        this.setCenter(this.mapPosition.x - this.movePoint.latitude / scale, this.mapPosition.y - this.movePoint.longitude / scale);
    }

    public void setCenter(double degrees, double distance) {
        this.mapPosition.x = degrees;
        this.mapPosition.y = distance;
        // y is clamped to 0..1, while x wraps by whole turns, so 2.3 becomes 0.3 and -0.25 becomes
        // 0.75; an x of exactly 1.0 is kept as it is. Both values are then limited to the
        // minX..maxX and minY..maxY bounds.
        this.mapPosition.y = FastMath.clamp(this.mapPosition.y, 0.0D, 1.0D);

        while (this.mapPosition.x > 1.0D) {
            degrees = this.mapPosition.x;
            this.mapPosition.x = degrees - 1.0D;
        }

        while (this.mapPosition.x < 0.0D) {
            degrees = this.mapPosition.x;
            this.mapPosition.x = degrees + 1.0D;
        }

        if (this.mapPosition.x > this.maxX) {
            this.mapPosition.x = this.maxX;
        } else if (this.mapPosition.x < this.minX) {
            this.mapPosition.x = this.minX;
        }

        if (this.mapPosition.y > this.maxY) {
            this.mapPosition.y = this.maxY;
        } else if (this.mapPosition.y < this.minY) {
            this.mapPosition.y = this.minY;
        }
    }

    /**
     * The first argument is used as radians: toDegrees converts it for the rotation, and sin and
     * cos use it for the pan. The pivot is measured from the point screenWidth*offsetX,
     * screenHeight*offsetY.
     */
    public void rotateAround(double degrees, float distance, float angle) {
        MainThreadGuard.assertMainThread();
        this.setRotation(this.mapPosition.rotation + Math.toDegrees(degrees));
        // Pans when either pivot coordinate is non-zero, which keeps the pivot under the same
        // screen spot, as zoomAround does.
        if (!(distance == 0.0F) || !(angle == 0.0F)) {
            double sin = Math.sin(degrees);
            degrees = Math.cos(degrees);
            float dx = distance - this.screenWidth * this.offsetX;
            float dy = angle - this.screenHeight * this.offsetY;
            this.panBy((float) ((double) dx - (double) dx * degrees + (double) dy * sin), (float) ((double) dy - (double) dx * sin - (double) dy * degrees));
        }
    }

    public boolean zoomAround(float degrees, float distance, float angle) {
        MainThreadGuard.assertMainThread();
        // Factors below 1e-6, including zero and negative values, are rejected, and false is also
        // returned when the clamped scale does not change. For example, scale 2, factor 2 and
        // maxScale 3 give newScale 3, a ratio of 1.5 and a pan factor of -0.5, so a pivot 100
        // pixels right of the origin pans by -50.
        if ((double) degrees < 1.0E-6D) {
            return false;
        } else {
            double newScale = FastMath.clamp((double) degrees * this.mapPosition.scale, this.minScale, this.maxScale);
            if (newScale == this.mapPosition.scale) {
                return false;
            } else {
                degrees = (float) (newScale / this.mapPosition.scale);
                this.mapPosition.scale = newScale;
                if (!(distance == 0.0F) || !(angle == 0.0F)) {
                    float dx = distance - this.screenWidth * this.offsetX;
                    float dy = angle - this.screenHeight * this.offsetY;
                    float factor = 1.0F - degrees;
                    this.panBy(dx * factor, dy * factor);
                }

                return true;
            }
        }
    }

    /**
     * Limiting happens before the rebuild, so the matrices reflect the adjusted position rather
     * than the raw copy.
     */
    public void setMapPosition(MapPosition position) {
        MainThreadGuard.assertMainThread();
        this.mapPosition.copyFrom(position);
        this.limitPosition(this.mapPosition);
        this.updateMatrix();
    }

    public void setRotation(double degrees) {
        MainThreadGuard.assertMainThread();
        degrees = FastMath.clampDegree(degrees);
        this.mapPosition.rotation = (float) degrees;
        this.updateMatrix();
    }

    /**
     * Sets mapPosition.tilt after limitTilt clamps it, and returns false when the clamped value
     * equals the current tilt. zoomBy also goes through here, adding its argument to the tilt.
     */
    public boolean setZoom(float zoom) {
        MainThreadGuard.assertMainThread();
        zoom = this.limitTilt(zoom);
        if (zoom == this.mapPosition.tilt) {
            return false;
        } else {
            this.mapPosition.tilt = zoom;
            this.updateMatrix();
            return true;
        }
    }

    public void onSizeChanged(int width, int height) {
        MainThreadGuard.assertMainThread();
        this.screenHeight = height;
        this.screenWidth = width;
        // The frustum spans ±1/6 horizontally and ±aspect vertically, with near 1 and far 8, and
        // the camera sits 3 units back. projMatrixUnscaled is copied before the 1/width scale is
        // applied, and updateMatrix runs last because it reads projMatrix.
        float aspect = this.screenHeight / this.screenWidth * 0.16666667F;
        GLMatrix.frustumM(this.matrix, 0, -0.16666667F, 0.16666667F, aspect, -aspect, 1.0F, 8.0F);
        this.projMatrix.set(this.matrix);
        this.tmpMatrix.setTranslation(0.0F, 0.0F, -3.0F);
        this.projMatrix.multiplyRhs(this.tmpMatrix);
        this.projMatrix.get(this.matrix);
        GLMatrix.invertM(this.matrix, 0, this.matrix, 0);
        this.projMatrixInverse.set(this.matrix);
        this.projMatrixUnscaled.copy(this.projMatrix);
        float scaleWidth = this.screenWidth;
        this.tmpMatrix.setScale(1.0F / scaleWidth, 1.0F / scaleWidth, 1.0F / scaleWidth);
        this.projMatrix.multiplyRhs(this.tmpMatrix);
        this.updateMatrix();
    }

    /**
     * The result comes from the snapshot, so it reflects the view as of the last refresh.
     */
    public boolean isVisible() {
        synchronized (this.lock) {
            return this.lock.sizeChanged(this);
        }
    }

    public void refresh() {
        synchronized (this.lock) {
            this.lock.copyFrom(this);
        }
    }

    public boolean zoomBy(float baseZoom) {
        return this.setZoom(this.mapPosition.tilt + baseZoom);
    }

    /**
     * Rotation about z, bearing about y and tilt about x are each multiplied on the left, followed
     * by the offset translation, and the inverse of projection times view goes to unprojMatrix.
     * setCenter does not call this method, because x and y enter none of these matrices.
     */
    public final void updateMatrix() {
        this.rotationMatrix.setRotation(this.mapPosition.rotation, 0.0F, 0.0F, 1.0F);
        this.tmpMatrix.setRotation(this.mapPosition.bearing, 0.0F, 1.0F, 0.0F);
        this.rotationMatrix.multiplyLhs(this.tmpMatrix);
        this.tmpMatrix.setRotation(this.mapPosition.tilt, 1.0F, 0.0F, 0.0F);
        this.rotationMatrix.multiplyLhs(this.tmpMatrix);
        this.viewMatrix.copy(this.rotationMatrix);
        this.tmpMatrix.setTranslation(this.offsetX * this.screenWidth, this.offsetY * this.screenHeight, 0.0F);
        this.viewMatrix.multiplyLhs(this.tmpMatrix);
        this.viewProjMatrix.multiplyMM(this.projMatrix, this.viewMatrix);
        this.viewProjMatrix.get(this.matrix);
        GLMatrix.invertM(this.matrix, 0, this.matrix, 0);
        this.unprojMatrix.set(this.matrix);
    }
}
