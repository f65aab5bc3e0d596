// Plain stand-in for the Mapbox Maps SDK v10 (not served): CameraAnimationsPlugin, animated camera moves.
package com.mapbox.maps.plugin.animation;

import android.animation.ValueAnimator;

import com.mapbox.common.Cancelable;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * This stub declares a subset of the SDK's interface, which also has members such as
 * createAnchorAnimator, createPaddingAnimator, moveBy, scaleBy, rotateBy and pitchBy.
 */
public interface CameraAnimationsPlugin {
    Cancelable flyTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions);

    Cancelable flyTo(CameraOptions cameraOptions);

    Cancelable easeTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions);

    Cancelable easeTo(CameraOptions cameraOptions);

    void addCameraAnimationsLifecycleListener(CameraAnimationsLifecycleListener listener);

    void removeCameraAnimationsLifecycleListener(CameraAnimationsLifecycleListener listener);

    ValueAnimator createCenterAnimator(CameraAnimatorOptions<Point> options, Function1<ValueAnimator, Unit> block);

    ValueAnimator createZoomAnimator(CameraAnimatorOptions<Double> options, Function1<ValueAnimator, Unit> block);

    ValueAnimator createBearingAnimator(CameraAnimatorOptions<Double> options, boolean useShortestPath,
                                        Function1<ValueAnimator, Unit> block);

    ValueAnimator createPitchAnimator(CameraAnimatorOptions<Double> options, Function1<ValueAnimator, Unit> block);

    void playAnimatorsTogether(ValueAnimator... animators);

    void playAnimatorsSequentially(ValueAnimator... animators);

    void cancelAllAnimators();
}
