/*
 * An image source backed by an Android BitmapRegionDecoder that decodes rectangles of a file,
 * while full-image decoding goes straight through BitmapFactory. open must succeed before
 * decodeRegion, getHeight or getWidth are used, because they call the decoder without a null
 * check; decodeTile checks and returns null instead.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;

public class RegionImageSource extends ImageSource {
    public BitmapRegionDecoder decoder;

    public RegionImageSource(String filePath) {
        super(filePath);
    }

    @Override
    public boolean open(boolean requiresAlpha, boolean highQuality) {
        try {
            // An IOException is swallowed here, so the failure shows only through the boolean that
            // open returns.
            this.decoder = BitmapRegionDecoder.newInstance(this.path, true);
        } catch (IOException ignore) {
        }

        return !(this.decoder == null);
    }

    @Override
    public void release() {
        if (this.decoder != null) this.decoder.recycle();
    }

    @Override
    public Bitmap decodeRegion(Rect bounds, BitmapFactory.Options opts) {
        return this.decoder.decodeRegion(bounds, opts);
    }

    @Override
    public int getHeight() {
        return this.decoder.getHeight();
    }

    @Override
    public int getWidth() {
        return this.decoder.getWidth();
    }

    @Override
    public Bitmap decodeFull() {
        // This reads the file directly by path and does not depend on the decoder, so it works
        // even if open was never called.
        return BitmapFactory.decodeFile(this.path);
    }

    // Returns null when no decoder is open or decoding fails.
    @Override
    public Bitmap decodeTile(int left, int top, int right, int bottom) {
        if (this.decoder != null) {
            try {
                // Null options mean default decode settings, and the four ints become the Rect's
                // left, top, right and bottom edges.
                return this.decoder.decodeRegion(new Rect(left, top, right, bottom), null);
            } catch (Exception ignore) {
            }
        }
        return null;
    }
}
