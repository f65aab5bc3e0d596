package unnamed;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.bytehamster.lib.preferencesearch.ui.RevealAnimationSetting;

public abstract class AnimationHelper {

    public static void fadeBackground(View view, int bgColorStart, int bgColorEnd, int duration) {
        animateBackgroundColor(view, bgColorStart, bgColorEnd, duration);
    }

    public static int getBackgroundColor(View view) {
        Drawable back = view.getBackground();
        if(back instanceof ColorDrawable) {
            return ((ColorDrawable)back).getColor();
        }
        // Non-color backgrounds give 0, so a fade back to them ends fully transparent.
        return 0;
    }



    public static void revealOnLayout(final Context context, final View view, final RevealAnimationSetting settings) {
        int color = settings.d();
        int bgcolor = AnimationHelper.getBackgroundColor(view);

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View vi, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Removed on the first layout so the reveal runs only once, after the view has
                    // a size.
                    vi.removeOnLayoutChangeListener(this);
                    view.setVisibility(View.VISIBLE);
                    int cx = settings.a();
                    int cy = settings.c();
                    int radious = settings.f();
                    int kenh = settings.e();

                    int dur = context.getResources().getInteger(android.R.integer.config_longAnimTime);

                    // The end radius is the square root of f squared plus e squared. For example,
                    // 300 and 400 give 500.
                    Animator animator =
                            ViewAnimationUtils.createCircularReveal(vi, cx, cy,0,
                                    (float) Math.sqrt(radious*radious+kenh*kenh));

                    animator.setDuration(dur);

                    animator.setInterpolator(new EaseInterpolator());

                    animator.start();
                    // The background fades from the settings color back to the view's earlier
                    // color, over the same duration as the reveal.
                    fadeBackground(view, color, bgcolor, dur);
                }
            });
    }

    /*
     This function will do the heavy lifting of calling the values
     from the argb evaluator.
     */
    public static void animateBackgroundColor(View view, int fromColorValue, int toColorValue, int duration) {
        final ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(fromColorValue, toColorValue);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator blends each channel separately and yields a boxed int color.
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }
}
