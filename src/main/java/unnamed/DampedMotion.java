/*
 * Moves the map so that a screen pivot stays on the ground point under it, for drags, flings,
 * zooms and rotations. Each gesture captures a MapPosition from the RenderEngine, changes it and
 * submits it back. dragTo and flingTo unproject the pivot through the tile layer at pivotLayer.
 * When limitToMap is set, they also shift the center by centerOffset along the rotation and keep
 * it on the map. dragTo records the pivot that zoomBy and rotateBy replay, and decayFactor from
 * setDecay is added to every zoom those methods set.
 */
package unnamed;

public class DampedMotion extends MotionModel {

    /**
     * Output buffers reused by every unproject call. They are shared state, so concurrent gestures
     * would overwrite each other's values.
     */
    public final int[] scratchIndex = new int[]{0, 0};
    public final double[] scratchPoint = new double[]{0.0D, 0.0D};
    public final RenderEngine mapView;
    public final TileProjection[] tileLayers;
    /**
     * Zoom offset added by zoomBy and flingTo and counted in the upper bound; it stays zero until
     * setDecay is called.
     */
    public double decayFactor;

    public DampedMotion(RenderEngine mapView, TileProjection[] tileLayers, double mapW) {
        super(mapW);
        this.mapView = mapView;
        this.tileLayers = tileLayers;
    }

    @Override
    public int getType() {
        return TileKey.MAX_TILE_SIZE;
    }

    @Override
    public double getMinBound() {
        return this.mapView.getRootNode().getMinZoom();
    }

    @Override
    public double getMaxBound() {
        // Uses the magnitude of decayFactor, so a negative decay still widens the zoom range
        // instead of narrowing it.
        return this.mapView.getRootNode().getMaxZoom() + Math.abs(this.decayFactor);
    }

    @Override
    public boolean dragTo(double pivotX, double pivotY, int pivotLayer, TileInfo tileData) {
        // The map moves only for a known layer whose tile is unset or equals tileData. Otherwise
        // nothing is submitted, but the pivot is still recorded and true is returned.
        if (pivotLayer < this.tileLayers.length) {
            TileInfo layerTile = this.tileLayers[pivotLayer].tile;
            if (layerTile == null || layerTile == tileData) {
                MapPosition pos = this.mapView.capture();
                this.tileLayers[pivotLayer].unproject(pivotX, pivotY, this.scratchPoint, this.scratchIndex);
                pos.setLatLon(this.scratchPoint[0], this.scratchPoint[1]);
                if (this.limitToMap) {
                    // shift the center by the offset, rejecting moves that leave the map
                    double delta = this.centerOffset / Math.pow(2.0D, pos.getZoom() - pos.zoomLevel);
                    // The pixel offset halves for each zoom step above zoomLevel: centerOffset 100
                    // at zoom 14.0 with zoomLevel 13 gives delta 50. It is then taken off x at
                    // rotation 0 and off y at rotation 90.
                    double yRef = MapProjection.toPixelY(this.scratchPoint[1], pos.scale) - delta * Math.sin(pos.rotation * 3.141592653589793D / 180.0D);
                    double xRef = MapProjection.toPixelX(this.scratchPoint[0], pos.scale) - delta * Math.cos(pos.rotation * 3.141592653589793D / 180.0D);
                    double mapLimit = MapProjection.mapSize(pos.scale);
                    // Rejecting here returns before the pivot is recorded, so a later zoomBy or
                    // rotateBy replays the last accepted drag.
                    if (yRef < 0.0D || yRef > mapLimit || xRef < 0.0D || xRef > mapLimit) {
                        return false;
                    }

                    double latLimit = MapProjection.fromPixelY(yRef, pos.scale);
                    double lonLimit = MapProjection.fromPixelX(xRef, pos.scale);
                    // Longitude goes first, matching scratchPoint, where index 0 feeds toPixelX
                    // and index 1 feeds toPixelY.
                    pos.setLatLon(lonLimit, latLimit);
                }

                this.mapView.submit(pos);
            }
        }

        // This pivot is the state zoomBy and rotateBy replay through dragTo.
        this.lastX = pivotX;
        this.lastY = pivotY;
        this.lastLayer = pivotLayer;
        this.lastTile = tileData;
        return true;
    }

    @Override
    public boolean isFlinging() {
        return false;
    }

    @Override
    public void zoomBy(double delta) {
        MapPosition pos = this.mapView.capture();
        // Sets the zoom to delta plus the decay factor, then replays the last drag so the center is
        // recomputed for the new value.
        pos.setZoom(delta + this.decayFactor);
        this.mapView.submit(pos);
        this.dragTo(this.lastX, this.lastY, this.lastLayer, this.lastTile);
    }

    @Override
    public void flingTo(double pivotX, double pivotY, double zoomDelta, double rotateDelta, int pivotLayer, TileInfo tileData) {
        this.lastX = pivotX;
        this.lastY = pivotY;
        this.lastLayer = pivotLayer;
        this.lastTile = tileData;
        // Unlike dragTo, the pivot is recorded before any check, so a fling on an unknown layer
        // still becomes the replay target.
        if (pivotLayer < this.tileLayers.length) {
            TileInfo layerTile = this.tileLayers[pivotLayer].tile;
            if (layerTile == null || layerTile == tileData) {
                MapPosition pos = this.mapView.capture();
                this.tileLayers[pivotLayer].unproject(pivotX, pivotY, this.scratchPoint, this.scratchIndex);
                pos.setLatLon(this.scratchPoint[0], this.scratchPoint[1]);
                // Rotation and zoom are set absolutely from the gesture values, not added to the
                // current position.
                pos.setRotation((float) (-rotateDelta));
                pos.setZoom(zoomDelta + this.decayFactor);
                if (this.limitToMap) {
                    // shift the center by the offset, clamped to the map
                    double delta = this.centerOffset / Math.pow(2.0D, pos.getZoom() - pos.zoomLevel);
                    double yRef = MapProjection.toPixelY(this.scratchPoint[1], pos.scale) - delta * Math.sin(pos.rotation * 3.141592653589793D / 180.0D);
                    double xRef = MapProjection.toPixelX(this.scratchPoint[0], pos.scale) - delta * Math.cos(pos.rotation * 3.141592653589793D / 180.0D);
                    double mapLimit = MapProjection.mapSize(pos.scale);
                    // An off-map center is clamped to [0, mapLimit] on each axis instead of
                    // rejected, so a matching fling always submits a position.
                    double latLimit = MapProjection.fromPixelY(Math.min(mapLimit, Math.max(0.0D, yRef)), pos.scale);
                    double lonLimit = MapProjection.fromPixelX(Math.min(mapLimit, Math.max(0.0D, xRef)), pos.scale);
                    pos.setLatLon(lonLimit, latLimit);
                }

                this.mapView.submit(pos);
            }
        }

    }

    @Override
    public void rotateBy(double delta) {
        MapPosition pos = this.mapView.capture();
        // Sets the rotation to -delta, then replays the last drag.
        pos.setRotation((float) (-delta));
        this.mapView.submit(pos);
        this.dragTo(this.lastX, this.lastY, this.lastLayer, this.lastTile);
    }

    public void setDecay(double minDecay) {
        // With minDecay equal to MAX_TILE_SIZE the log is 0 and decayFactor is 0. A smaller
        // minDecay gives a ratio above 1, which makes decayFactor negative when zoomLogBase is
        // positive.
        this.decayFactor = -1.0D * Math.log(TileKey.MAX_TILE_SIZE / minDecay) / zoomLogBase;
    }
}
