package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The pixel format bitmaps are decoded to, chosen once at start from the device's memory: 16-bit
 * on low-memory devices, 32-bit otherwise.
 */
public final class DecodeConfig {
    public static Bitmap.Config config = Bitmap.Config.ARGB_8888;

    private DecodeConfig() {
    }

    public static void init(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        config = am != null && am.isLowRamDevice() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }
}
