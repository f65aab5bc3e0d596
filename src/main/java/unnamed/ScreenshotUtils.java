/*
 * Captures screen content into a bitmap, layers map imagery, overlay views and an optional text
 * box onto it, then writes the image to a cache file and starts a send intent. takeScreenshot and
 * captureMap render the views synchronously; when a BitmapSource is given, the rest continues in
 * its snapshot callback through mergeOverlay or drawOverlays. Successful paths end in saveBitmap,
 * which hands compression to the worker pool; compressToFile then posts shareImage to the main
 * thread. Intermediate bitmaps are recycled once drawn and the final bitmap after compression, so
 * a bitmap passed in must not be reused afterwards.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;

public abstract class ScreenshotUtils {

    /**
     * Snapshot callback for captureMap: canvas draws into bitmap3, so layers stack in call order,
     * from the snapshot at the bottom, through the separately rendered view image and the info
     * box, to the overlay view on top. A null snapshot only shows the failure toast and nothing is
     * saved.
     */
    public static void drawOverlays(Canvas canvas, Bitmap bitmap, boolean z, View view, String str, String str2, String str3, boolean z2, boolean z3, boolean z4, boolean z5, Bitmap bitmap2, Bitmap bitmap3, int i, Bitmap bitmap4) {
        if (bitmap4 == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.screen_capture_ko, 1, 3);
        } else {
            canvas.drawBitmap(bitmap4, 0.0f, bitmap4.getHeight() - bitmap4.getHeight(), null);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0.0f, bitmap.getHeight() - bitmap.getHeight(), null);
            }
            if (z) {
                drawInfoBox(canvas, view, str, str2, str3, z2, z3, z4, z5);
            }
            if (bitmap2 != null) {
                // The overlay sits 3*scale in from the left and 3*scale above the bottom of
                // bitmap3; with height 1200, overlay height 200 and scale 2 it lands at (6, 994).
                canvas.drawBitmap(bitmap2, Aplicacion.instance.settings.scale * 3.0f, bitmap3.getHeight() - bitmap2.getHeight() - (Aplicacion.instance.settings.scale * 3.0f), null);
            }
            if (bitmap2 != null) {
                bitmap2.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            // Only bitmap3 survives this method; saveBitmap recycles it after compressing it on
            // the worker pool.
            bitmap4.recycle();
            saveBitmap(view.getContext(), bitmap3, i);
        }
    }

    /**
     * Renders the whole view into one bitmap; with z set it also layers the map and the capture_v
     * view into it, either later from the BitmapSource snapshot or at once from the MosaicView.
     * shot_format defaults to 0, which compressFormat maps to JPEG.
     */
    public static void takeScreenshot(BitmapSource bitmapSource, View view, boolean z) {
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        SharedPreferences nombre = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        int shotFormat = PreferenceUtils.getInt(nombre, "shot_format", 0);
        // A missing or not yet laid out view cannot back a bitmap, since createBitmap rejects a
        // zero size, so capture stops here with the failure toast.
        if (view == null || view.getWidth() <= 0) {
            Aplicacion.instance.showToastResourceOnMain(R.string.screen_capture_ko, 1, 3);
            return;
        }
        Bitmap createBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        // The save/restore pair returns the canvas to its prior state after view.draw, so later
        // drawBitmap calls use unshifted coordinates.
        canvas.save();
        view.draw(canvas);
        canvas.restore();
        if (z) {
            View findViewById = view.findViewById(R.id.capture_v);
            // capture_v is rendered only when it has a positive size; otherwise tempBitmap stays
            // null and every later step skips it.
            Bitmap tempBitmap = (findViewById == null || findViewById.getWidth() <= 0 || findViewById.getHeight() <= 0) ? null : Bitmap.createBitmap(findViewById.getWidth(), findViewById.getHeight(), Bitmap.Config.ARGB_8888);
            if (tempBitmap != null) {
                findViewById.draw(new Canvas(tempBitmap));
            }
            if (bitmapSource != null) {
                // The merge runs whenever the source delivers its snapshot; createBitmap and
                // tempBitmap stay alive until mergeOverlay recycles them.
                bitmapSource.takeSnapshot(bitmap -> mergeOverlay(createBitmap, tempBitmap, view, shotFormat, bitmap));
            } else {
                View findViewById2 = view.findViewById(R.id.mapaview);
                if (findViewById2 != null && findViewById2.getWidth() > 0 && findViewById2.getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(findViewById2.getWidth(), findViewById2.getHeight(), Bitmap.Config.ARGB_8888);
                    MosaicView mosaicView = (MosaicView) findViewById2;
                    Canvas canvas2 = new Canvas(bitmap);
                    mosaicView.drawMosaic(canvas2);
                    // The map image is aligned 9*scale above the bottom edge and drawn over the
                    // rendered view; with view height 1000, map height 900 and scale 2, y = 1000 -
                    // 900 - 18 = 82.
                    canvas.drawBitmap(bitmap, 0.0f, (createBitmap.getHeight() - bitmap.getHeight()) - (Aplicacion.instance.settings.scale * 9.0f), null);
                    bitmap.recycle();
                    if (tempBitmap != null) {
                        canvas.drawBitmap(tempBitmap, 0.0f, (createBitmap.getHeight() - tempBitmap.getHeight()) - (Aplicacion.instance.settings.scale * 9.0f), null);
                        tempBitmap.recycle();
                    }
                }
                // Saved even when mapaview is missing or empty, leaving the plain view capture.
                saveBitmap(view.getContext(), createBitmap, shotFormat);
            }
        } else {
            saveBitmap(view.getContext(), createBitmap, shotFormat);
        }
    }

    /**
     * Captures the map view plus view2 into one bitmap and decorates it with the info box: str is
     * the name, str2 the text for tv_coord_geo, str3 the text for tv_coord_grid, each shown or
     * hidden by a profile preference.
     */
    public static void captureMap(BitmapSource bitmapSource, View view, View view2, String str, String str2, String str3) {
        Bitmap captureBitmap = null;
        SharedPreferences nombre = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        boolean show_cont = nombre.getBoolean("shot_logo", true);
        // Every text line depends on shot_logo: when it is off, show_cont is false and the box is
        // not drawn at all.
        boolean show_name = show_cont && nombre.getBoolean("shot_name", true);
        boolean show_grid_coord = show_cont && nombre.getBoolean("shot_gridc", false);
        // The geo line is dropped when the grid line is shown with identical text, so the same
        // coordinates do not appear twice; str2 must be non-null when that comparison is reached
        // or equals throws.
        boolean show_grid_guide = show_cont && !(show_grid_coord && str2.equals(str3)) && nombre.getBoolean("shot_gridg", true);
        int shotFormat = PreferenceUtils.getInt(nombre, "shot_format", 0);
        boolean z = !Aplicacion.instance.settings.cursorFixed && nombre.getBoolean("dashboard_mueve_cursor", false);
        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
        if (view == null || view.getWidth() <= 0) {
            Aplicacion.instance.showToastResourceOnMain(R.string.screen_capture_ko, 1, 3);
            return;
        }
        Bitmap createBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.save();
        Bitmap tempBitmap = null;
        // A MosaicView paints straight into the result; any other view is rendered into its own
        // bitmap so it can be layered above the snapshot later.
        if (view instanceof MosaicView) {
            ((MosaicView) view).drawMosaic(canvas);
        } else {
            tempBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(tempBitmap));
        }
        canvas.restore();
        if (view2 != null && view2.getWidth() > 0 && view2.getHeight() > 0) {
            Bitmap tempBitmap2 = Bitmap.createBitmap(view2.getWidth(), view2.getHeight(), Bitmap.Config.ARGB_8888);
            view2.draw(new Canvas(tempBitmap2));
            captureBitmap = tempBitmap2;
        }
        if (bitmapSource != null) {
            // The locals are copied into finals because the lambda can capture only effectively
            // final variables, and tempBitmap is reassigned above.
            final Bitmap viewBitmap = tempBitmap;
            final Bitmap overlayBitmap = captureBitmap;
            bitmapSource.takeSnapshot(bitmap -> drawOverlays(canvas, viewBitmap, show_cont, view, str, str2, str3, show_name, show_grid_guide, show_grid_coord, z, overlayBitmap, createBitmap, shotFormat, bitmap));
            return;
        }
        // Without a snapshot source the same layering happens at once, with the view image at the
        // origin and view2 pinned to the bottom edge.
        if (tempBitmap != null) {
            canvas.drawBitmap(tempBitmap, 0.0f, 0.0f, null);
        }
        if (show_cont) {
            drawInfoBox(canvas, view, str, str2, str3, show_name, show_grid_guide, show_grid_coord, z);
        }
        if (captureBitmap != null) {
            canvas.drawBitmap(captureBitmap, 0.0f, createBitmap.getHeight() - captureBitmap.getHeight(), null);
        }
        if (captureBitmap != null) {
            captureBitmap.recycle();
        }
        if (tempBitmap != null) {
            tempBitmap.recycle();
        }
        saveBitmap(view.getContext(), createBitmap, shotFormat);
    }

    /**
     * Exposes the saved file through FileProvider and starts an ACTION_SEND intent with it; any
     * failure, including a context that is not an Activity and fails the cast, shows the error
     * toast instead.
     */
    public static void shareImage(Context context, File saved) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", saved);
        } catch (Exception exc) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 1, 3);
            return;
        }
        // The recipient comes from the profile's app_email preference, empty when unset.
        intent.putExtra("android.intent.extra.EMAIL", new String[]{ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("app_email", "")});
        intent.putExtra("android.intent.extra.SUBJECT", Aplicacion.instance.getString(R.string.share_capture));
        intent.putExtra("android.intent.extra.STREAM", uri);
        // 0x10000000 is FLAG_ACTIVITY_NEW_TASK and 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets
        // the receiving app open the content URI.
        intent.addFlags(268435456);
        intent.addFlags(1);
        try {
            ((Activity) context).startActivityForResult(intent, 808);
        } catch (Exception e2) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 1, 3);
        }
    }

    /**
     * Maps shot_format to an encoder: on API 30 and later 0 is JPEG, 1 PNG, 2 lossless WebP and
     * any other value lossy WebP; below API 30 those WebP variants are not available, so every
     * value but 0 gives PNG.
     */
    public static Bitmap.CompressFormat compressFormat(final int i) {
        Bitmap.CompressFormat compressFormat;
        if (Build.VERSION.SDK_INT >= 30) {
            compressFormat = i == 0 ? Bitmap.CompressFormat.JPEG : i == 1 ? Bitmap.CompressFormat.PNG : i == 2 ? Bitmap.CompressFormat.WEBP_LOSSLESS : Bitmap.CompressFormat.WEBP_LOSSY;
        } else {
            compressFormat = i == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        }
        return compressFormat;
    }

    /**
     * Runs on the worker pool: writes the bitmap at the given quality, announces success and posts
     * shareImage to the main thread. Try-with-resources closes the stream on both paths; any
     * exception, such as the file not opening, gives the failure toast.
     */
    public static void compressToFile(File saved, Bitmap screen, Bitmap.CompressFormat format, final int i, final Context context) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(saved)) {
            screen.compress(format, i, fileOutputStream);
            Aplicacion.instance.showToastResourceOnMain(R.string.screen_capture_ok, 1, 1);
            Aplicacion.instance.runOnMainThread(() -> shareImage(context, saved));
            // Recycled only after compress has fully written it out.
            screen.recycle();
        } catch (Exception fileNotFoundException) {
            Aplicacion.instance.showToastResourceOnMain(R.string.screen_capture_ko, 1, 3);
        }
    }

    /**
     * Builds a fresh bitmap the size of screen and stacks the snapshot, then the overlay, both
     * 9*scale above the bottom, and finally screen on top, so the rendered views cover the map
     * wherever they are opaque. A null snapshot returns without saving; otherwise all three inputs
     * are recycled here and the result in saveBitmap.
     */
    public static void mergeOverlay(final Bitmap screen, final Bitmap screenOverlay, final View view, final int i, final Bitmap screenCapture) {
        if (screenCapture == null) {
            return;
        }
        final Bitmap createBitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawBitmap(screenCapture, 0.0f, screen.getHeight() - screenCapture.getHeight() - (Aplicacion.instance.settings.scale * 9.0f), null);
        if (screenOverlay != null) {
            canvas.drawBitmap(screenOverlay, 0.0f, screen.getHeight() - screenOverlay.getHeight() - (Aplicacion.instance.settings.scale * 9.0f), null);
            screenOverlay.recycle();
        }
        canvas.drawBitmap(screen, 0.0f, 0.0f, null);
        screen.recycle();
        screenCapture.recycle();
        saveBitmap(view.getContext(), createBitmap, i);
    }

    /**
     * Lays out a detached view at its natural size and draws it into a new bitmap of that size; a
     * view that measures to zero width or height makes createBitmap throw.
     */
    public static Bitmap renderView(final View view) {
        // makeMeasureSpec(0, 0) is size 0 with mode UNSPECIFIED, letting the view take whatever
        // size its content asks for.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(measureSpec, measureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap captureBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(captureBitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return captureBitmap;
    }

    /**
     * Every capture goes to the same cache file, shared/OM_SCREENSHOT with an extension chosen
     * from shotFormat, so a new capture replaces the previous one. Compression at quality 95 runs
     * on the worker pool and this method returns at once; lossless formats ignore the quality
     * value.
     */
    public static void saveBitmap(final Context context, final Bitmap screen, final int shotFormat) {
        File file = new File(Aplicacion.instance.getCacheDir(), "shared/");
        file.mkdirs();
        File saved = new File(file, "OM_SCREENSHOT." + (shotFormat == 0 ? "jpg" : shotFormat == 1 ? "png" : "webp"));
        if (saved.exists()) {
            saved.delete();
        }
        Bitmap.CompressFormat format = compressFormat(shotFormat);
        Aplicacion.instance.getWorkerPool().execute(() -> compressToFile(saved, screen, format, 95, context));
    }

    public static void shareFile(Context context, File file) {
        shareImage(context, file);
    }

    /**
     * Inflates the capt_map layout, fills the name, grid and geo lines, hides each unwanted one
     * with GONE (8) rather than INVISIBLE so it takes no space, renders it with renderView and
     * draws it 10*scale in from the top-left corner. Any exception is swallowed, so the capture
     * goes on without the box.
     */
    public static void drawInfoBox(Canvas canvas, View view, String str, String str2, String str3, boolean z, boolean z2, boolean z3, boolean z4) {
        try {
            View inflate = View.inflate(view.getContext(), R.layout.capt_map, null);
            TextView textView = (TextView) inflate.findViewById(R.id.tv_name);
            textView.setVisibility(z ? 0 : 8);
            textView.setText(str);
            TextView textView2 = (TextView) inflate.findViewById(R.id.tv_coord_grid);
            textView2.setText(str3);
            textView2.setVisibility(z3 ? 0 : 8);
            TextView textView3 = (TextView) inflate.findViewById(R.id.tv_coord_geo);
            textView3.setText(str2);
            textView3.setVisibility(z2 ? 0 : 8);
            Bitmap capture = renderView(inflate);
            float f2 = Aplicacion.instance.settings.scale;
            canvas.drawBitmap(capture, f2 * 10.0f, 10.0f * f2, null);
        } catch (Exception e) {
        }
    }
}
