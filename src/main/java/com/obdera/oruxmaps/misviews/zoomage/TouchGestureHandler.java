/*
 * Feeds touch events to a pinch detector and to a tap, scroll and fling detector that share one
 * listener object, so a single adapter receives every gesture callback.
 */
package com.obdera.oruxmaps.misviews.zoomage;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;
import unnamed.ScaleGestureCompat;

public class TouchGestureHandler {

    public final GestureDetectorCompat gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public TouchGestureHandler(final Context context, final GestureListenerAdapter listenerAdapter) {
        gestureDetector = new GestureDetectorCompat(context, listenerAdapter);
        gestureDetector.setOnDoubleTapListener(listenerAdapter);
        scaleDetector = new ScaleGestureDetector(context, listenerAdapter);
        ScaleGestureCompat.setQuickScale(scaleDetector, false);
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees each event first. The other detector is skipped while a pinch is
        // in progress, so no scroll, fling or tap callback fires mid-pinch. The result is true if
        // either detector consumed the event.
        boolean result = scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress())
            result |= gestureDetector.onTouchEvent(event);

        return result;
    }


    /**
     * Gives empty defaults for the press, tap-up and double-tap-event callbacks, so subclasses
     * need only write the remaining gesture, double-tap and scale callbacks.
     */
    public static abstract class GestureListenerAdapter implements
            GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener,
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(final MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            return false;
        }


    }
}
