package unnamed;

import org.oscim.renderer.GLMatrix;
import org.oscim.utils.FastMath;

/**
 * The view state of the map: its position, the limits it may move within, the screen size and
 * the projection matrices MapCamera builds from them. MapCamera keeps one instance as its
 * snapshot for other threads (copyFrom).
 */
public class ViewBase {
    public static final double MIN_SCALE = 1 << 2;
    public static final double MAX_SCALE = 1 << 20;
    public static final float MAX_TILT = 65;

    public final MapPosition mapPosition = new MapPosition();
    public final LatLng movePoint = new LatLng();

    public double minScale = MIN_SCALE;
    public double maxScale = MAX_SCALE;
    public float minTilt = 0;
    public float maxTilt = MAX_TILT;
    public double minX = 0, maxX = 1, minY = 0, maxY = 1;

    public float screenWidth;
    public float screenHeight;

    public final GLMatrix projMatrix = new GLMatrix();
    public final GLMatrix projMatrixUnscaled = new GLMatrix();
    public final GLMatrix projMatrixInverse = new GLMatrix();
    public final GLMatrix rotationMatrix = new GLMatrix();
    public final GLMatrix viewMatrix = new GLMatrix();
    public final GLMatrix viewProjMatrix = new GLMatrix();
    public final GLMatrix unprojMatrix = new GLMatrix();
    public final GLMatrix tmpMatrix = new GLMatrix();

    public ViewBase() {
        mapPosition.scale = MIN_SCALE;
        mapPosition.zoomLevel = 2;
    }

    /**
     * Holds the position within the scale, tilt and x/y limits; returns true when it changed.
     */
    public boolean limitPosition(MapPosition pos) {
        boolean changed = false;
        if (pos.scale > maxScale) {
            pos.scale = maxScale;
            changed = true;
        } else if (pos.scale < minScale) {
            pos.scale = minScale;
            changed = true;
        }
        float tilt = limitTilt(pos.tilt);
        if (tilt != pos.tilt) {
            pos.tilt = tilt;
            changed = true;
        }
        if (pos.x > maxX) {
            pos.x = maxX;
            changed = true;
        } else if (pos.x < minX) {
            pos.x = minX;
            changed = true;
        }
        if (pos.y > maxY) {
            pos.y = maxY;
            changed = true;
        } else if (pos.y < minY) {
            pos.y = minY;
            changed = true;
        }
        return changed;
    }

    public float limitTilt(float tilt) {
        if (tilt > maxTilt) return maxTilt;
        if (tilt < minTilt) return minTilt;
        return tilt;
    }

    /**
     * Copies the current position into pos; returns true when pos held a different position.
     */
    public boolean getMapPosition(MapPosition pos) {
        boolean changed = pos.scale != mapPosition.scale
                || pos.x != mapPosition.x
                || pos.y != mapPosition.y
                || pos.rotation != mapPosition.rotation
                || pos.bearing != mapPosition.bearing
                || pos.tilt != mapPosition.tilt;
        pos.copyFrom(mapPosition);
        pos.zoomLevel = FastMath.log2((int) mapPosition.scale);
        return changed;
    }

    /**
     * Takes over the size, matrices and position of view; returns true when the position changed.
     */
    public boolean copyFrom(ViewBase view) {
        screenWidth = view.screenWidth;
        screenHeight = view.screenHeight;
        projMatrix.copy(view.projMatrix);
        projMatrixUnscaled.copy(view.projMatrixUnscaled);
        projMatrixInverse.copy(view.projMatrixInverse);
        rotationMatrix.copy(view.rotationMatrix);
        viewMatrix.copy(view.viewMatrix);
        viewProjMatrix.copy(view.viewProjMatrix);
        unprojMatrix.copy(view.unprojMatrix);
        return view.getMapPosition(mapPosition);
    }

    public boolean sizeChanged(ViewBase view) {
        return screenWidth != view.screenWidth || screenHeight != view.screenHeight;
    }
}
