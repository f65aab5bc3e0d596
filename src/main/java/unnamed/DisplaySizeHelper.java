/*
 * Exposes Display.getRealSize through a shared singleton so a caller can fill a Point with the
 * display's full size.
 */
package unnamed;

import android.graphics.Point;
import android.view.Display;

public final class DisplaySizeHelper {
    public static final DisplaySizeHelper INSTANCE = new DisplaySizeHelper();

    public final void fetchRealSize(Display display, Point outSize) {
        display.getRealSize(outSize);
    }
}
