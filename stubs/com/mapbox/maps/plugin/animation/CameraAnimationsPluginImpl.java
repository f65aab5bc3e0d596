// Plain stand-in for the Mapbox Maps SDK v10 (not served): the camera animations plugin. Moves are ValueAnimators
// that step the MapboxMap camera linearly from where it is to the targets.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import com.mapbox.common.Cancelable;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CameraAnimationsPluginImpl implements CameraAnimationsPlugin {
    private final MapboxMap map;
    private final List<CameraAnimationsLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ValueAnimator> running = new CopyOnWriteArrayList<>();

    public CameraAnimationsPluginImpl(MapboxMap map) {
        this.map = map;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    /** Position along keyframes: fraction 0 is the first, 1 the last. */
    private static double along(double[] keys, float f) {
        if (keys.length == 1) return keys[0];
        float pos = f * (keys.length - 1);
        int i = Math.min(keys.length - 2, (int) pos);
        return lerp(keys[i], keys[i + 1], pos - i);
    }

    private ValueAnimator track(final ValueAnimator animator, final CameraAnimatorType type, final String owner) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                running.add(animator);
                for (CameraAnimationsLifecycleListener l : listeners) l.onAnimatorStarting(type, animator, owner);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (CameraAnimationsLifecycleListener l : listeners) l.onAnimatorCancelling(type, animator, owner);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(animator);
                for (CameraAnimationsLifecycleListener l : listeners) l.onAnimatorEnding(type, animator, owner);
            }
        });
        return animator;
    }

    /**
     * flyTo and easeTo both come here. Each given property is blended in a straight line, over 300
     * ms unless the options give a duration. The SDK's flyTo instead zooms out and back in along
     * an arc.
     */
    private Cancelable move(final CameraOptions target, MapAnimationOptions options) {
        final CameraState from = map.getCameraState();
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(options != null && options.getDuration() != null ? options.getDuration() : 300L);
        if (options != null && options.getStartDelay() != null) animator.setStartDelay(options.getStartDelay());
        if (options != null && options.getInterpolator() != null) animator.setInterpolator(options.getInterpolator());
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            CameraOptions.Builder b = new CameraOptions.Builder();
            if (target.getCenter() != null) {
                b.center(Point.fromLngLat(lerp(from.getCenter().longitude(), target.getCenter().longitude(), f),
                        lerp(from.getCenter().latitude(), target.getCenter().latitude(), f)));
            }
            if (target.getZoom() != null) b.zoom(lerp(from.getZoom(), target.getZoom(), f));
            if (target.getBearing() != null) b.bearing(lerp(from.getBearing(), target.getBearing(), f));
            if (target.getPitch() != null) b.pitch(lerp(from.getPitch(), target.getPitch(), f));
            if (target.getPadding() != null) b.padding(target.getPadding());
            map.setCamera(b.build());
        });
        // Lifecycle listeners hear of one CENTER animator even when zoom, bearing or pitch also
        // change, whereas the SDK reports a separate animator for each camera property it moves.
        track(animator, CameraAnimatorType.CENTER, options == null ? null : options.getOwner());
        if (options != null && options.getAnimatorListener() != null) animator.addListener(options.getAnimatorListener());
        animator.start();
        return animator::cancel;
    }

    @Override
    public Cancelable flyTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions) {
        return move(cameraOptions, animationOptions);
    }

    @Override
    public Cancelable flyTo(CameraOptions cameraOptions) {
        return move(cameraOptions, null);
    }

    @Override
    public Cancelable easeTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions) {
        return move(cameraOptions, animationOptions);
    }

    @Override
    public Cancelable easeTo(CameraOptions cameraOptions) {
        return move(cameraOptions, null);
    }

    @Override
    public void addCameraAnimationsLifecycleListener(CameraAnimationsLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeCameraAnimationsLifecycleListener(CameraAnimationsLifecycleListener listener) {
        listeners.remove(listener);
    }

    private interface Step {
        void apply(float fraction);
    }

    private ValueAnimator animator(CameraAnimatorType type, String owner, Function1<ValueAnimator, Unit> block, Step step) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(a -> step.apply((float) a.getAnimatedValue()));
        if (block != null) block.invoke(animator);
        return track(animator, type, owner);
    }

    @Override
    public ValueAnimator createCenterAnimator(final CameraAnimatorOptions<Point> options, Function1<ValueAnimator, Unit> block) {
        final List<Point> keys = new ArrayList<>();
        return animator(CameraAnimatorType.CENTER, options.getOwner(), block, f -> {
            if (keys.isEmpty()) {
                keys.add(options.getStartValue() != null ? options.getStartValue() : map.getCameraState().getCenter());
                for (Point p : options.getTargets()) keys.add(p);
            }
            double[] lon = new double[keys.size()];
            double[] lat = new double[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                lon[i] = keys.get(i).longitude();
                lat[i] = keys.get(i).latitude();
            }
            map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(along(lon, f), along(lat, f))).build());
        });
    }

    private double[] keys(CameraAnimatorOptions<Double> options, double current) {
        Double[] t = options.getTargets();
        double[] k = new double[t.length + 1];
        k[0] = options.getStartValue() != null ? options.getStartValue() : current;
        for (int i = 0; i < t.length; i++) k[i + 1] = t[i];
        return k;
    }

    @Override
    public ValueAnimator createZoomAnimator(final CameraAnimatorOptions<Double> options, Function1<ValueAnimator, Unit> block) {
        final double[][] k = new double[1][];
        return animator(CameraAnimatorType.ZOOM, options.getOwner(), block, f -> {
            if (k[0] == null) k[0] = keys(options, map.getCameraState().getZoom());
            map.setCamera(new CameraOptions.Builder().zoom(along(k[0], f)).build());
        });
    }

    /** With useShortestPath the bearing turns the short way round (350 to 10 goes through 0). */
    @Override
    public ValueAnimator createBearingAnimator(final CameraAnimatorOptions<Double> options, final boolean useShortestPath,
                                               Function1<ValueAnimator, Unit> block) {
        final double[][] k = new double[1][];
        return animator(CameraAnimatorType.BEARING, options.getOwner(), block, f -> {
            if (k[0] == null) {
                k[0] = keys(options, map.getCameraState().getBearing());
                if (useShortestPath) {
                    for (int i = 1; i < k[0].length; i++) {
                        double d = ((k[0][i] - k[0][i - 1]) % 360 + 540) % 360 - 180;
                        k[0][i] = k[0][i - 1] + d;
                    }
                }
            }
            map.setCamera(new CameraOptions.Builder().bearing(along(k[0], f)).build());
        });
    }

    @Override
    public ValueAnimator createPitchAnimator(final CameraAnimatorOptions<Double> options, Function1<ValueAnimator, Unit> block) {
        final double[][] k = new double[1][];
        return animator(CameraAnimatorType.PITCH, options.getOwner(), block, f -> {
            if (k[0] == null) k[0] = keys(options, map.getCameraState().getPitch());
            map.setCamera(new CameraOptions.Builder().pitch(along(k[0], f)).build());
        });
    }

    @Override
    public void playAnimatorsTogether(ValueAnimator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.start();
    }

    @Override
    public void playAnimatorsSequentially(ValueAnimator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animators);
        set.start();
    }

    @Override
    public void cancelAllAnimators() {
        for (ValueAnimator a : running) a.cancel();
    }
}
