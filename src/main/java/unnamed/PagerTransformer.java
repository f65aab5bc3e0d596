package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Page change animation of the tabbed screens. Mode 1: the leaving page fades and shrinks in place
 * while the next one slides over it (depth); any other mode slides pages plainly.
 */
public class PagerTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.75f;
    private final int mode;

    public PagerTransformer(int mode) {
        this.mode = mode;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (mode != 1 || position <= -1 || position > 1 || position <= 0) {
            page.setAlpha(position <= -1 || position > 1 ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }
        page.setAlpha(1 - position);
        page.setTranslationX(page.getWidth() * -position);
        float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
