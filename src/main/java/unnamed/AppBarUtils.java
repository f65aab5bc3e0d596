/*
 * Makes the status bar, the toolbar and the app bar transparent and lets the window's content draw
 * beneath the status bar.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Transparent bars: the map shows through the status bar, the toolbar and the app bar.
 */
public final class AppBarUtils {

    private AppBarUtils() {}

    public static void makeTransparent(Window window, Toolbar toolbar, AppBarLayout appBar) {
        window.setStatusBarColor(Color.TRANSPARENT);
        // The flags are ORed into the current visibility, so flags set earlier are kept.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (toolbar != null) toolbar.setBackgroundColor(Color.TRANSPARENT);
        if (appBar != null) {
            appBar.setBackgroundColor(Color.TRANSPARENT);
            // With zero elevation the app bar casts no shadow over the map.
            appBar.setElevation(0f);
        }
    }
}
