/*
 * Places a bitmap over a rectangular map area, optionally rotated, and keeps the screen data
 * needed to draw it. The corner setters fill four two-value points that share coordinates
 * pairwise, so together they describe an axis-aligned rectangle. When an image arrives, setBitmap
 * builds a 4x4 grid of geographic points in a fixed zoom-20 pixel space, rotated about the image
 * center. projectInto then turns that grid into screen offsets relative to point A's pixel each
 * time the projection changes. The values other code reads (offsets, tints, anchor, bounds, mode)
 * are replaced together under lock.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Arrays;
import java.util.Date;

/**
 * Image drawn over a lat/lon rectangle of the map, optionally rotated.
 * <p>
 * The image is split into a grid of points whose geographic positions are
 * projected to screen offsets each time the map projection changes.
 */
public class GroundOverlay extends GeoPhoto {
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null result is ignored, so the placeholder image set in setVisible stays in place; the
        // loaded image is always set without smoothing.
        if (bitmap != null) {
            setBitmap(bitmap, false);
        }
    }

    public int[] getTintColors() {
        return tintColors;
    }

    public double[] getPointA() {
        return pointA;
    }

    public double[] getPointB() {
        return pointB;
    }

    /**
     * Through the setters, A and B share index 0, A and D share index 1, D and C share index 0,
     * and B and C share index 1.
     */
    public double[] pointA, pointB, pointC, pointD;
    public int mode;
    /**
     * Selects the zoom-20 ZoomProjection instead of CachedProjection in setBitmap, and keeps
     * projectInto on the full 4x4 grid.
     */
    public final boolean rawProjection;
    /**
     * Sixteen grid points stored row-major, two values each: point (row i, column j) starts at i *
     * 8 + j * 2.
     */
    public final double[] gridPoints = new double[32];
    public double centerX, centerY;
    public double centerLat, centerLon;
    public int imageWidth, imageHeight, halfWidth, halfHeight;
    public boolean smooth;

    public GroundOverlay(Track mom, int time, int speed, double lat, double lon, float alt, Date theDate,
                         int iconType, String ti, String cont, boolean rawProjection) {
        super(mom, time, speed, lat, lon, alt, theDate, iconType, ti, cont);
        // A null or empty title falls back to the localized ground overlay name.
        if (ti == null || ti.isEmpty())
            setName(Aplicacion.instance.getString(R.string.ground_overlay));
        markerType = Waypoint.OVERLAY.OVERLAY;
        this.rawProjection = rawProjection;
    }

    /**
     * Screen offsets of the projected grid vertices from (pixelX, pixelY); 8 values for the 2x2
     * grid, 32 for the 4x4 grid.
     */
    public float[] gridOffsets = new float[32];

    /**
     * Null means fully opaque; otherwise there is one tint per grid vertex.
     */
    public int[] tintColors;

    @Override
    public void projectInto(MapGeometry pp, int[] screenP) {
        projection = pp;
        // Without an image there is no grid yet, so only the bounds from corners A and C are
        // projected, enough for the viewport checks.
        if (bitmap == null) {
            pp.latLonToPixel(pointA[0], pointA[1], screenP);
            pixelX = screenP[0];
            pixelY = screenP[1];
            pp.latLonToPixel(pointC[0], pointC[1], screenP);
            maxX = screenP[0];
            maxY = screenP[1];
        } else {
            super.projectInto(pp, screenP);
            pp.latLonToPixel(pointA[0], pointA[1], screenP);
            int l = screenP[0];
            int t = screenP[1];
            // The anchor is the projected image center that the grid was rotated about in
            // setBitmap.
            pp.latLonToPixel(centerX, centerY, screenP);
            int aX = screenP[0];
            int aY = screenP[1];
            // cached projections use a coarser 2x2 grid taken from the corners of the 4x4 grid
            boolean s = (pp instanceof CachedProjection || pp instanceof ProjectedPoints) && !rawProjection;
            int side = s ? 2 : 4;
            int count = side * side;
            // With a step of 3, pos takes the values 0, 6, 24 and 30, which are grid points 0, 3,
            // 12 and 15, the four corners.
            int dS = s ? 3 : 1;
            float[] _gridOffsets = new float[count * 2];
            int alp = alpha;
            int[] tints = (alp < 255) ? new int[count] : null;
            if (tints != null)
                Arrays.fill(tints, (alp << 24) | 0xFFFFFF);
            for (int i = 0; i < side; i++) {
                for (int j = 0; j < side; j++) {
                    int pos = i * 4 * dS * 2 + j * dS * 2;
                    pp.latLonToPixel(gridPoints[pos], gridPoints[pos + 1], screenP);
                    // Offsets are packed row-major for the chosen side, so the 2x2 grid uses
                    // indices 0 through 7.
                    int offPos = i * side * 2 + j * 2;
                    _gridOffsets[offPos] = screenP[0] - l;
                    _gridOffsets[offPos + 1] = screenP[1] - t;
                }
            }
            // All results are built in locals first and swapped in together, so a reader holding
            // lock never sees offsets from one projection with an anchor from another.
            synchronized (lock) {
                pixelX = l;
                pixelY = t;
                anchorX = aX;
                anchorY = aY;
                // screenP still holds the last vertex projected, which is grid point 15 (values 30
                // and 31) for both grid sizes.
                maxX = screenP[0];
                maxY = screenP[1];
                tintColors = tints;
                gridOffsets = _gridOffsets;
                mode = s ? 1 : 3;
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public double[] getPointC() {
        return pointC;
    }

    public double[] getPointD() {
        return pointD;
    }

    public int anchorX, anchorY, maxX, maxY;

    public int getAlpha() {
        return alpha;
    }

    public int alpha = 255;

    @Override
    public void setBitmap(Bitmap bm, boolean s) {
        if (bm != null) {
            smooth = s;
            bitmap = bm;
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            // The half sizes become the icon offset, which centers the image on its position.
            halfHeight = imageHeight >> 1;
            halfWidth = imageWidth >> 1;
            iconOffsetX = halfWidth;
            iconOffsetY = halfHeight;
            // The rotation is taken in degrees and turned into radians, negated.
            double ag = -rotation * 0.017453292519943295;
            double cosA = Math.cos(ag);
            double sinA = Math.sin(ag);
            int[] pixPoint = new int[2];
            float[] gridPointTrans = new float[2];
            double[] latLonPoint = new double[2];
            // The grid is computed in the pixel space of a fixed zoom so that it does not depend
            // on the zoom the map is showing.
            MapGeometry pj = rawProjection ? ZoomProjection.forZoom(20) : CachedProjection.get(20, 256);
            pj.latLonToPixel(pointA[0], pointA[1], pixPoint);
            int iLeft = pixPoint[0];
            int iBottom = pixPoint[1];
            pj.latLonToPixel(pointD[0], pointD[1], pixPoint);
            int iTop = pixPoint[1];
            // abs keeps the sizes positive whichever way the projection's y axis runs.
            int iHeightPix = Math.abs(iTop - iBottom);
            int iDistH = (iBottom + iTop) / 2;
            pj.latLonToPixel(pointB[0], pointB[1], pixPoint);
            int iWidthPix = Math.abs(pixPoint[0] - iLeft);
            pj.pixelToLatLon(iLeft, iDistH, latLonPoint);
            // Index 1 is the midpoint of A and B; index 0 comes from unprojecting the pixel midway
            // between A and D.
            centerY = (pointA[1] + pointB[1]) / 2.0;
            centerX = latLonPoint[0];
            centerLon = centerX;
            centerLat = centerY;
            pj.latLonToPixel(centerLon, centerLat, pixPoint);
            anchorX = pixPoint[0];
            anchorY = pixPoint[1];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // Columns and rows fall at thirds of the span, for example a width of 300
                    // pixels gives offsets 0, 100, 200 and 300 from iLeft.
                    int monitorX = (j * iWidthPix / 3) + iLeft;
                    int monitorY = (i * iHeightPix / 3) + iBottom;
                    // Making the point relative to the anchor makes rotatePoint turn it about the
                    // image center and not about the projection origin.
                    monitorX -= anchorX;
                    monitorY -= anchorY;
                    rotatePoint(monitorX, monitorY, cosA, sinA, gridPointTrans);
                    int pos = i * 8 + j * 2;
                    // The rotated point is moved back by the anchor and truncated to whole pixels
                    // before it is unprojected.
                    pj.pixelToLatLon((int) (anchorX + gridPointTrans[0]), (int) (anchorY + gridPointTrans[1]), latLonPoint);
                    gridPoints[pos] = latLonPoint[0];
                    gridPoints[pos + 1] = latLonPoint[1];
                }
            }
            // Once a projection has been seen, the new grid is projected at once, so the offsets
            // match the new image.
            if (projection != null)
                projectInto(projection, new int[2]);
        }
    }

    public float[] getGridOffsets() {
        return gridOffsets;
    }

    @Override
    public boolean isLoadable() {
        return false;
    }

    /**
     * Standard 2D rotation by the angle whose cosine and sine are given, written into output.
     */
    public final void rotatePoint(float x, float y, double cos, double sin, float[] output) {
        output[0] = (float) (x * cos - y * sin);
        output[1] = (float) (x * sin + y * cos);
    }

    public boolean isNearViewport(int vpWidth, int vpHeight) {
        // The viewport is widened by 6000 pixels on the far side and by 1000 on the near side; for
        // example, with a width of 1000, pixelX may be up to 7000 and maxX must be at least 0.
        return (vpWidth + 3000 * 2 >= pixelX && vpHeight + 3000 * 2 >= pixelY && vpWidth - 500 * 2 <= maxX && vpHeight - 500 * 2 <= maxY);
    }

    /**
     * Keeps A and B on the same value at index 0; the center is only updated once D exists.
     */
    public void setPointAX(double pA) {
        if (pointA == null)
            pointA = new double[2];
        pointA[0] = pA;
        if (pointB == null)
            pointB = new double[2];
        pointB[0] = pA;
        if (pointD != null)
            centerLon = (pointA[0] + pointD[0]) / 2d;
    }

    public void setPointBY(double pB) {
        if (pointB == null)
            pointB = new double[2];
        pointB[1] = pB;
        if (pointC == null)
            pointC = new double[2];
        pointC[1] = pB;
        if (pointA != null)
            centerLat = (pointA[1] + pointB[1]) / 2d;
    }

    public void setPointDX(double pD) {
        if (pointD == null)
            pointD = new double[2];
        pointD[0] = pD;
        if (pointC == null)
            pointC = new double[2];
        pointC[0] = pD;
        if (pointA != null)
            centerLon = (pointA[0] + pointD[0]) / 2d;
    }

    public void setPointAY(double pA) {
        if (pointA == null)
            pointA = new double[2];
        pointA[1] = pA;
        if (pointD == null)
            pointD = new double[2];
        pointD[1] = pA;
        if (pointB != null)
            centerLat = (pointA[1] + pointB[1]) / 2d;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // The tint count follows the current vertex count, gridOffsets.length / 2, so it stays 4
        // or 16 to match the grid last built by projectInto.
        int[] tints = (alpha < 255) ? new int[gridOffsets.length / 2] : null;
        if (tints != null)
            Arrays.fill(tints, (alpha << 24) | 0xFFFFFF);
        synchronized (lock) {
            tintColors = tints;
        }
    }

    @Override
    public void setVisible(boolean v) {
        visible = v;
        if (v && bitmap == null) {
            // The placeholder is set first, because setBitmap ignores a null bitmap and the image
            // load may return none.
            setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.nulo), false);
            if (imagePath != null) {
                setBitmap(Aplicacion.instance.getHelper().loadBitmap(imagePath, this), false);
            }
        }
    }

    @Override
    public boolean isVisibleIn(MapOverlay.ViewParams viewP) {
        // The test window runs from pixelX to the point mirrored across the anchor; for example,
        // with pixelX 100 and anchorX 250, tileWidth must lie strictly between 100 and 400.
        return (viewP.tileWidth > pixelX && viewP.tileWidth < (pixelX + (anchorX - pixelX) * 2)
                && viewP.tileHeight > pixelY
                && viewP.tileHeight < (pixelY + (anchorY - pixelY) * 2));
    }

    @Override
    public int getIconSize() {
        // A fixed, large size that does not depend on the bitmap.
        return 2000;
    }

    public boolean visible = true;
    /**
     * Remembered by projectInto so that setBitmap can project a new grid right away.
     */
    public MapGeometry projection;
    public final Object lock = new Object();
}
