// Plain stand-in for the Mapbox Maps SDK v10 (not served): receives positions and bearings for the puck.
package com.mapbox.maps.plugin.locationcomponent;

import android.animation.ValueAnimator;

import com.mapbox.geojson.Point;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface LocationConsumer {
    void onLocationUpdated(Point[] location, Function1<ValueAnimator, Unit> options);

    void onBearingUpdated(double[] bearing, Function1<ValueAnimator, Unit> options);

    void onPuckLocationAnimatorDefaultOptionsUpdated(Function1<ValueAnimator, Unit> options);

    void onPuckBearingAnimatorDefaultOptionsUpdated(Function1<ValueAnimator, Unit> options);
}
