package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page animation of the map's bottom pager. Mode 1 fades and shrinks the page leaving to the left
 * (depth); other modes slide plainly.
 */
public class PageTransition implements ViewPager2.PageTransformer {

    public final int mode;

    public PageTransition(int mode) {
        this.mode = mode;
    }

    @Override
    public void transformPage(View page, float position) {
        if (mode != 1 || position < -1 || position > 1) {
            page.setAlpha(position < -1 || position > 1 ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }
        if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            final float scale = 0.75f + 0.25f * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
