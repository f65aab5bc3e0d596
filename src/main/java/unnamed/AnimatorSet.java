/*
 * Groups ViewPropertyAnimatorCompat children so they start together with a shared duration,
 * interpolator and listener. While started is true, add and the setters change nothing. start
 * pushes the settings into each child, starts it, then sets started. childListener merges the
 * children's callbacks into one start and one end for the set's listener. Its reset clears
 * started, as cancel does, so the set can be set up and started again.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

public class AnimatorSet {

    /**
     * Children are started in list order by start. childListener counts their ends against this
     * list's size.
     */
    public final ArrayList<ViewPropertyAnimatorCompat> children = new ArrayList<>();
    public boolean started;
    public ViewPropertyAnimatorListener listener;
    public Interpolator interpolator;
    /**
     * -1 means no shared duration: start applies only values of 0 or more, so otherwise each child
     * keeps its own duration.
     */
    public long duration = -1;

    // Reports the first child start and the end of the last child to the set's listener
    public final ViewPropertyAnimatorListenerAdapter childListener = new ViewPropertyAnimatorListenerAdapter() {
        public int endedCount = 0;
        public boolean startDispatched = false;

        public void reset() {
            endedCount = 0;
            startDispatched = false;
            // Clearing started here is what lets add and the setters work again after the last
            // child ends.
            AnimatorSet.this.markStopped();
        }

        @Override
        public void onAnimationEnd(View v) {
            endedCount++;
            // children.size() is read at each end. With three children, only the third end reaches
            // the set's listener, and then the counters reset.
            if (endedCount == children.size()) {
                if (listener != null) {
                    // The set spans several views, so its listener gets null instead of one of
                    // them.
                    listener.onAnimationEnd(null);
                }
                reset();
            }
        }

        @Override
        public void onAnimationStart(View v) {
            // Only the first child start of a run is forwarded; later starts are dropped until
            // reset.
            if (!startDispatched) {
                startDispatched = true;
                if (listener != null) {
                    listener.onAnimationStart(null);
                }
            }
        }
    };

    public void markStopped() {
        started = false;
    }

    /**
     * Does nothing unless started, so a set that was never started or has already finished is left
     * alone.
     */
    public void cancel() {
        if (!started) {
            return;
        }

        for (ViewPropertyAnimatorCompat anim : children) {
            anim.cancel();
        }
        started = false;
    }

    public AnimatorSet add(ViewPropertyAnimatorCompat animator) {
        if (!started) {
            children.add(animator);
        }
        return this;
    }

    /**
     * Unlike add, this appends even while started. then's start delay is set to first's duration
     * as read now, so when both start together then begins as first ends: a first of 300 ms delays
     * then by 300 ms. start does not recompute this delay if it later applies a shared duration.
     */
    public AnimatorSet playAfter(ViewPropertyAnimatorCompat first, ViewPropertyAnimatorCompat then) {
        children.add(first);
        then.setStartDelay(first.getDuration());
        children.add(then);
        return this;
    }

    public AnimatorSet setDuration(long duration) {
        if (!started) {
            this.duration = duration;
        }
        return this;
    }

    public AnimatorSet setInterpolator(Interpolator interpolator) {
        if (!started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public AnimatorSet setListener(ViewPropertyAnimatorListener viewListener) {
        if (!started) {
            this.listener = viewListener;
        }
        return this;
    }

    public void start() {
        if (started) return;

        for (ViewPropertyAnimatorCompat animator : children) {
            if (duration >= 0) animator.setDuration(duration);
            if (interpolator != null) animator.setInterpolator(interpolator);
            // childListener replaces a child's listener only when the set has a listener of its
            // own.
            if (listener != null) animator.setListener(childListener);
            animator.start();
        }
        started = true;
    }
}
