/*
 * Declares what an image and tile backend must supply: creating tile layers, tile keys and image
 * buffers, decoding bitmaps from streams (plain or scaled, with bit depth, flags and target size),
 * computing a sample size, mapping vectors into pixel space, exposing the viewport, canvas, cache
 * and renderer, and opening asset or web streams.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageLoader interface
 */
public interface ImageLoader {

	TileLayer createTileLayer(MapPoint trackColor, TileIndex tileIndex, int w, String mimeType, TextPaint2 classifier, TextPaint2 geoCoordsInverted, RotatedImageMarker bonemap, FetchMode fetchMode, int tag);
	/**
	 * Both decode methods report stream read failures as IOException instead of returning a
	 * result.
	 */
	Releasable decodeBitmap(InputStream is, float rotationAngle, int targetBpp, int decodeFlags, int width, int height) throws IOException;
	ImageBuffer createImageBuffer(int size, boolean forceMutable);
	Releasable decodeScaledBitmap(InputStream is, float targetDpi, int targetBpp, int decodeFlags, int width, int height) throws IOException;

	int computeSampleSize(int width, int height, int targetBpp, int decodeFlags);

	TextPaint2 getViewport();
	TextPaint2 toPixelSpace(TextPaint2 vec);

	MapCanvas getDisplayConfig();
	CanvasMatrix getTileCache();

	Renderer getRenderer();
	int getSourceIndex(Tint filter);

	OverlayImage getTileRef(int rsId, int flags);
	OverlayImage createTileKey(int width, int height, boolean isMapsforge);
	ImageBuffer decodeStream(InputStream is, int flags, boolean mutable);

	HillshadeSource createTileData(int width, int height, byte[] chunk, int parent, GeoBoundingBox parentEl);
	InputStream openStream(String assetName, String webUrl) throws FileNotFoundException;
}
