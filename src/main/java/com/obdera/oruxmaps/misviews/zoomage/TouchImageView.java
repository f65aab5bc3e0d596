/*
 * Shows a drawable through one matrix that pinch, drag, fling and double-tap gestures edit, and
 * draws a list of markers over the image's on-screen rectangle. Touch events go to a
 * TouchGestureHandler whose anonymous listener reads the matrix into cached scale and translation
 * fields and bounds the change with the static clamping helpers. It then applies that change to
 * the matrix, recomputes the image bounds and schedules a redraw. Double-tap and the end of a
 * pinch animate toward a target with ZoomAnimation, and a fling drives FlingAnimation from a
 * FlingScroller. Each draw hands the matrix to the superclass and then paints every overlay
 * against the current bounds. A change of measured size, or a new non-null drawable, re-centers
 * the image at its fit-to-view scale.
 */
package com.obdera.oruxmaps.misviews.zoomage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.FlingScroller;
import unnamed.ImageMarker;
import androidx.core.view.ViewCompat;

public class TouchImageView extends MyView {

    /**
     * Last drawable passed to setImageDrawable. It is compared by reference, so setting the same
     * drawable again does not re-center.
     */
    public Drawable drawable;
    /**
     * Intrinsic size of the drawable in pixels, or 0 after a null drawable. The on-screen size is
     * this value times scale.
     */
    public int intrinsicWidth;
    public int intrinsicHeight;
    /**
     * Copies from imageMatrix made by readMatrixValues. They are stale until it runs, which is why
     * every gesture handler and animation frame calls refreshValues first. scale comes from
     * MSCALE_X only, and every scale the gestures post is uniform.
     */
    public float transX;
    public float transY;
    public float scale;
    /**
     * The transform that all gestures edit. The superclass is handed it only in onDraw, so a
     * change shows after the next invalidate.
     */
    public final Matrix imageMatrix = new Matrix();
    /**
     * Scratch array shared by readMatrixValues, computeImageBounds and ZoomAnimation. Each of them
     * fills it from imageMatrix before reading it.
     */
    public final float[] matrixValues = new float[9];
    /**
     * On-screen rectangle of the scaled image. It is passed to each overlay's draw and read by
     * getXYCenter.
     */
    public final RectF imageBounds = new RectF();
    /**
     * Upper zoom limit. It also caps the fit scale, so with the default of 1.0 a small image stays
     * at native size instead of filling the view.
     */
    public float maxScale = 1.0f;
    public final FlingScroller flingScroller = new FlingScroller();
    public final ArrayList<ImageMarker> overlays = new ArrayList<>();

    public final TouchGestureHandler gestureHandler;

    /**
     * Pinch focus from the previous onScale event. It is null right after onScaleBegin, so the
     * first scale event of a pinch scales without panning.
     */
    public Float lastFocusX;
    public Float lastFocusY;

    /**
     * Set when the post-pinch settle animation starts, and while set onScroll and onFling return
     * at once. Only clearAnimation sets it back to false.
     */
    public boolean scrollLocked;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TouchGestureHandler.GestureListenerAdapter listenerAdapter = new TouchGestureHandler.GestureListenerAdapter() {

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                return TouchImageView.this.performClick();
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                TouchImageView.this.performLongClick();
            }

            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {
                // Forgets the focus of any earlier pinch, so that focus cannot turn into a sudden
                // pan.
                lastFocusX = null;
                lastFocusY = null;
                return true;
            }

            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // Each event clamps the focus to the image's span and pans by how far the focus
                // moved since the last event, bounded to the allowed range. It then scales about
                // the clamped focus by a factor that keeps the scale between the fit scale and
                // maxScale.
                refreshValues(TouchImageView.this);

                final float deltaScale = detector.getScaleFactor();

                final float imageWidth = getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this);
                final float imageHeight = getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this);

                final float clampedFocusX = TouchImageView.clampFocusTranslation(
                        getMeasuredWidth(), imageWidth, getTransX(TouchImageView.this), detector.getFocusX());

                final float clampedFocusY = TouchImageView.clampFocusTranslation(
                        getMeasuredHeight(), imageHeight, getTransY(TouchImageView.this), detector.getFocusY());

                if (getLastFocusX(TouchImageView.this) != null && getLastFocusY(TouchImageView.this) != null) {

                    final float transX = TouchImageView.boundTranslateDelta(
                            getMeasuredWidth(),
                            imageWidth,
                            getTransX(TouchImageView.this),
                            clampedFocusX - getLastFocusX(TouchImageView.this));

                    final float transY = TouchImageView.boundTranslateDelta(
                            getMeasuredHeight(),
                            imageHeight,
                            getTransY(TouchImageView.this),
                            clampedFocusY - getLastFocusY(TouchImageView.this));

                    if (transX != 0 || transY != 0) {
                        getDisplayMatrix(TouchImageView.this).postTranslate(transX, transY);
                    }
                }

                final float clampedScale = TouchImageView.clampFocusScale(
                        TouchImageView.minScaleOf(TouchImageView.this), getMaxScale(TouchImageView.this), getScale(TouchImageView.this), deltaScale);

                getDisplayMatrix(TouchImageView.this).postScale(
                        clampedScale,
                        clampedScale,
                        clampedFocusX,
                        clampedFocusY
                );

                // The bounds must follow every matrix change because overlays and getXYCenter read
                // them.
                updateImageBounds(TouchImageView.this, getMatrixValues(TouchImageView.this));
                setLastFocusX(TouchImageView.this, clampedFocusX);
                setLastFocusY(TouchImageView.this, clampedFocusY);
                // Cancels a running zoom or fling animation, whose next frame would overwrite this
                // change, and also clears scrollLocked.
                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);

                return true;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
                // After a pinch, any translation left outside the allowed range is animated back
                // over 200 ms at the current scale. Offsets under one pixel on both axes are left
                // as they are.
                refreshValues(TouchImageView.this);

                final float imageWidth = getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this);
                final float imageHeight = getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this);

                final float deltaX = TouchImageView.settleDelta(
                        getMeasuredWidth(), imageWidth, getTransX(TouchImageView.this));

                final float deltaY = TouchImageView.settleDelta(
                        getMeasuredHeight(), imageHeight, getTransY(TouchImageView.this));

                if (Math.abs(deltaX) < 1 && Math.abs(deltaY) < 1) return;

                final float transX = getTransX(TouchImageView.this) + deltaX;
                final float transY = getTransY(TouchImageView.this) + deltaY;

                clearAnimation();
                final ZoomAnimation zoomAnimation = new ZoomAnimation(getScale(TouchImageView.this), transX, transY);
                zoomAnimation.setDuration(200);
                startAnimation(zoomAnimation);
                // Blocks onScroll and onFling until the next clearAnimation, so they do not move
                // the matrix while the settle animation runs.
                setScrollLocked(TouchImageView.this, true);
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                if (isScrollLocked(TouchImageView.this)) return false;

                refreshValues(TouchImageView.this);

                final float imageWidth = getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this);
                final float imageHeight = getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this);

                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to get the image's movement. limitEdgeDelta only drops movement that
                // would push an image already off screen further away. It does not clamp to the
                // fit range the way pinching does.
                final float deltaX = TouchImageView.limitEdgeDeltaOf(TouchImageView.this,
                        getMeasuredWidth(), imageWidth, getTransX(TouchImageView.this), -distanceX);

                final float deltaY = TouchImageView.limitEdgeDeltaOf(TouchImageView.this,
                        getMeasuredHeight(), imageHeight, getTransY(TouchImageView.this), -distanceY);

                getDisplayMatrix(TouchImageView.this).postTranslate(deltaX, deltaY);

                updateImageBounds(TouchImageView.this, getMatrixValues(TouchImageView.this));
                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);

                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                if (isScrollLocked(TouchImageView.this)) return false;

                refreshValues(TouchImageView.this);

                // Fling bounds for each axis: when the scaled image is smaller than the view, both
                // bounds equal the centering offset (view - image) / 2; otherwise the range runs
                // from view - image to 0. Example: view 1000 and image 1600 give -300, which is
                // not positive, so the bounds are -600 and 0. A 600 image gives 200 for both.
                final float measuredWidth = getMeasuredWidth();
                final float startX = getTransX(TouchImageView.this);
                final float maxStartX = ((measuredWidth - getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) > 0 ?
                        ((measuredWidth - getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) :
                        measuredWidth - getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this);
                final float minStartX = ((measuredWidth - getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) > 0 ?
                        ((measuredWidth - getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) : 0;

                final float measuredHeight = getMeasuredHeight();
                final float startY = getTransY(TouchImageView.this);
                final float maxStartY = ((measuredHeight - getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) > 0 ?
                        ((measuredHeight - getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) :
                        measuredHeight - getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this);
                final float minStartY = ((measuredHeight - getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) > 0 ?
                        ((measuredHeight - getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this)) / 2) : 0;

                // Values are rounded to whole pixels for the scroller. Its getDuration sets the
                // animation length, and the linear interpolator makes interpolatedTime the elapsed
                // fraction that FlingAnimation passes to update.
                getFlingScroller(TouchImageView.this).fling(
                        Math.round(startX),
                        Math.round(startY),
                        Math.round(velocityX),
                        Math.round(velocityY),
                        Math.round(maxStartX),
                        Math.round(minStartX),
                        Math.round(maxStartY),
                        Math.round(minStartY)
                );

                clearAnimation();
                final FlingAnimation flingAnimation = new FlingAnimation();
                flingAnimation.setDuration(getFlingScroller(TouchImageView.this).getDuration());
                flingAnimation.setInterpolator(new LinearInterpolator());
                startAnimation(flingAnimation);

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                refreshValues(TouchImageView.this);

                // Toggles the zoom: when zoomed in past the fit scale it returns to the fit scale,
                // and otherwise it goes to maxScale.
                final float targetScale = (getScale(TouchImageView.this) > minScaleOf(TouchImageView.this) ?
                        minScaleOf(TouchImageView.this) : getMaxScale(TouchImageView.this));

                // Keeps the tapped image point under the finger, using new translation = tap -
                // (tap - translation) * target / scale. Example: tap x 300, transX 100, scale 1
                // and target 2 give 300 - 200 * 2 = -100, and image point 200 lands at -100 + 200
                // * 2 = 300.
                final float focusX = event.getX() -
                        (event.getX() - getTransX(TouchImageView.this)) * (targetScale / getScale(TouchImageView.this));

                final float focusY = event.getY() -
                        (event.getY() - getTransY(TouchImageView.this)) * (targetScale / getScale(TouchImageView.this));

                final float transX = focusX + limitEdgeDeltaOf(TouchImageView.this, getMeasuredWidth(), getIntrinsicWidth2(TouchImageView.this) * targetScale, focusX, 0);
                final float transY = focusY + limitEdgeDeltaOf(TouchImageView.this, getMeasuredHeight(), getIntrinsicHeight2(TouchImageView.this) * targetScale, focusY, 0);

                clearAnimation();
                // Over 300 ms, ZoomAnimation moves from the current scale and translation to these
                // targets.
                final ZoomAnimation zoomAnimation = new ZoomAnimation(targetScale, transX, transY);
                zoomAnimation.setDuration(300);
                startAnimation(zoomAnimation);

                return true;
            }
        };

        gestureHandler = new TouchGestureHandler(context, listenerAdapter);

        // MATRIX makes ImageView draw through the image matrix, which onDraw supplies from
        // imageMatrix.
        super.setScaleType(ScaleType.MATRIX);
    }

    /**
     * Thin wrapper over clampTranslation. onScale uses it to keep the pinch focus on the image.
     */
    public static float clampFocusTranslation(final float viewportSize, final float imageSize,
            final float currentTranslation, final float focus) {
        float clampedFocus = TouchImageView.clampTranslation(viewportSize, imageSize, currentTranslation, focus);
        return clampedFocus;
    }


    public static float clampFocusScale(final float minScale, final float maxScale, final float currentScale, final float deltaScale) {
        return TouchImageView.clampScale(minScale, maxScale, currentScale, deltaScale);
    }


    public static float boundTranslateDelta(final float viewportSize, final float imageSize,
            final float currentTranslation, final float focusDelta) {
        return TouchImageView.computeTranslateDelta(viewportSize, imageSize, currentTranslation, focusDelta);
    }


    /**
     * Positive direction is true while the image's far edge extends past the view's far edge.
     * Negative direction is true while its near edge is past the view's near edge. Zero always
     * returns false. Rounding ignores sub-pixel overhang.
     */
    public static boolean canScrollAlong(final float viewportSize, final float imageSize,
            final float currentTranslation, final int direction) {

        // Example: viewport 1000 and image 1500.4, which rounds to 1500, give a threshold of -500.
        // A translation of -499.6 rounds to -500, which is not greater, so positive scrolling
        // reports false.
        if (direction > 0)
            return Math.round(currentTranslation) > viewportSize - Math.round(imageSize);
        else if (direction < 0)
            return Math.round(currentTranslation) < 0;

        return false;
    }


    public static float clampTranslation(final float viewportSize, final float imageSize,
            final float currentTranslation, final float focusTranslation) {
        // Pulls a focus coordinate onto the image's span when the image falls short of a view
        // edge. Example: viewport 1000 and image 600 at translation 200 turn focus 100 into 200
        // and focus 900 into 800. A focus between 200 and 800 is kept.
        float clamped = focusTranslation;
        if (currentTranslation > 0 && focusTranslation < currentTranslation)
            clamped = currentTranslation;
        else if (currentTranslation < viewportSize - imageSize && focusTranslation > currentTranslation + imageSize)
            clamped = currentTranslation + imageSize;
        return clamped;
    }


    public static float clampScale(final float minScale, final float maxScale,
            final float currentScale, final float deltaScale) {
        // Returns a factor, not the new scale, chosen so that currentScale * factor stays inside
        // [minScale, maxScale]. Example: min 0.5, max 2, current 1.5 and delta 2 would give 3, so
        // the factor becomes 2 / 1.5, about 1.33.
        float changed = deltaScale;

        final float updatedScale = currentScale * changed;

        if (updatedScale < minScale)
            changed = minScale / currentScale;
        else if (updatedScale > maxScale)
            changed = maxScale / currentScale;
        return changed;
    }


    // Limits a pan delta so the translation stays inside the range allowed for the image size.
    public static float computeTranslateDelta(final float viewportSize, final float imageSize,
            final float currentTranslation, final float focusDelta) {

        // Allowed translation range: an image narrower than the view must stay fully inside it,
        // [0, view - image], and a wider one must cover it, [view - image, 0].
        final float minCoordinate = viewportSize > imageSize ?
                0 : viewportSize - imageSize;

        final float maxCoordinate = viewportSize > imageSize ?
                viewportSize - imageSize - 0 : 0;

        // Outside the range, only movement back toward it passes, capped at the far bound. Inside
        // the range the delta is clamped to it, and movement further out yields 0. Example: view
        // 1000 and image 1500 give [-500, 0], and at -100 a delta of -600 would reach -700, so
        // -400 is returned.
        float clampedDelta = 0;
        if (currentTranslation < minCoordinate && focusDelta > 0) {
            if (currentTranslation + focusDelta > maxCoordinate) {
                clampedDelta = maxCoordinate - currentTranslation;
            } else {
                clampedDelta = focusDelta;
            }
        } else if (currentTranslation > maxCoordinate && focusDelta < 0) {
            if (currentTranslation + focusDelta < minCoordinate) {
                clampedDelta = minCoordinate - currentTranslation;
            } else {
                clampedDelta = focusDelta;
            }
        } else if (currentTranslation > minCoordinate && currentTranslation < maxCoordinate) {
            final float updated = currentTranslation + focusDelta;
            if (updated < minCoordinate) {
                clampedDelta = minCoordinate - currentTranslation;
            } else if (updated > maxCoordinate) {
                clampedDelta = maxCoordinate - currentTranslation;
            } else {
                clampedDelta = focusDelta;
            }
        }
        return clampedDelta;
    }

    // Delta that moves the translation back into the range used by computeTranslateDelta.
    private static float settleDelta(final float viewportSize, final float imageSize,
            final float currentTranslation) {
        // Example: view 1000 and image 600 give [0, 400]. At -50 the result is +50, at 430 it is
        // -30, and anywhere inside the range it is 0.
        final float minCoordinate = viewportSize > imageSize ? 0 : viewportSize - imageSize;
        final float maxCoordinate = viewportSize > imageSize ? viewportSize - imageSize : 0;
        return Math.max(minCoordinate, Math.min(maxCoordinate, currentTranslation)) - currentTranslation;
    }

    // Drops a delta that would move an image already outside the viewport further away.
    public final float limitEdgeDelta(final float viewportSize, final float imageSize,
            final float currentTranslation, final float focusDelta) {
        float deltaTranslation = focusDelta;

        // The thresholds are the view edges themselves. Example: view 1000 and image 800 at
        // translation 1100 turn a move of +20 into 0, while a move of -20 passes through.
        if (currentTranslation > viewportSize && deltaTranslation > 0)
            deltaTranslation = 0;
        else if (deltaTranslation < 0 && currentTranslation + imageSize < 0)
            deltaTranslation = 0;

        return deltaTranslation;
    }

    private float getMinScale() {
        // Fit-inside scale. Example: a 1000x500 view with a 2000x2000 image gives min(0.5, 0.25) =
        // 0.25. A 200x100 image gives 5, which is capped at maxScale.
        float scale = Math.min((float) getMeasuredWidth() / (float) intrinsicWidth,
                (float) getMeasuredHeight() / (float) intrinsicHeight);

        if (scale > maxScale)
            scale = maxScale;
        return scale;
    }


    public final void readMatrixValues() {
        imageMatrix.getValues(matrixValues);

        scale = matrixValues[Matrix.MSCALE_X];
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
    }


    public final void centerImage() {

        // Rebuilds the matrix from scratch and discards any zoom or pan: fit scale first, then
        // centering. Example: a 1000x500 view with a 2000x2000 image gives scale 0.25, renders
        // 500x500 and translates by (250, 0).
        imageMatrix.reset();

        final float scale = getMinScale();
        imageMatrix.postScale(scale, scale);


        float[] transformationMatrixValues = new float[9];
        imageMatrix.getValues(transformationMatrixValues);

        final float imageRenderedWidth = intrinsicWidth * scale;
        final float horizontalTrans = (getMeasuredWidth() - imageRenderedWidth) / 2;

        final float imageRenderedHeight = intrinsicHeight * scale;
        final float verticalTrans = (getMeasuredHeight() - imageRenderedHeight) / 2;

        imageMatrix.postTranslate(horizontalTrans, verticalTrans);

        computeImageBounds(matrixValues);
        invalidate();
    }


    public final void computeImageBounds(final float[] matrixValues) {
        // Without a drawable, the previous bounds stay as they are.
        if (getDrawable() == null) return;

        // Refills the shared array from imageMatrix. Every caller passes that same array, so the
        // rectangle below reflects the current matrix.
        imageMatrix.getValues(this.matrixValues);

        imageBounds.set(
                matrixValues[Matrix.MTRANS_X],
                matrixValues[Matrix.MTRANS_Y],
                matrixValues[Matrix.MTRANS_X] + getDrawable().getIntrinsicWidth() * matrixValues[Matrix.MSCALE_X],
                matrixValues[Matrix.MTRANS_Y] + getDrawable().getIntrinsicHeight() * matrixValues[Matrix.MSCALE_Y]
        );
    }

    @Override
    public void addOverlay(final ImageMarker overlay) {
        overlays.add(overlay);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        // The cached fields are re-read because scroll checks can arrive outside any gesture
        // handler.
        readMatrixValues();
        return TouchImageView.canScrollAlong(getMeasuredWidth(), intrinsicWidth * scale, transX, direction);
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        readMatrixValues();
        return TouchImageView.canScrollAlong(getMeasuredHeight(), intrinsicHeight * scale, transY, direction);
    }

    @Override
    public void clearAnimation() {
        // Besides cancelling the animation, this is the only place scrollLocked is reset, so every
        // path that calls it also unlocks scrolling.
        super.clearAnimation();
        scrollLocked = false;
    }

    @Override
    public boolean removeOverlay(Object identifier) {
        boolean removed = false;
        Iterator it = overlays.iterator();
        while (it.hasNext()) {
            ImageMarker temp = (ImageMarker) it.next();
            // Matches by reference (==) on getId, so the identifier must be the same object, not
            // just an equal one. Only the first match is removed.
            if (temp.getId() == identifier) {
                it.remove();
                removed = true;
                break;
            }
        }
        return removed;
    }

    @Override
    public void clearOverlays() {
        overlays.clear();
    }

    @Override
    public int getImageHeight() {
        return intrinsicHeight;
    }

    @Override
    public Matrix getImageMatrix() {
        return imageMatrix;
    }

    @Override
    public int getImageWidth() {

        return intrinsicWidth;
    }

    @Override
    public List<ImageMarker> getOverlays() {
        // Read-only view backed by the live list, so it shows later add and remove calls.
        return Collections.unmodifiableList(overlays);
    }

    @Override
    public float[] getXYCenter() {
        // Fraction of the image's width and height at the view's center: 0 at the image's left or
        // top, 1 at its right or bottom. Example: bounds left -100 and width 400 in a 200-wide
        // view give (100 + 100) / 400 = 0.5. getWidth() / 2 is integer division.
        float x = (-imageBounds.left + getWidth() / 2) / imageBounds.width();
        float y = (-imageBounds.top + getHeight() / 2) / imageBounds.height();
        return new float[]{x, y};
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Hands the matrix to the superclass before drawing, so the image and the overlays use the
        // same transform. Overlays are painted on top in list order.
        super.setImageMatrix(imageMatrix);
        super.onDraw(canvas);
        for (ImageMarker overlay : overlays) {
            overlay.draw(canvas, imageBounds);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Sizes are captured before measuring so that only a real size change re-centers. Such a
        // change resets any zoom and pan, including the first non-zero measure after 0x0.
        final int currentWidth = getMeasuredWidth();
        final int currentHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (currentWidth != getMeasuredWidth() || currentHeight != getMeasuredHeight())
            centerImage();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Always claims the event, so the view keeps receiving the rest of the gesture even when
        // no detector consumed the down event.
        gestureHandler.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(final Drawable newDrawable) {
        super.setImageDrawable(newDrawable);

        // Setting the same drawable again keeps the current zoom. A new one resets to
        // fit-and-center, and null zeroes the intrinsic size without re-centering.
        if (drawable != newDrawable) {
            this.drawable = newDrawable;
            if (newDrawable != null) {
                intrinsicWidth = newDrawable.getIntrinsicWidth();
                intrinsicHeight = newDrawable.getIntrinsicHeight();
                centerImage();
            } else {
                intrinsicWidth = 0;
                intrinsicHeight = 0;
            }
        }
    }

    @Override
    public void setImageMatrix(Matrix newMatrix) {

        // A null matrix is treated as identity. The bounds are recomputed even when the matrix did
        // not change.
        if (newMatrix == null) newMatrix = new Matrix();

        if (!imageMatrix.equals(newMatrix)) {
            imageMatrix.set(newMatrix);
            invalidate();
        }

        computeImageBounds(matrixValues);
    }

    @Override
    public void setMaxScale(final float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void setOverlays(ArrayList<ImageMarker> overlays) {
        // Copies the elements rather than keeping the caller's list. A null list makes addAll
        // throw after the current overlays have already been cleared.
        this.overlays.clear();
        this.overlays.addAll(overlays);
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Matrix is the only mode because every gesture works by editing imageMatrix.
        if (scaleType != ScaleType.MATRIX)
            throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");

        super.setScaleType(scaleType);
    }

    /**
     * Animates scale and translation from the values captured at construction to fixed targets, as
     * interpolatedTime runs from 0 to 1.
     */
    public class ZoomAnimation extends Animation {

        public float startScale;
        public float startTransX;
        public float startTransY;

        public float targetScale;
        public float targetTransX;
        public float targetTransY;

        public ZoomAnimation(final float targetScale, final float targetTransX, final float targetTransY) {
            super();

            // Start values are taken when the animation is created, not when it begins running.
            refreshValues(TouchImageView.this);

            this.startScale = getScale(TouchImageView.this);
            this.startTransX = getTransX(TouchImageView.this);
            this.startTransY = getTransY(TouchImageView.this);

            this.targetScale = targetScale;
            this.targetTransX = targetTransX;
            this.targetTransY = targetTransY;
        }

        @Override
        public void applyTransformation(final float interpolatedTime, final Transformation t) {
            refreshValues(TouchImageView.this);

            // The last frame writes the targets straight into the matrix, so rounding from the
            // step-by-step frames cannot leave it slightly off.
            if (interpolatedTime >= 1.0f) {
                getDisplayMatrix(TouchImageView.this).getValues(getMatrixValues(TouchImageView.this));
                getMatrixValues(TouchImageView.this)[Matrix.MSCALE_X] = targetScale;
                getMatrixValues(TouchImageView.this)[Matrix.MSCALE_Y] = targetScale;
                getMatrixValues(TouchImageView.this)[Matrix.MTRANS_X] = targetTransX;
                getMatrixValues(TouchImageView.this)[Matrix.MTRANS_Y] = targetTransY;
                getDisplayMatrix(TouchImageView.this).setValues(getMatrixValues(TouchImageView.this));

            } else {
                // Other frames scale about the origin by the ratio of the interpolated scale to
                // the current one, then translate by whatever is still needed to reach the
                // interpolated translation. Example: start 1, target 2 and time 0.5 give 1.5, and
                // at a current scale of 1.2 the matrix is scaled by 1.25.
                final float nextScale = startScale + (targetScale - startScale) * interpolatedTime;
                final float normalizedScale = nextScale / getScale(TouchImageView.this);
                getDisplayMatrix(TouchImageView.this).postScale(normalizedScale, normalizedScale);
                getDisplayMatrix(TouchImageView.this).getValues(getMatrixValues(TouchImageView.this));

                final float nextTranslateX = getMatrixValues(TouchImageView.this)[Matrix.MTRANS_X];
                final float nextTranslateY = getMatrixValues(TouchImageView.this)[Matrix.MTRANS_Y];

                final float deltaTransX = startTransX + (targetTransX - startTransX) * interpolatedTime - nextTranslateX;
                final float deltaTransY = startTransY + (targetTransY - startTransY) * interpolatedTime - nextTranslateY;
                getDisplayMatrix(TouchImageView.this).postTranslate(deltaTransX, deltaTransY);
            }

            updateImageBounds(TouchImageView.this, getMatrixValues(TouchImageView.this));
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    public class FlingAnimation extends Animation {

        public FlingAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame advances the scroller to the elapsed fraction and moves the matrix to the
            // scroller's position. On an axis where the image is already wholly past a view edge,
            // a step further out is dropped, the same rule limitEdgeDelta applies.
            getFlingScroller(TouchImageView.this).update(interpolatedTime);
            refreshValues(TouchImageView.this);

            float deltaX = getFlingScroller(TouchImageView.this).getCurrX() - getTransX(TouchImageView.this);
            float deltaY = getFlingScroller(TouchImageView.this).getCurrY() - getTransY(TouchImageView.this);
            if (getTransX(TouchImageView.this) > getWidth() && deltaX > 0) {
                deltaX = 0;
            }
            if (deltaX < 0 && getTransX(TouchImageView.this) + getIntrinsicWidth2(TouchImageView.this) * getScale(TouchImageView.this) < 0) {
                deltaX = 0;
            }
            if (getTransY(TouchImageView.this) > getHeight() && deltaY > 0) {
                deltaY = 0;
            }
            if (deltaY < 0 && getTransY(TouchImageView.this) + getIntrinsicHeight2(TouchImageView.this) * getScale(TouchImageView.this) < 0) {
                deltaY = 0;
            }

            getDisplayMatrix(TouchImageView.this).postTranslate(deltaX, deltaY);

            updateImageBounds(TouchImageView.this, getMatrixValues(TouchImageView.this));
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    /**
     * Static accessors and forwarders that the anonymous listener and the inner animations use to
     * reach this view's fields and instance methods.
     */
    public static int getIntrinsicHeight2(TouchImageView touchImageView) {
        return touchImageView.intrinsicHeight;
    }

    public static int getIntrinsicWidth2(TouchImageView touchImageView) {
        return touchImageView.intrinsicWidth;
    }

    public static FlingScroller getFlingScroller(TouchImageView touchImageView) {
        return touchImageView.flingScroller;
    }

    public static boolean isScrollLocked(TouchImageView touchImageView) {
        return touchImageView.scrollLocked;
    }

    public static Float getLastFocusX(TouchImageView touchImageView) {
        return touchImageView.lastFocusX;
    }

    public static Float getLastFocusY(TouchImageView touchImageView) {
        return touchImageView.lastFocusY;
    }

    public static Matrix getDisplayMatrix(TouchImageView touchImageView) {
        return touchImageView.imageMatrix;
    }

    public static float[] getMatrixValues(TouchImageView touchImageView) {
        return touchImageView.matrixValues;
    }

    public static float getMaxScale(TouchImageView touchImageView) {
        return touchImageView.maxScale;
    }

    public static float getScale(TouchImageView touchImageView) {
        return touchImageView.scale;
    }

    public static float getTransX(TouchImageView touchImageView) {
        return touchImageView.transX;
    }

    public static float getTransY(TouchImageView touchImageView) {
        return touchImageView.transY;
    }

    public static void setScrollLocked(TouchImageView touchImageView, boolean value) {
        touchImageView.scrollLocked = value;
    }

    public static void setLastFocusX(TouchImageView touchImageView, Float value) {
        touchImageView.lastFocusX = value;
    }

    public static void setLastFocusY(TouchImageView touchImageView, Float value) {
        touchImageView.lastFocusY = value;
    }

    public static float limitEdgeDeltaOf(TouchImageView touchImageView, float param1, float param2, float param3, float param4) {
        return touchImageView.limitEdgeDelta(param1, param2, param3, param4);
    }

    public static float minScaleOf(TouchImageView touchImageView) {
        return touchImageView.getMinScale();
    }

    public static void updateImageBounds(TouchImageView touchImageView, float[] values) {
        touchImageView.computeImageBounds(values);
    }

    /**
     * Must run before getScale, getTransX or getTransY, which only return the cached copies.
     */
    public static void refreshValues(TouchImageView touchImageView) {
        touchImageView.readMatrixValues();
    }
}
