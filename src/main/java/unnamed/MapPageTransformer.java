package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page change of the map selector: the page leaving fades and shrinks a little while the next
 * slides in. mode 0 only fades.
 */
public class MapPageTransformer implements ViewPager2.PageTransformer {

    public static final float MIN_SCALE = 0.85f;
    public final int mode;

    public MapPageTransformer(int mode) {
        this.mode = mode;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        final float offset = Math.abs(position);
        page.setAlpha(1f - offset * 0.5f);
        if (mode != 0) {
            final float scale = Math.max(MIN_SCALE, 1f - offset * (1f - MIN_SCALE));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
