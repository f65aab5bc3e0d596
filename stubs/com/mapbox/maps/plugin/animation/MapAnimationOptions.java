// Plain stand-in for the Mapbox Maps SDK v10 (not served): MapAnimationOptions, duration and listener of a camera move.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;

public class MapAnimationOptions {
    private final String owner;
    private final Long duration;
    private final Long startDelay;
    private final TimeInterpolator interpolator;
    private final Animator.AnimatorListener animatorListener;

    private MapAnimationOptions(Builder b) {
        owner = b.owner;
        duration = b.duration;
        startDelay = b.startDelay;
        interpolator = b.interpolator;
        animatorListener = b.animatorListener;
    }

    public String getOwner() {
        return owner;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getStartDelay() {
        return startDelay;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public Animator.AnimatorListener getAnimatorListener() {
        return animatorListener;
    }

    public static class Builder {
        private String owner;
        private Long duration;
        private Long startDelay;
        private TimeInterpolator interpolator;
        private Animator.AnimatorListener animatorListener;

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder startDelay(long startDelay) {
            this.startDelay = startDelay;
            return this;
        }

        public Builder interpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public Builder animatorListener(Animator.AnimatorListener listener) {
            this.animatorListener = listener;
            return this;
        }

        public MapAnimationOptions build() {
            return new MapAnimationOptions(this);
        }
    }
}
