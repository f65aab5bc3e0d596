/*
 * Groups static helpers for screen images. It builds and caches a square spiral of grid offsets,
 * encodes bitmaps as PNG, and reads GL pixels into an upright Android bitmap. It also makes
 * quarter-size PNG thumbnails of a view and locks the activity to its current orientation. A view
 * can be captured in two ways. A BitmapSource snapshot runs through finishCapture, guarded by a
 * Toggle and delivered on the main thread. Without one, the view is drawn straight away and
 * delivered on the calling thread. The spiral and the screen size are cached in static fields on
 * first use.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class ScreenCapture {
    /**
     * Built once as a 31×31 spiral, with 961 points.
     */
    public static int[][] spiralCache;
    /**
     * Zero means the value has not been measured yet.
     */
    public static int screenMaxSize;

    // Returns the x (row 0) and y (row 1) coordinates of a square spiral walked outward from the centre.
    public static int[][] buildSpiral(int size) {
        boolean[][] visited = new boolean[size][size];
        int x = size >> 1;
        int y = size >> 1;
        Direction dir = Direction.LEFT;
        int total = size * size;
        int[][] spiral = new int[2][total];
        spiral[0][0] = x;
        spiral[1][0] = y;
        visited[x][y] = true;

        for (int i = 1; i < total; i++) {
            switch (dir) {
                case UP:
                    if (visited[x + 1][y]) {
                        y--;
                    } else {
                        x++;
                        dir = Direction.RIGHT;
                    }
                    break;
                case DOWN:
                    if (visited[x - 1][y]) {
                        y++;
                    } else {
                        x--;
                        dir = Direction.LEFT;
                    }
                    break;
                case LEFT:
                    if (visited[x][y - 1]) {
                        x--;
                    } else {
                        y--;
                        dir = Direction.UP;
                    }
                    break;
                case RIGHT:
                    if (visited[x][y + 1]) {
                        x++;
                    } else {
                        y++;
                        dir = Direction.DOWN;
                    }
                    break;
            }
            spiral[0][i] = x;
            spiral[1][i] = y;
            visited[x][y] = true;
        }

        return spiral;
    }

    public static int[][] getDefaultSpiral() {
        if (spiralCache == null) {
            spiralCache = buildSpiral(31);
        }
        return spiralCache;
    }

    public static byte[] toPngBytes(Bitmap bmp) {
        byte[] result;
        try {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                // PNG is lossless, so the quality argument 0 has no effect. Any failure returns
                // null instead of throwing.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, buffer);
                result = buffer.toByteArray();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static int getScreenMaxSize() {
        if (screenMaxSize == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            // The larger of the two pixel dimensions is stored, so a 1080×1920 screen gives 1920
            // whatever the rotation.
            screenMaxSize = Math.max(dm.heightPixels, dm.widthPixels);
        }
        return screenMaxSize;
    }

    public static Bitmap captureGlBitmap(int x, int y, int w, int h, GL10 gl) {
        int total = w * h;
        int[] raw = new int[total];
        int[] swapped = new int[total];
        IntBuffer buf = IntBuffer.wrap(raw);
        buf.position(0);

        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
            // Flip the rows vertically and swap the red and blue channels.
            for (int row = 0; row < h; row++) {
                int srcRow = row * w;
                // GL rows start at the bottom, so source row 0 becomes the last row of the bitmap.
                int dstRow = (h - row - 1) * w;
                for (int col = 0; col < w; col++) {
                    int pixel = raw[srcRow + col];
                    int r = pixel >> 16 & 0xFF;
                    int b = pixel & 0xFF;
                    int g = pixel & 0xFF00FF00;
                    // Bits 16–23 and 0–7 swap places while alpha and green stay put, so 0xFF112233
                    // becomes 0xFF332211.
                    swapped[dstRow + col] = g | b << 16 | r;
                }
            }
        } catch (GLException e) {
            Log.e("pffff", "createBitmapFromGLSurface: " + e.getMessage(), e);
            return null;
        }

        return Bitmap.createBitmap(swapped, w, h, Bitmap.Config.ARGB_8888);
    }

    public static void captureView(BitmapSource src, View view, ByteCallback cb) {
        if (src != null) {
            Toggle done = new Toggle();
            // The Toggle makes sure only the first snapshot callback produces a thumbnail.
            src.takeSnapshot(bmp -> finishCapture(done, view, cb, bmp));
        } else {
            // The canvas is scaled by a quarter to match the bitmap, so a 1080×1920 view gives a
            // 270×480 image. A view under 4 pixels in either dimension gives a zero size, which
            // createBitmap rejects.
            Bitmap small = Bitmap.createBitmap(view.getWidth() / 4, view.getHeight() / 4, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(small);
            canvas.scale(0.25F, 0.25F);
            if (view instanceof MosaicView) {
                ((MosaicView) view).drawMosaic(canvas);
            } else {
                view.draw(canvas);
            }
            cb.onBytes(toPngBytes(small));
        }
    }

    public static void setAutoOrientation(Activity ctx) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        int height = ctx.getResources().getDisplayMetrics().heightPixels;
        // The display rotation index from 0 to 3 becomes degrees from 0 to 270.
        int rotation = ctx.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (width > height) {
            // In landscape, 180 and 270 degrees map to reverse landscape. In portrait, 90 and 180
            // map to reverse portrait, which locks the activity to how it is currently held.
            if (rotation > 90) {
                ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rotation == 90 || rotation == 180) {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void deliverBytes(ByteCallback cb, byte[] data) {
        cb.onBytes(data);
    }

    public static void finishCapture(Toggle done, View view, ByteCallback cb, Bitmap bmp) {
        if (done.enabled) {
            return;
        }
        done.enabled = true;

        // The snapshot is drawn at full size onto the quarter-scaled canvas, and then recycled, so
        // callers must not use it afterwards. A null snapshot still delivers a blank thumbnail.
        Bitmap small = Bitmap.createBitmap(view.getWidth() / 4, view.getHeight() / 4, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(small);
        canvas.scale(0.25F, 0.25F);
        if (bmp != null) {
            canvas.drawBitmap(bmp, 0.0F, 0.0F, null);
            bmp.recycle();
        }

        byte[] bytes = toPngBytes(small);
        // Encoding happens on the calling thread; only the callback is posted to the main thread.
        Aplicacion.instance.runOnMainThread(() -> deliverBytes(cb, bytes));
    }

    public interface ByteCallback {
        void onBytes(byte[] data);
    }

    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }
}
