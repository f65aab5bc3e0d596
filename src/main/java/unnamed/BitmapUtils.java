/*
 * Static bitmap helpers for loading, resizing, cropping, tinting, labelling and inverting images,
 * plus a stream copy. The loaders loadPhoto, loadBitmap and loadThumbnail read from files, content
 * URIs, http URLs or jar paths. They correct orientation through readRotation, which maps the EXIF
 * orientation tag via exifToDegrees. The static block fixes a density-scaled square size and a
 * rounded clip that loadPhoto draws through. Several transforms (invert, fitSquare, tint and, when
 * it makes a new bitmap, scaleSquare) hand their input to BitmapFactoryHelper.recycle, so callers
 * should treat the passed bitmap as consumed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Declared abstract and holding only static members, so it is used as a namespace and cannot be
 * instantiated directly.
 */
public abstract class BitmapUtils {
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static final Path clipPath;
    public static final Rect dstRect;
    public static final int size;

    static {
        // Density is read once, at class load. With density 2.0: pad = 4 and size = 96 - 8 = 88.
        // The clip rectangle and dstRect both span 4..92 on each axis, and the corner radius is 8.
        float density = Aplicacion.instance.settings.density;
        int pad = (int) (2 * density);
        size = ((int) (48 * density)) - 2 * pad;
        clipPath = new Path();
        RectF rect = new RectF(pad, pad, size + pad, size + pad);
        clipPath.addRoundRect(rect, 2 * pad, 2 * pad, Path.Direction.CW);
        dstRect = new Rect(pad, pad, size + pad, size + pad);
    }

    /**
     * Packs four channels by shifting each left 8 bits before adding the next, so argb(255, 1, 2,
     * 3) gives 0xFF010203. Inputs are not masked, so a value above 255 spills into the
     * neighbouring byte.
     */
    public static int argb(int a, int r, int g, int b) {
        return (((a << 8) + r << 8) + g << 8) + b;
    }

    public static Bitmap loadPhoto(String fRaw) {
        // Decoded first because it is both the canvas the photo is drawn into and the bitmap
        // returned on success.
        Bitmap backPhoto = BitmapDecoder.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_picture);
        Bitmap photo = null;
        try {
            String fPath = fRaw;
            if (fPath.startsWith("file://"))
                fPath = fPath.substring(7);

            if (fPath.startsWith("content://")) {
                try (InputStream in = Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(fPath))) {
                    photo = BitmapFactory.decodeStream(in);
                }
            } else if (fPath.startsWith("http")) {
                // Any path starting with "http", including "https", is fetched through
                // TrackDownloader.
                photo = TrackDownloader.fetchBitmap(fPath);
            } else if (fPath.startsWith("jar://"))
                photo = loadThumbnail(fPath, size, size, true);
            else {
                // Local files try three sources in order: the platform thumbnail (API 29+), then
                // the EXIF-embedded thumbnail, then a decode of the file itself. An exception at
                // any step jumps to the outer catch and skips the remaining fallbacks.
                if (Build.VERSION.SDK_INT >= 29)
                    // Try with thumbnail method
                    photo = ThumbnailUtils.createImageThumbnail(new File(fPath), new Size(size, size), null);
                if (photo == null) {
                    // Try exif
                    ExifInterface exifData = new ExifInterface(fPath);
                    byte[] exifImage = exifData.getThumbnailBytes();
                    if (exifImage != null)
                        photo = BitmapDecoder.decodeByteArray(exifImage, 0, exifImage.length);
                }
                // Only this full-decode branch applies EXIF rotation; the thumbnail and
                // EXIF-thumbnail results are used as returned.
                if (photo == null) {
                    // Use the full photo
                    photo = BitmapDecoder.decodeFile(fPath, size, size);
                    float rotationDegrees;
                    if (photo == null)
                        rotationDegrees = 0;
                    else
                        rotationDegrees = readRotation(fPath);

                    if (photo != null) {
                        if (rotationDegrees > 0) {
                            Matrix matrix = new Matrix();
                            matrix.preRotate(rotationDegrees);
                            // Turn bitmap
                            Bitmap photoTmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                            BitmapFactoryHelper.recycle(photo);
                            photo = photoTmp;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // photo is still null here when any step threw, since the catch swallows everything. On
        // success, the top-left min×min square of the photo is scaled into dstRect inside the
        // rounded clip; for example, a 120x88 thumbnail contributes its left 88x88 region.
        if (photo != null && null != backPhoto) {
            Canvas c = new Canvas(backPhoto);
            c.clipPath(clipPath);
            int min = Math.min(photo.getWidth(), photo.getHeight());
            c.drawBitmap(photo, new Rect(0, 0, min, min), dstRect, null);
        } else {
            // Use a generic photo
            backPhoto = BitmapDecoder.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_foto);
        }
        return backPhoto;
    }

    /**
     * Scales the source to a 41.5 dp square, then keeps only the inscribed circle. With density
     * 2.0 the bitmap is 83x83 and the circle is centred at (41.5, 41.5) with radius 41.5. The
     * caller's bitmap is not recycled.
     */
    public static Bitmap circleCrop(Bitmap source) {
        Path clipPath = new Path();
        float density = Aplicacion.instance.settings.density;
        clipPath.addCircle(20.75f * density, 20.75f * density, 20.75f * density, Path.Direction.CW);
        density = Aplicacion.instance.settings.density;
        // Unfiltered scaling; the square output ignores the source aspect ratio.
        source = Bitmap.createScaledBitmap(source, (int) (41.5f * density), (int) (41.5f * density), false);
        int dimension = source.getHeight();
        Bitmap ret = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(ret);
        c.clipPath(clipPath);
        c.drawBitmap(source, 0, 0, null);
        return ret;
    }

    public static Bitmap drawLabel(Bitmap source, String label) {
        Bitmap ret = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(ret);
        c.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(11f * Aplicacion.instance.settings.density);
        float size = paint.measureText(label);
        // The x position centres the measured text width. The baseline sits at height/1.3, so a 65
        // px-high source gets its baseline at 50.
        c.drawText(label, source.getWidth() / 2f - size / 2, source.getHeight() / 1.3f, paint);
        return ret;
    }

    /**
     * Copies src to dst in 48 KB chunks until read returns -1. Every exception is swallowed, so
     * the caller gets no signal of failure.
     */
    public static void copyFile(String src, String dst) {
        try (InputStream in = FileUtils.openStream(src)) {
            try (OutputStream out = SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(dst), false)) {
                byte[] buf = new byte[48 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads every pixel into one int array of width*height entries, inverts the RGB channels and
     * forces alpha to 255, discarding the original transparency.
     */
    public static Bitmap invert(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; ++i) {
            int[] argb = new int[3];
            argb[0] = 255 - ((pixels[i] & 0x00ff0000) >> 16);
            argb[1] = 255 - ((pixels[i] & 0x0000ff00) >> 8);
            argb[2] = 255 - ((pixels[i]) & 0x000000ff);

            // Example pixel 0xFF3080C0 gives inverted channels 0xCF, 0x7F, 0x3F. Colour mode
            // writes 0xFFCF7F3F; otherwise all three take the maximum, giving gray 0xFFCFCFCF.
            if (Aplicacion.instance.settings.invertInColor)
                pixels[i] = argb(255, argb[0], argb[1], argb[2]);
            else
                pixels[i] = argb(255, BitmapUtils.maxValue(argb), BitmapUtils.maxValue(argb), BitmapUtils.maxValue(argb));
        }
        Bitmap.Config config = bitmap.getConfig();
        if (config == null)
            config = Bitmap.Config.ARGB_8888;
        // The input is handed to recycle before the result is built, so only the pixels array
        // feeds the new bitmap.
        BitmapFactoryHelper.recycle(bitmap);
        return Bitmap.createBitmap(pixels, 0, width, width, height, config);
    }

    /**
     * Scales up when the shorter side is below minPx, down when either side exceeds maxPx, and
     * otherwise returns b unchanged. With minPx 32 and maxPx 64: 20x40 becomes 32x64, and 200x100
     * becomes 64x32. Upscaling does not re-check maxPx, so 10x100 becomes 32x320.
     */
    public static Bitmap scaleToFit(Bitmap b, float minPx, float maxPx) {
        if (null == b)
            return null;

        float scale;
        float limit = Math.min(b.getWidth(), b.getHeight());

        // if the icons is too small
        if (limit < minPx) {
            scale = minPx / limit;
        } else {
            limit = Math.max(b.getWidth(), b.getHeight());
            if (b.getWidth() > maxPx || b.getHeight() > maxPx) {
                scale = maxPx / limit;
            } else {
                scale = 1.0f;
            }
        }

        int newSize = (int) (b.getWidth() * scale);
        int newSize2 = (int) (b.getHeight() * scale);
        // For a 0x0 bitmap, the scale is infinite and 0*Infinity casts to 0, so this guard returns
        // the original instead of creating an empty bitmap.
        if (scale == 1.0f || newSize <= 0 || newSize2 <= 0)
            return b;
        else
            return Bitmap.createScaledBitmap(b, newSize, newSize2, false);
    }

    /**
     * Only the three plain rotation tags map to non-zero degrees; normal, mirrored and transposed
     * orientations all yield 0.
     */
    public static float exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Returns the largest element; an empty array throws on argb[0].
     */
    public static int maxValue(int[] argb) {
        int max = argb[0];
        for (int i : argb) {
            if (i > max)
                max = i;
        }
        return max;
    }

    /**
     * Decodes at full size, rendering SVG by extension with zero target dimensions. If decoding
     * returns null and a rotation applies, the resulting exception is caught and null is returned.
     */
    public static Bitmap loadBitmap(String fPath) {
        try {
            Bitmap b;
            try (InputStream is = FileUtils.openStream(fPath)) {
                if (fPath.toLowerCase().endsWith(".svg"))
                    b = MarkerLayer.renderSvg(is, 0, 0);
                else {
                    b = BitmapFactory.decodeStream(is);
                }
            }

            float rotationDegrees = readRotation(fPath);
            if (rotationDegrees > 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotationDegrees);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }

            return b;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Two passes over the stream: the first reads only the bounds, and the second decodes with a
     * sample size. The stream is reopened because the first pass consumes it.
     */
    public static Bitmap loadThumbnail(String fPath, float w, float h, boolean isJar) {
        try {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inJustDecodeBounds = true;
            try (InputStream is = FileUtils.openStream(fPath)) {
                BitmapFactory.decodeStream(is, null, bfo);
            }
            int originalWidth = bfo.outWidth;
            int originalHeight = bfo.outHeight;
            bfo.inJustDecodeBounds = false;

            // Truncated minimum of the two ratios. A 4000x3000 image with w = h = 88 gives
            // min(45.4, 34.1) = 34; BitmapFactory may round this down to a power of two. Ratios
            // below 1 give 0, which the decoder treats as no subsampling.
            bfo.inSampleSize = (int) Math.min(originalWidth / w, originalHeight / h);

            // Decode icon
            Bitmap b;
            try (InputStream is = FileUtils.openStream(fPath)) {
                if (fPath.toLowerCase().endsWith(".svg"))
                    b = MarkerLayer.renderSvg(is, w, h);
                else {
                    b = BitmapFactory.decodeStream(is, null, bfo);
                }
            }

            if (null == b) {
                return null;
            }
            float rotationDegrees = readRotation(fPath);
            if (rotationDegrees > 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotationDegrees);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
            if (isJar)
                return ThumbnailUtils.extractThumbnail(b, (int) w, (int) h);
            else
                return b;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Draws b at the top-left of a transparent side×side square, so larger images are cropped on
     * the right and bottom and smaller ones are padded.
     */
    public static Bitmap fitSquare(Bitmap b, int side) {
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawBitmap(b, 0, 0, null);
        BitmapFactoryHelper.recycle(b);
        return result;
    }

    public static Bitmap scaleSquare(Bitmap b, int side) {
        Bitmap result = Bitmap.createScaledBitmap(b, side, side, true);
        // createScaledBitmap can return the same instance when the size already matches; recycling
        // it then would destroy the result.
        if (result != b)
            BitmapFactoryHelper.recycle(b);
        return result;
    }

    /**
     * A missing orientation tag defaults to 1, which maps to 0. Any failure opening or parsing
     * EXIF also yields 0.
     */
    public static float readRotation(String fPath) {
        float rotationDegrees = 0;
        try {
            ExifInterface exif = new ExifInterface(fPath);
            rotationDegrees = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
        } catch (Exception ignored) {
        }
        return (int) rotationDegrees;
    }

    public static Bitmap tint(Bitmap b, int color) {
        Paint p = new Paint();
        // MULTIPLY scales each channel of every pixel by the tint colour, so a white pixel tinted
        // with 0xFFFF0000 becomes red while black stays black.
        p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        Bitmap resultBmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);
        canvas.drawBitmap(b, 0, 0, p);
        BitmapFactoryHelper.recycle(b);
        return resultBmp;
    }

    /*
     * Creating and freeing the bitmaps that tile loaders compose.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Null-safe and skips already recycled bitmaps, so repeated calls on the same bitmap do
     * nothing.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
