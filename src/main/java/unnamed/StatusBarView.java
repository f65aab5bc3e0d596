package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdera.oruxmapsIGN.R;

/**
 * Small state icons in the map's status bar: following the GPS, navigating, coordinate grid, UTM
 * grid and locked touch. Each icon shows only while its state is on; dark icons on a light bar
 * and light icons on a dark one.
 */
public class StatusBarView {
    public static final int[] ICONS = {R.drawable.botones_mover_a, R.drawable.botones_navegacion_wpt,
            R.drawable.botones_grid, R.drawable.botones_grid_utm, R.drawable.botones_lock};

    public final LinearLayout bar;
    public final ImageView[] icons = new ImageView[ICONS.length];

    public StatusBarView(LinearLayout bar, boolean darkIcons) {
        this.bar = bar;
        int size = (int) (bar.getResources().getDisplayMetrics().density * 18.0F);
        int color = darkIcons ? 0xFF202020 : 0xFFF0F0F0;
        for (int i = 0; i < ICONS.length; i++) {
            ImageView icon = new ImageView(bar.getContext());
            icon.setImageResource(ICONS[i]);
            ImageViewTintCompat.setTintList(icon, ColorStateList.valueOf(color));
            icon.setVisibility(View.GONE);
            bar.addView(icon, new LinearLayout.LayoutParams(size, size));
            icons[i] = icon;
        }
    }

    public void refreshIcons(boolean following, boolean navigating, boolean grid, boolean utmGrid, boolean locked) {
        boolean[] on = {following, navigating, grid, utmGrid, locked};
        for (int i = 0; i < icons.length; i++) {
            icons[i].setVisibility(on[i] ? View.VISIBLE : View.GONE);
        }
    }
}
