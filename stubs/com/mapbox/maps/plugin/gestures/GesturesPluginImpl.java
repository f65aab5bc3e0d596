// Plain stand-in for the Mapbox Maps SDK v10 (not served): the gestures plugin; MapView reports touches here.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GesturesPluginImpl implements GesturesPlugin {
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    /**
     * The notify methods never read these flags, so listeners still hear drags and pinches with
     * scrolling or pinch zoom switched off, whereas the SDK does not run a gesture that is
     * disabled.
     */
    private boolean scrollEnabled = true;
    private boolean rotateEnabled = true;
    private boolean pitchEnabled = true;
    private boolean pinchToZoomEnabled = true;
    private boolean doubleTapToZoomInEnabled = true;

    /** Listeners are asked in order until one handles the click. */
    public void notifyClick(Point point) {
        for (OnMapClickListener l : clickListeners) {
            if (l.onMapClick(point)) return;
        }
    }

    public void notifyMoveBegin(float dx, float dy) {
        for (OnMoveListener l : moveListeners) l.onMoveBegin(new MoveGestureDetector(dx, dy));
    }

    public void notifyMove(float dx, float dy) {
        // The result of onMove is ignored here; in the SDK a listener that returns true consumes
        // the drag and the map does not pan.
        for (OnMoveListener l : moveListeners) l.onMove(new MoveGestureDetector(dx, dy));
    }

    public void notifyMoveEnd() {
        for (OnMoveListener l : moveListeners) l.onMoveEnd(new MoveGestureDetector(0f, 0f));
    }

    public void notifyScaleBegin(float factor) {
        for (OnScaleListener l : scaleListeners) l.onScaleBegin(new StandardScaleGestureDetector(factor));
    }

    public void notifyScale(float factor) {
        for (OnScaleListener l : scaleListeners) l.onScale(new StandardScaleGestureDetector(factor));
    }

    public void notifyScaleEnd(float factor) {
        for (OnScaleListener l : scaleListeners) l.onScaleEnd(new StandardScaleGestureDetector(factor));
    }

    @Override
    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    @Override
    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    @Override
    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    @Override
    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    @Override
    public void removeOnScaleListener(OnScaleListener listener) {
        scaleListeners.remove(listener);
    }

    @Override
    public boolean getScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean getRotateEnabled() {
        return rotateEnabled;
    }

    @Override
    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    @Override
    public boolean getPitchEnabled() {
        return pitchEnabled;
    }

    @Override
    public void setPitchEnabled(boolean enabled) {
        pitchEnabled = enabled;
    }

    @Override
    public boolean getPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    @Override
    public void setPinchToZoomEnabled(boolean enabled) {
        pinchToZoomEnabled = enabled;
    }

    @Override
    public boolean getDoubleTapToZoomInEnabled() {
        return doubleTapToZoomInEnabled;
    }

    @Override
    public void setDoubleTapToZoomInEnabled(boolean enabled) {
        doubleTapToZoomInEnabled = enabled;
    }
}
