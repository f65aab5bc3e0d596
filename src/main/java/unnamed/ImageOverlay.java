/*
 * setBitmap stores the bitmap and uses the projection of the last tile entry, scaled by tileHeight
 * / imageHeight, to derive a center, an anchor and 16 sampled lat/lon pairs in gridPoints.
 * projectInto converts those samples to screen offsets from the first sample and tracks their
 * bounding box. If projectInto has already run, setBitmap calls it again. Without a bitmap,
 * projectInto projects only pointA and pointC. isVisibleIn and isNearViewport test against the
 * box, so they depend on projectInto having run with a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Date;

/**
 * Overlay that places a bitmap on the map. Its geometry comes from the projection of the last
 * entry in state.tiles, sampled on a 4x4 grid and then projected to screen pixels in projectInto.
 */
public class ImageOverlay extends GroundOverlay {

	public final MapSource state;
	/**
	 * Screen-pixel bounding box of the projected grid. It starts inverted, so isVisibleIn returns
	 * false until projectInto fills it.
	 */
	public float minX = Float.MAX_VALUE;
	public float minY = Float.MAX_VALUE;
	public float maxX2 = -Float.MAX_VALUE;
	public float maxY2 = -Float.MAX_VALUE;
	
	public ImageOverlay(MapSource state, Track track, int order, int id, double lat, double lon) {
		super(track, order, id, lat, lon, 0, new Date(), 92, state.getCode(), "", false);
		this.state = state;
	}

	@Override
	public void setBitmap(Bitmap callback, boolean flipped) {
		// A null bitmap returns early and keeps the previous bitmap and geometry.
		if(callback == null) {
			return;
		}
		this.smooth = flipped;
		this.bitmap = callback;
		this.imageHeight = callback.getHeight();
		this.imageWidth = callback.getWidth();
		// A zero-sized bitmap is stored, but gridPoints and the center keep their previous values.
		if(this.imageHeight == 0 || this.imageWidth == 0) {
			return;
		}
		double[] coords = new double[2];
		int[] values = new int[2];
		TileInfo tb = state.tiles[state.tiles.length - 1];
		MapGeometry proj = tb.getProjection();
		float zoomCoef = 1f * tb.tileHeight;
		// Maps image pixels into tile pixels; for example, tileHeight 256 and imageHeight 512 give
		// 0.5.
		float scaleFactor = zoomCoef / (float) imageHeight;
		proj.pixelToLatLon((int) ((imageWidth - 1) / 2 * scaleFactor), (int) ((imageHeight - 1) / 2 * scaleFactor), coords);
		centerY = coords[1];
		centerX = coords[0];
		this.centerLat = centerY;
		this.centerLon = centerX;

		proj.latLonToPixel(centerLon, centerLat, values);
		// The anchor set here is in image pixels; projectInto later overwrites it with screen
		// pixels.
		this.anchorX = (int) (((float) values[0]) / scaleFactor);
		this.anchorY = (int) (((float) values[1]) / scaleFactor);

		// sample a 4x4 grid of geographic points across the image
		for(int y = 0; y < 4; y++) {
			for(int x = 0; x < 4; x++) {
				// Samples at x and y in 0..3 fall at thirds of the image, so the outer samples
				// reach the edges. Each sample fills two slots at y*8 + x*2; for example, x=3 and
				// y=1 use slots 14 and 15.
				proj.pixelToLatLon((int) (imageWidth * x / 3 * scaleFactor), (int) (imageHeight * y / 3 * scaleFactor), coords);
				gridPoints[y * 8 + x * 2] = coords[0];
				gridPoints[y * 8 + x * 2 + 1] = coords[1];
			}
		}
		// Reprojects right away when a map projection is already known, so the screen geometry
		// matches the new bitmap.
		MapGeometry lastProjection = this.projection;
		if(lastProjection != null){
		    projectInto(lastProjection, new int[2]);
		}
	}

	@Override
	public boolean isVisibleIn(MapOverlay.ViewParams tb) {
		// Treats tileWidth and tileHeight as a point and returns true only if that point lies
		// strictly inside the box.
		return tb.tileWidth > minX && tb.tileWidth < maxX2 && tb.tileHeight > minY && tb.tileHeight < maxY2;
	}

	@Override
	public boolean isNearViewport(int x, int y) {
		// Allows 6000 pixels of slack below the box and 1000 above; with minX = 10000, any x from
		// 4000 upward passes the first check.
		return x + 6000 >= minX && y + 6000 >= minY && x -1000<=maxX2 && y-1000<=maxY2;
	}

	public MapSource getState(){
		return state;
    }

	@Override
	public void projectInto(MapGeometry projection, int[] mPoint) {
		// Stored first so that a later setBitmap call can reproject with it.
		this.projection = projection;
		if(bitmap == null) {
			projection.latLonToPixel(pointA[0], pointA[1], mPoint);
			pixelX = mPoint[0];
			pixelY = mPoint[1];
			projection.latLonToPixel(pointC[0], pointC[1], mPoint);
			maxX = mPoint[0];
			maxY = mPoint[1];
		} else {
			// The first grid sample is the origin, and every entry in pnts is an offset from it.
			projection.latLonToPixel(gridPoints[0], gridPoints[1], mPoint);
			int screenStartX = mPoint[0];
			int screenStartY = mPoint[1];
			projection.latLonToPixel(centerX, centerY, mPoint);
			int fxpx = mPoint[0];
			int fxpy = mPoint[1];
			float[] pnts = new float[32];
			int[] tColors = null;
			float minX2 = Float.MAX_VALUE;
			float minY2 = Float.MAX_VALUE;
			float maxX3 = -Float.MAX_VALUE;
			float maxY3 = -Float.MAX_VALUE;
			// Below full alpha, all 16 tint colors are white with alpha in the top byte; for
			// example, alpha 0x80 gives 0x80ffffff. At full alpha, tintColors stays null.
			if(alpha < 0xff) {
				tColors = new int[16];
				int baseColor = 0xffffff | (alpha << 24);
				Arrays.fill(tColors, baseColor);
			}
			for(int y = 0; y < 4; y++) {
				for(int x = 0; x < 4; x++) {
					projection.latLonToPixel(gridPoints[y * 8 + x * 2], gridPoints[y * 8 + x * 2 + 1], mPoint);
					pnts[y * 8 + x * 2] = mPoint[0] - screenStartX;
					pnts[y * 8 + x * 2 + 1] = mPoint[1] - screenStartY;
					if(mPoint[0] < minX2) {
						minX2 = mPoint[0];
					}
					if(mPoint[0] > maxX3) {
						maxX3 = mPoint[0];
					}
					if(mPoint[1] < minY2) {
						minY2 = mPoint[1];
					}
					if(mPoint[1] > maxY3) {
						maxY3 = mPoint[1];
					}
				}
			}
			// Publishes the box, origin, anchor and offsets together, so any reader that also
			// holds lock sees them as one consistent set.
			synchronized (lock) {
				minX = minX2;
				minY = minY2;
				maxX2 = maxX3;
				maxY2 = maxY3;
				this.pixelX = screenStartX;
				this.pixelY = screenStartY;

				this.anchorX = fxpx;
				this.anchorY = fxpy;
				// mPoint still holds the last grid point, the bottom-right corner
				maxX = mPoint[0];
				maxY = mPoint[1];
				this.tintColors = tColors;
				this.gridOffsets = pnts;
				mode = 3;
			}
		}
	}
	
}
