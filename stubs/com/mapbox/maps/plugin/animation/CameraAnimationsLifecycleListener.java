// Plain stand-in for the Mapbox Maps SDK v10 (not served): told when camera animators start, end or are cancelled.
package com.mapbox.maps.plugin.animation;

import android.animation.ValueAnimator;

public interface CameraAnimationsLifecycleListener {
    void onAnimatorStarting(CameraAnimatorType type, ValueAnimator animator, String owner);

    void onAnimatorInterrupting(CameraAnimatorType type, ValueAnimator runningAnimator, String runningAnimatorOwner,
                                ValueAnimator newAnimator, String newAnimatorOwner);

    void onAnimatorEnding(CameraAnimatorType type, ValueAnimator animator, String owner);

    void onAnimatorCancelling(CameraAnimatorType type, ValueAnimator animator, String owner);
}
