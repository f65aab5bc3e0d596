package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsHelper {

    /**
     * Returns a builder that starts from the given insets' values.
     */
    public static WindowInsets.Builder newBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
