// Small working replacement for AppIntro 6 (not served): the page change animations.
package com.github.appintro;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public abstract class AppIntroPageTransformerType implements ViewPager2.PageTransformer {

    /** The page leaving slides out while the next one grows from behind. */
    public static final class Depth extends AppIntroPageTransformerType {
        public static final Depth INSTANCE = new Depth();

        private Depth() {
        }

        @Override
        public void transformPage(View page, float position) {
            if (position <= 0f) {
                page.setAlpha(1f);
                page.setTranslationX(0f);
                page.setScaleX(1f);
                page.setScaleY(1f);
            } else if (position <= 1f) {
                float scale = 0.75f + 0.25f * (1f - position);
                page.setAlpha(1f - position);
                page.setTranslationX(page.getWidth() * -position);
                page.setScaleX(scale);
                page.setScaleY(scale);
            } else {
                page.setAlpha(0f);
            }
        }
    }

    /** Pages fade into each other. */
    public static final class Fade extends AppIntroPageTransformerType {
        public static final Fade INSTANCE = new Fade();

        private Fade() {
        }

        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
        }
    }
}
