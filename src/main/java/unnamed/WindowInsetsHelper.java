/*
 * Static factories for WindowInsets.Builder: one starts empty, and the other starts from the
 * values of existing insets.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsHelper {

    public static WindowInsets.Builder newBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static android.view.WindowInsets.Builder newBuilder()
    {
        return new android.view.WindowInsets.Builder();
    }
}
