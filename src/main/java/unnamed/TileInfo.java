/*
 * Describes one map area of a MapSource through geographic limits in bounds, four corner points, a
 * pixel size and a projection between pixels and coordinates. The projection is built lazily from
 * the corners by rebuildProjection, which also refreshes centerDistance and, for axis-aligned
 * areas, the margins, so the corners must be set before any projecting method runs. contains tests
 * a location against the bounds shrunk by margins or, when the area is not axis-aligned, in pixel
 * space against insets.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

public class TileInfo {
    public final MapSource source;
    /**
     * Indices 0 and 1 are the lower and upper limits compared against latitude, and 2 and 3 those
     * compared against longitude; setBounds writes them in that layout.
     */
    public final double[] bounds;
    /**
     * setCorners fills these as top-left, top-right, bottom-left and bottom-right at indices 0 to
     * 3.
     */
    public final PixelPoint[] corners;
    public final int tileId;
    public final int tileX;
    public final int tileY;
    public final int tileWidth;
    public final int tileHeight;
    public boolean axisAligned;
    public ArrayList<android.graphics.Rect> tiles;
    public String label;
    public int padX;
    public int padY;
    public float centerDistance;
    /**
     * Double.MAX_VALUE marks the value as not yet computed for getDiagonalLength.
     */
    public double diagonalLength;
    public MapGeometry projection;
    public boolean hasPadding;
    public double marginX;
    public double marginY;
    /**
     * These hold the settings size seen by the last updateMargins; contains compares against them
     * to tell when the margins are stale.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * This grid offset is subtracted from a tile's column and row before the tile is located in
     * this area's pixels.
     */
    public int originX;
    public int originY;

    public double[] getCenter() {
        double[] center = new double[2];

        if (this.axisAligned) {
            center[0] = (this.bounds[1] + this.bounds[0]) / 2.0D;
            center[1] = (this.bounds[3] + this.bounds[2]) / 2.0D;
        } else {
            // Only corners 0 and 1 are averaged, the two points set as top-left and top-right.
            center[0] = (this.corners[0].latitude + this.corners[1].latitude) / 2.0D;
            center[1] = (this.corners[0].longitude + this.corners[1].longitude) / 2.0D;
        }

        return center;
    }

    public boolean contains(double latitude, double longitude, int width, int height) {
        if (this.axisAligned) {
            // updateMargins records the app settings' width and height, not these arguments, so
            // the margins are recomputed on every call whose sizes differ from those settings.
            if (width != this.lastWidth || height != this.lastHeight) {
                this.updateMargins();
            }

            return latitude < this.bounds[1] - this.marginX && latitude > this.bounds[0] + this.marginX && longitude < this.bounds[3] - this.marginY && longitude > this.bounds[2] + this.marginY;
        } else {
            int[] position = new int[2];
            if (this.projection == null) {
                this.getProjection();
            }

            try {
                this.projection.latLonToPixel(latitude, longitude, position);
            } catch (Exception e) {
                return false;
            }

            if (this.hasPadding) {
                return position[0] >= this.padX && position[0] < this.tileWidth - this.padX && position[1] >= this.padY && position[1] < this.tileHeight - this.padY;
            } else {
                // Without padding, the caller's width and height serve as insets: tileWidth 1000
                // with width 100 accepts x from 100 up to 999 - 100 = 899.
                return position[0] >= width && position[0] < this.tileWidth - width && position[1] >= height && position[1] < this.tileHeight - height;
            }
        }
    }

    public double getBound(int index) {
        return this.bounds[index];
    }

    public float score(int deltaX, int deltaY, double latitude, double longitude) {
        if (this.projection == null) {
            this.getProjection();
        }

        // A ready projection reuses the cached centerDistance. Otherwise a point 20 px away in y
        // is projected and its bearing is computed on the spot.
        if (this.projection.isReady()) {
            return this.centerDistance;
        } else {
            double[] location = new double[2];
            double dist;

            // The offset goes upward only when deltaY exceeds 20, which keeps the row positive.
            // The endpoints swap in the other branch, so both bearings point toward decreasing
            // pixel y, provided the location sits at that pixel.
            if (deltaY > 20) {
                this.projection.pixelToLatLon(deltaX, deltaY - 20, location);
                dist = GeoMath.bearing(latitude, longitude, location[0], location[1]);
            } else {
                this.projection.pixelToLatLon(deltaX, deltaY + 20, location);
                dist = GeoMath.bearing(location[0], location[1], latitude, longitude);
            }

            return -(float) dist;
        }
    }

    public double getDiagonalLength() {
        if (this.diagonalLength == Double.MAX_VALUE) {
            double[] center = this.getCenter();
            this.computeDiagonal(center[0], center[1]);
        }

        return this.diagonalLength;
    }

    public double computeDiagonal(double latitude, double longitude) {
        if (this.projection == null) {
            this.getProjection();
        }

        int[] position = new int[2];
        double[] location = new double[2];
        this.projection.latLonToPixel(latitude, longitude, position);
        // The ground distance covered by 100 pixels to the right is divided by 100, giving
        // distance per pixel at this location in haversineDistance's unit. The result is also
        // cached in diagonalLength.
        this.projection.pixelToLatLon(position[0] + 100, position[1], location);
        this.diagonalLength = GeoMath.haversineDistance(latitude, longitude, location[0], location[1]);
        this.diagonalLength /= 100.0D;
        return this.diagonalLength;
    }

    /**
     * Height comes before width. The sentinels mark centerDistance and diagonalLength as not yet
     * computed, and the label defaults to the index.
     */
    public TileInfo(MapSource source, int height, int width, int index, int x, int y) {
        this.bounds = new double[4];
        this.corners = new PixelPoint[4];
        this.centerDistance = Float.MAX_VALUE;
        this.diagonalLength = Double.MAX_VALUE;
        this.source = source;
        this.tileWidth = width;
        this.tileHeight = height;
        this.tileId = index;
        this.label = String.valueOf(index);
        this.tileX = x;
        this.tileY = y;
    }

    public Tile toTileCoords(Tile tile) {
        MapGeometry projection = this.getProjection();
        int tileSize = this.source.getTileSize();
        double[] loc = new double[2];
        // The tile is sampled 32 px inside, relative to originX/originY, so small projection
        // differences keep the point inside one tile. Example: tileSize 256, column 5 and originX
        // 3 give x = 2 * 256 + 32 = 544.
        projection.pixelToLatLon((tile.column - this.originX) * tileSize + 32, (tile.row - this.originY) * tileSize + 32, loc);
        int[] coord = CachedProjection.get(tile.zoom, tileSize).latLonToPixel(loc[0], loc[1], new int[2]);
        return new Tile(coord[0] / tileSize, coord[1] / tileSize, tile.zoom, tileSize);
    }

    public String getLabel() {
        return this.label;
    }

    public PixelPoint getCorner(int index) {
        return this.corners[index];
    }

    public MapGeometry getProjection() {
        if (this.projection == null) {
            this.rebuildProjection(true);
        }

        return this.projection;
    }

    public int getPadX() {
        return this.padX;
    }

    public int getPadY() {
        return this.padY;
    }

    public boolean isAxisAligned() {
        return this.axisAligned;
    }

    public boolean isNear(Tile tile) {
        MapGeometry projection = this.getProjection();
        int tileSize = this.source.getTileSize();
        double[] loc = new double[2];
        projection.pixelToLatLon((tile.column - this.originX) * tileSize + 32, (tile.row - this.originY) * tileSize + 32, loc);
        int[] coord = CachedProjection.get(tile.zoom, tileSize).latLonToPixel(loc[0], loc[1], new int[2]);
        int posX = coord[0] / tileSize;
        int posY = coord[1] / tileSize;
        // The result is true when the mapped sample lands within 2 px of the same 32 px offset in
        // its target tile. Example on x: tileSize 256 and coord[0] = 1311 give posX 5, and |1311 -
        // 1280 - 32| = 1.
        return Math.max(Math.abs(coord[0] - posX * tileSize - 32), Math.abs(coord[1] - posY * tileSize - 32)) <= 2;
    }

    public void translate(double deltaX, double deltaY) {
        // Only the stored corners and bounds move. The projection built from them stays as it was
        // until rebuildProjection(true) runs.
        PixelPoint[] corners = this.corners;
        int corLen = corners.length;

        for (int n = 0; n < corLen; n++) {
            PixelPoint corner = corners[n];
            corner.latitude += deltaX;
            corner.longitude += deltaY;
        }

        this.bounds[1] += deltaX;
        this.bounds[0] += deltaX;
        this.bounds[3] += deltaY;
        this.bounds[2] += deltaY;
    }

    public void setBounds(double left, double right, double top, double bottom) {
        this.bounds[1] = right;
        this.bounds[0] = left;
        this.bounds[3] = bottom;
        this.bounds[2] = top;
    }

    public void setAxisAligned(boolean value) {
        this.axisAligned = value;
    }

    public void updateCenterDistance() {
        if (this.projection == null) {
            this.getProjection();
        }

        double[] center = new double[2];

        try {
            // The bearing from the center pixel to the top-center pixel, negated, follows the same
            // angle convention as score. Any projection failure sets the value to 0.
            this.projection.pixelToLatLon(this.tileWidth / 2, this.tileHeight / 2, center);
            double centerLat = center[0];
            double centerLon = center[1];
            this.projection.pixelToLatLon(this.tileWidth / 2, 0, center);
            this.centerDistance = -((float) GeoMath.bearing(centerLat, centerLon, center[0], center[1]));
        } catch (Exception e) {
            this.centerDistance = 0.0F;
        }

    }

    public void setLabel(String tileName) {
        this.label = tileName;
        if (tileName == null) {
            this.label = String.valueOf(this.tileId);
        }

    }

    public final void updateMargins() {
        if (this.projection == null) {
            this.getProjection();
        }

        // Exceptions are swallowed, which leaves the margins at their earlier values.
        try {
            AppSettings settings = Aplicacion.instance.settings;
            // A zero pad falls back to the app settings' size: padY to height and padX to width.
            int padY = this.padY != 0 ? this.padY : settings.height;
            int padX = this.padX != 0 ? this.padX : settings.width;
            this.lastWidth = settings.width;
            this.lastHeight = settings.height;
            if (padY != 0 || padX != 0) {
                double centerX = (this.bounds[1] + this.bounds[0]) / 2.0D;
                double centerY = (this.bounds[3] + this.bounds[2]) / 2.0D;
                int[] pixelPos = new int[2];
                this.projection.latLonToPixel(centerX, centerY, pixelPos);
                double[] shiftedPos = new double[2];
                // padY shifts vertically and so sets marginX, the latitude margin, while padX sets
                // marginY. A pad of half the area's size or more leaves the previous margin
                // unchanged: with tileHeight 256, padY 50 is used and 128 is not.
                if (padY != 0 && padY < this.tileHeight / 2) {
                    this.projection.pixelToLatLon(pixelPos[0], pixelPos[1] - padY, shiftedPos);
                    this.marginX = Math.abs(shiftedPos[0] - centerX);
                }

                if (padX != 0 && padX < this.tileWidth / 2) {
                    this.projection.pixelToLatLon(pixelPos[0] + padX, pixelPos[1], shiftedPos);
                    this.marginY = Math.abs(shiftedPos[1] - centerY);
                }

            } else {
                this.marginY = this.marginX = 0.0D;
            }
        } catch (Exception ignored) {
        }
    }

    public void setPadding(int x, int y) {
        this.padX = x;
        this.padY = y;
        this.hasPadding = x != 0 || y != 0;
    }

    public void setCorners(PixelPoint topLeft, PixelPoint topRight, PixelPoint bottomLeft, PixelPoint bottomRight) {
        // rebuildProjection passes these to the factory in the order 0, 2, 1, 3, that is top-left,
        // bottom-left, top-right, bottom-right.
        this.corners[0] = topLeft;
        this.corners[2] = bottomLeft;
        this.corners[3] = bottomRight;
        this.corners[1] = topRight;
    }

    public void rebuildProjection(boolean force) {
        if (force || this.projection == null) {
            String projectionId = this.source.getProjection();
            Datum datum = MapSource.getCurrentConfig();
            // All four corners must be set, or this throws. The source center is passed negated,
            // and the datum comes from MapSource's current config.
            this.projection = ProjectionFactory.createProjection(projectionId, datum, this.tileWidth, this.tileHeight, this.source.getTileSize(), new double[]{this.corners[0].latitude, this.corners[0].longitude}, new double[]{this.corners[2].latitude, this.corners[2].longitude}, new double[]{this.corners[1].latitude, this.corners[1].longitude}, new double[]{this.corners[3].latitude, this.corners[3].longitude}, this.tileId, new double[]{-this.source.getCenter()[0], -this.source.getCenter()[1]});
            // centerDistance and the margins depend on the projection, so they are refreshed right
            // after it is replaced.
            this.updateCenterDistance();
            if (this.axisAligned) {
                this.updateMargins();
            }

        }
    }
}
