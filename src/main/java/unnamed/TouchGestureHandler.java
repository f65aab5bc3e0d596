/*
 * Turns raw touch events into map gestures. applyLayout passes each event to dispatchEvent, which
 * tracks taps, double and triple taps, long presses and flings, and delegates moves to handleMove.
 * handleMove does one-finger pan or tap-drag zoom, and two-finger rotate, pinch zoom and tilt.
 * Gesture state lives in the fields and carries between events, so events must arrive in order
 * from down to up or cancel. Delayed tasks on the render thread settle taps after 300 ms and long
 * presses after 500 ms. Three VelocityTrackers collect pan, zoom and rotation samples for the
 * flings started on release.
 */
package unnamed;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.Platform;

import org.oscim.utils.FastMath;

public class TouchGestureHandler extends BaseRequest implements RenderEngine.LayoutAction {

    public boolean allowRotate = true;
    public boolean allowPan = true;
    public boolean allowFling = true;
    public boolean allowZoom = true;
    public boolean locked = false;
    public final MapPosition mapPosition = new MapPosition();
    public int tapCount;
    public long lastTapTime;
    public TouchEvent lastEvent;
    /**
     * Pan samples are x/y positions, while zoomTracker stores finger distance and rotateTracker
     * stores accumulated angle, each in its x channel.
     */
    public final VelocityTracker panTracker = new VelocityTracker();
    public final VelocityTracker zoomTracker = new VelocityTracker();
    public final VelocityTracker rotateTracker = new VelocityTracker();
    public long downTime;
    public CancellableTask pendingTask;
    public float lastX;
    public float lastY;
    public float anchorX;
    public float anchorY;
    public boolean moved;
    public boolean gestureStarted;
    public boolean longPressed;
    public boolean rotating;
    public boolean scaling;
    public boolean panning;
    public boolean rotated;
    public boolean zoomed;
    public boolean pinched;
    public double gestureDistance;
    public double gestureAngle;
    public boolean touching;
    public float offsetX;
    public float offsetY;

    public TouchGestureHandler(RenderEngine renderEngine) {
        super(renderEngine);
    }

    public static int getAction(TouchEvent touchEvent) {
        // Keeps only the low byte of the action, dropping the pointer-index bits. In
        // dispatchEvent, 0 starts a touch, 2 moves, 1 ends it, 3 cancels, and 5 and 6 handle extra
        // pointers.
        return touchEvent.getAction() & 255;
    }

    private boolean dispatchEvent(TouchEvent touchEvent) {
        int action = getAction(touchEvent);
        long timestamp = touchEvent.getEventTime();
        // On a down, any pending tap or long-press task is cancelled first, so a stale decision
        // can't fire inside the new gesture.
        if (action == 0) {
            CancellableTask cancellableTask = this.pendingTask;
            if (cancellableTask != null) {
                cancellableTask.cancel();
                this.pendingTask = null;
            }
            this.engine.attachLayer(GestureType.PRESS, touchEvent);
            this.touching = true;
            this.lastTapTime = timestamp;
            // With a tap still pending, a down outside the tap slop of the previous tap reports
            // that tap on its own and resets the count. A down inside the slop lets the count
            // continue toward a double tap.
            if (this.tapCount > 0) {
                if (!isWithinTapSlop(touchEvent.getX(0) - this.lastEvent.getX(), touchEvent.getY(0) - this.lastEvent.getY())) {
                    this.tapCount = 0;
                    this.engine.attachLayer(GestureType.TAP, this.lastEvent);
                }
            } else {
                // This starts a fresh gesture: animation stops, downTime -1 marks that no drag has
                // begun, and a long-press check runs after 500 ms. The check fires only if nothing
                // moved or started a drag in the meantime.
                this.engine.getRenderer().stopAnimation();
                this.downTime = -1L;
                this.longPressed = false;
                this.moved = false;
                this.gestureStarted = false;
                this.pendingTask = new CancellableTask() {
                    @Override
                    public int onRun(boolean cancelled) {
                        if (!cancelled && !moved && downTime == -1) {
                            engine.attachLayer(GestureType.LONG_PRESS, touchEvent);
                        }
                        return 2;
                    }
                };
                this.engine.runOnRenderThreadDelayed(this.pendingTask, 500L);
            }
            this.lastX = touchEvent.getX(0);
            this.lastY = touchEvent.getY(0);
            return true;
        }
        // Events other than down are ignored until a down has started a touch.
        if (!this.touching) {
            return false;
        }
        if (action == 2) {
            handleMove(touchEvent);
            return true;
        } else if (action == 1) {
            this.touching = false;
            CancellableTask cancellableTask2 = this.pendingTask;
            if (cancellableTask2 != null) {
                cancellableTask2.cancel();
                this.pendingTask = null;
            }
            // downTime > 0 means a one-finger drag began, so the release velocity drives a fling.
            if (this.downTime > 0) {
                panTracker.addSample(touchEvent.getX(), touchEvent.getY(), touchEvent.getEventTime());
                float velocityX = panTracker.getVelocityX();
                float velocityY = panTracker.getVelocityY();
                float elapsed = (float) (timestamp - this.downTime);
                // Damp the fling for very short drags.
                if (elapsed < 100.0f) {
                    // Quadratic damping: a 50 ms drag gives a ratio of 0.5 and keeps 0.25 of the
                    // velocity.
                    float ratio = elapsed / 100.0f;
                    float damping = ratio * ratio;
                    velocityX *= damping;
                    velocityY *= damping;
                }
                if (this.allowFling) {
                    scrollBy(velocityX, velocityY);
                }
            }
            // In kinetic mode, active rotate and zoom samples become rotation and scale flings
            // around the last focus offset. sampleCount -1 then marks the tracker idle until a new
            // gesture starts it.
            if (DisplayOptions2.enabled) {
                if (this.rotateTracker.sampleCount >= 0) {
                    this.scaling = false;
                    this.rotated = false;
                    ((KineticAnimator) this.engine.getRenderer()).flingRotation(this.rotateTracker.getVelocityX(), this.offsetX, this.offsetY);
                    this.rotateTracker.sampleCount = -1;
                }
                if (this.zoomTracker.sampleCount >= 0) {
                    this.rotating = false;
                    this.zoomed = false;
                    ((KineticAnimator) this.engine.getRenderer()).flingScale(this.zoomTracker.getVelocityX(), this.offsetX, this.offsetY);
                    this.zoomTracker.sampleCount = -1;
                }
            }
            // A release more than 500 ms after its down counts as no tap and resets the series.
            if (timestamp - this.lastTapTime > 500) {
                this.tapCount = 0;
                return true;
            } else if (this.tapCount > 0) {
                // If the previous tap is 300 ms or more old, it is reported as a single tap and
                // this release starts a new count of one. Otherwise this release extends the
                // series.
                if (timestamp - this.lastEvent.getEventTime() >= 300) {
                    this.tapCount = 1;
                    this.engine.attachLayer(GestureType.TAP, this.lastEvent);
                } else {
                    this.tapCount++;
                }
            } else {
                this.tapCount = 1;
            }
            // The previous stored event is recycled before a copy of this one is kept; later downs
            // use that copy for slop and timing checks.
            TouchEvent touchEvent2 = this.lastEvent;
            if (touchEvent2 != null) {
                touchEvent2.recycle();
            }
            this.lastEvent = touchEvent.copy();
            int count = this.tapCount;
            // Three taps fire at once. Two taps wait 300 ms and one tap waits 300 ms, so that a
            // further tap's down can cancel the task and extend the series.
            if (count == 3) {
                this.tapCount = 0;
                this.engine.attachLayer(GestureType.TRIPLE_TAP, touchEvent);
            } else if (count == 2) {
                this.pendingTask = new CancellableTask() {
                    @Override
                    public int onRun(boolean cancelled) {
                        if (cancelled) {
                            return 2;
                        }
                        tapCount = 0;
                        if (longPressed) {
                            return 2;
                        }
                        // If no layer handles the double tap, the map zooms by 2 over 300 ms. The
                        // focus is the last touch point offset by half of getFrameCount() and
                        // getSurfaceWidth(), or zero when locked.
                        if (!engine.attachLayer(GestureType.DOUBLE_TAP, touchEvent)) {
                            float focusX = locked ? 0.0f : lastX - engine.getFrameCount() / 2;
                            float focusY = !locked ? lastY - engine.getSurfaceWidth() / 2 : 0.0f;
                            engine.getRenderer().animateZoom(300L, 2.0d, focusX, focusY);
                            if (CanvasAdapter.platform.isDesktop()) {
                                engine.requestFrame(true);
                            }
                        }
                        return 2;
                    }
                };
                this.engine.runOnRenderThreadDelayed(this.pendingTask, 300L);
            } else {
                this.pendingTask = new CancellableTask() {
                    @Override
                    public int onRun(boolean cancelled) {
                        if (cancelled) {
                            return 2;
                        }
                        tapCount = 0;
                        // A single tap is reported only if the touch neither moved nor started a
                        // drag.
                        if (!moved && downTime == -1) {
                            engine.attachLayer(GestureType.TAP, touchEvent);
                        }
                        return 2;
                    }
                };
                this.engine.runOnRenderThreadDelayed(this.pendingTask, 300L);
            }
            return true;
        } else if (action == 3) {
            // Cancel drops the tap series and any pending task, and reports the event as
            // unhandled.
            this.tapCount = 0;
            this.touching = false;
            if (this.pendingTask != null) {
                this.pendingTask.cancel();
                this.pendingTask = null;
            }
            return false;
        } else if (action == 5) {
            // A second pointer ends any one-finger drag and captures the two-finger baseline.
            this.downTime = -1L;
            startTwoFinger(touchEvent);
            return true;
        } else if (action == 6) {
            // A pointer lifting from exactly two before any two-finger gesture committed is a
            // two-finger tap. If no layer handles it, the map zooms out by half over 300 ms. The
            // baseline is then recaptured from the pointers that remain.
            if (touchEvent.getPointerCount() == 2 && !this.gestureStarted && !this.engine.attachLayer(GestureType.TWO_FINGER_TAP, touchEvent)) {
                this.engine.getRenderer().animateZoom(300L, 0.5d, 0.0f, 0.0f);
            }
            startTwoFinger(touchEvent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores pointer 0 as the last point. With exactly two pointers it also stores pointer 1 as
     * the anchor, records the baseline angle and distance between them, and re-arms the
     * per-gesture flags. rotating is armed from allowZoom and gates the distance (zoom) path,
     * while scaling is armed from allowRotate and gates the angle path. Example: pointers at
     * (100,100) and (40,180) give dx 60, dy -80 and a distance of 100.
     */
    public final void startTwoFinger(TouchEvent touchEvent) {
        int pointerCount = touchEvent.getPointerCount();
        this.lastX = touchEvent.getX(0);
        this.lastY = touchEvent.getY(0);
        if (pointerCount == 2) {
            this.moved = true;
            this.zoomed = false;
            this.rotated = false;
            this.pinched = false;
            this.rotating = this.allowZoom;
            this.scaling = this.allowRotate;
            this.panning = this.allowPan;
            this.anchorX = touchEvent.getX(1);
            this.anchorY = touchEvent.getY(1);
            double dx = this.lastX - this.anchorX;
            double dy = this.lastY - this.anchorY;
            this.gestureAngle = Math.atan2(dy, dx);
            this.gestureDistance = Math.sqrt((dx * dx) + (dy * dy));
        }
    }

    @Override
    public void applyLayout(RenderEvent canvas, TouchEvent touchEvent) {
        // This is the render engine's entry point, and the dispatch result is discarded.
        dispatchEvent(touchEvent);
    }

    public final boolean scrollBy(float velocityX, float velocityY) {
        // Fling bounds are plus and minus five times TileKey.MAX_TILE_SIZE on each axis.
        int i = TileKey.MAX_TILE_SIZE * 5;
        int i2 = TileKey.MAX_TILE_SIZE * 5;
        // Kinetic mode doubles the velocity except on desktop and WebGL, while the plain fling
        // always doubles it.
        if (DisplayOptions2.enabled) {
            if (!CanvasAdapter.platform.isDesktop() && CanvasAdapter.platform != Platform.WEBGL) {
                velocityX *= 2.0f;
                velocityY *= 2.0f;
            }
            ((KineticAnimator) this.engine.getRenderer()).flingAnimated(velocityX, velocityY, -i, i, -i2, i2);
        } else {
            this.engine.getRenderer().fling(velocityX * 2.0f, velocityY * 2.0f, -i, i, -i2, i2);
        }
        return true;
    }

    public final boolean isWithinTapSlop(float dx, float dy) {
        // The tap slop radius is dpi / 2.54, one centimetre in pixels, so 100 px at 254 dpi. It is
        // compared squared, so no square root is needed.
        float slop = CanvasAdapter.dpi / 2.54f;
        return FastMath.withinSquaredDist(dx, dy, slop * slop);
    }

    public final boolean isBeyondTapSlop(float dx, float dy) {
        // The drag threshold is dpi / 12.7, two millimetres in pixels, so 20 px at 254 dpi.
        float slop = CanvasAdapter.dpi / 12.7f;
        return !FastMath.withinSquaredDist(dx, dy, slop * slop);
    }

    /**
     * With one pointer this pans, or zooms when dragging after a tap. With two or more it picks
     * rotate, pinch zoom or tilt by thresholds, applies the change to the root node under its
     * lock, and dispatches one engine event per committed mode.
     */
    public final void handleMove(TouchEvent touchEvent) {
        MapCamera mapInternal = this.engine.getRootNode();
        float x = touchEvent.getX(0);
        float y = touchEvent.getY(0);
        float dx = x - this.lastX;
        float dy = y - this.lastY;
        float frameCount = this.engine.getFrameCount();
        float surfaceWidth = this.engine.getSurfaceWidth();
        if (touchEvent.getPointerCount() < 2) {
            this.lastX = x;
            this.lastY = y;
            // tapCount 1 during a move means the finger came down again within the slop after a
            // first tap.
            if (this.tapCount == 1) {
                // Dragging after a tap zooms.
                if (this.longPressed || isBeyondTapSlop(dx, dy)) {
                    // longPressed latches the tap-drag zoom, which also makes the pending
                    // double-tap task skip its zoom. Vertical motion sets the factor: a dy of one
                    // sixth of getSurfaceWidth() gives factor 2, and no motion gives 1.
                    this.longPressed = true;
                    mapInternal.zoomAround((dy / (surfaceWidth / 6.0f)) + 1.0f, 0.0f, 0.0f);
                    this.engine.requestFrame(true);
                    this.downTime = -1L;
                    return;
                }
                // Below the slop, lastX and lastY are restored, so motion accumulates from the
                // original point until the threshold is crossed.
                this.lastX -= dx;
                this.lastY -= dy;
            } else if (this.allowFling) {
                // downTime < 0 means the drag hasn't started yet. Crossing the 2 mm slop starts it
                // and the pan tracker, without panning on that first step.
                if (this.downTime < 0) {
                    if (isBeyondTapSlop(dx, dy)) {
                        this.downTime = touchEvent.getEventTime();
                        this.panTracker.start(x, y, this.downTime);
                        return;
                    }
                    this.lastX -= dx;
                    this.lastY -= dy;
                    return;
                }
                mapInternal.panBy(dx, dy);
                this.panTracker.addSample(x, y, touchEvent.getEventTime());
                this.engine.requestFrame(true);
                // The layout change is dispatched only when getMapPosition returns true.
                if (this.engine.getRootNode().getMapPosition(this.mapPosition)) {
                    this.engine.onRender.dispatch(RenderEngine.LAYOUT_CHANGE, this.mapPosition);
                    return;
                }
                return;
            }
            return;
        }
        this.downTime = -1L;
        float x2 = touchEvent.getX(1);
        float y2 = touchEvent.getY(1);
        float spanX = x - x2;
        float spanY = y - y2;
        float sumX = x + x2;
        // The pan is the movement of the midpoint, which is half the change in the sum of both
        // pointers. Example: pointers moving from (100,100),(200,100) to (110,100),(210,100) give
        // panX = (320 - 300) / 2 = 10.
        float panX = (sumX - (this.lastX + this.anchorX)) / 2.0f;
        float sumY = y + y2;
        float panY = (sumY - (this.lastY + this.anchorY)) / 2.0f;
        float tilt;
        // Tilt is considered only while panning is allowed and the pointers lie within about 37
        // degrees of horizontal (slope below 0.75). Vertical midpoint motion past dpi / 6.35,
        // about 4 mm, commits to tilt and turns off rotate and zoom. Once committed, each step
        // tilts by panY / 5.
        if (this.panning && Math.abs(spanX == 0.0f ? 0.0f : spanY / spanX) < 0.75f) {
            if (this.pinched) {
                tilt = panY / 5.0f;
            } else {
                if (Math.abs(panY) > CanvasAdapter.dpi / 6.35f) {
                    this.rotating = false;
                    this.scaling = false;
                    this.pinched = true;
                    this.gestureStarted = true;
                }
                tilt = 0.0f;
            }
        } else {
            tilt = 0.0f;
        }
        double distance = Math.sqrt((spanX * spanX) + (spanY * spanY));
        double distanceDelta = distance - this.gestureDistance;
        double rotation;
        // On the angle path, before rotation commits, angle changes damp the zoom delta linearly:
        // a 0.1 rad change halves it, and 0.2 rad removes it. Past 0.2 rad, rotation commits and
        // panning stops. After that, each step rotates by the raw angle change and zeroes the
        // distance delta.
        if (this.scaling) {
            double angle = Math.atan2(spanY, spanX);
            double previousAngle = this.gestureAngle;
            double angleDelta = FastMath.clampRadian(angle - previousAngle);
            if (this.rotated) {
                rotation = angle - previousAngle;
                if (Math.abs(rotation) > 1.0E-4d) {
                    this.gestureAngle = angle;
                    if (DisplayOptions2.enabled) {
                        double normalized = FastMath.clampRadian(rotation);
                        // The rotate tracker accumulates angle in its x channel, so its x velocity
                        // is angular speed.
                        if (this.rotateTracker.sampleCount < 0) {
                            this.rotateTracker.start(this.rotateTracker.lastX + (float) normalized, 0.0f, touchEvent.getEventTime());
                        } else {
                            this.rotateTracker.addSample(this.rotateTracker.lastX + (float) normalized, 0.0f, touchEvent.getEventTime());
                        }
                    }
                    distanceDelta = 0.0d;
                } else {
                    rotation = 0.0d;
                }
            } else {
                double abs = Math.abs(angleDelta);
                // Threshold is 0.2f widened to double.
                if (abs > 0.20000000298023224d) {
                    this.rotated = true;
                    this.panning = false;
                    this.gestureStarted = true;
                    this.gestureAngle = angle;
                } else if (!this.zoomed) {
                    distanceDelta *= 1.0d - abs / 0.20000000298023224d;
                } else {
                    // Once zoom has committed, the baseline distance follows the pointers instead
                    // of being damped.
                    this.gestureDistance = distance;
                }
                rotation = 0.0d;
            }
        } else {
            // With zoom already committed, an angle change above 0.5 rad can still switch rotation
            // on.
            if (this.zoomed && this.allowRotate) {
                double angle = Math.atan2(spanY, spanX);
                if (FastMath.clampRadian(angle - this.gestureAngle) > 0.5d) {
                    this.rotated = true;
                    this.scaling = true;
                    this.gestureStarted = true;
                    this.gestureAngle = angle;
                }
            }
            rotation = 0.0d;
        }
        float scale;
        // On the distance path, a spread change beyond dpi / 6.35 commits zoom and stops panning.
        // Each step then scales by the new distance over the previous one: 110 px from 100 px
        // gives 1.1.
        if (this.rotating || this.rotated) {
            if (!this.zoomed && !this.rotated && Math.abs(distanceDelta) > CanvasAdapter.dpi / 6.35f) {
                if (!this.rotated) {
                    this.gestureDistance = distance;
                    this.scaling = false;
                }
                this.panning = false;
                this.zoomed = true;
                this.gestureStarted = true;
            }
            if (this.zoomed || this.rotated) {
                scale = (float) (distance / this.gestureDistance);
                this.gestureDistance = distance;
                if (DisplayOptions2.enabled && scale != 1.0f) {
                    if (this.zoomTracker.sampleCount < 0) {
                        this.zoomTracker.start((float) distance, 0.0f, touchEvent.getEventTime());
                    } else {
                        this.zoomTracker.addSample((float) distance, 0.0f, touchEvent.getEventTime());
                    }
                }
            } else {
                scale = 1.0f;
            }
        } else {
            scale = 1.0f;
        }
        // Nothing is applied until rotation, zoom or tilt has committed.
        if (!this.rotated && !this.zoomed && !this.pinched) {
            return;
        }
        // When locked, the previous focus offsets are kept, so zoom and rotation stay around the
        // same point.
        if (!this.locked) {
            this.offsetX = (sumX / 2.0f) - (frameCount / 2.0f);
            this.offsetY = (sumY / 2.0f) - (surfaceWidth / 2.0f);
        }
        // Changes to the root node happen under its monitor. In tilt mode only zoomBy(-tilt) runs,
        // and a half pan follows only if it returns true.
        synchronized (mapInternal) {
            if (!this.pinched) {
                if (rotation != 0.0d) {
                    mapInternal.rotateAround(rotation, this.offsetX, this.offsetY);
                }
                if (scale != 1.0f) {
                    mapInternal.zoomAround(scale, this.offsetX, this.offsetY);
                }
                if (!this.locked) {
                    mapInternal.panBy(panX, panY);
                }
            } else if (tilt != 0.0f && mapInternal.zoomBy(-tilt)) {
                mapInternal.panBy(0.0f, panY / 2.0f);
            }
        }
        // The current pointers become the baseline for the next move event.
        this.lastX = x;
        this.lastY = y;
        this.anchorX = x2;
        this.anchorY = y2;
        this.engine.requestFrame(true);
        if (this.engine.getRootNode().getMapPosition(this.mapPosition)) {
            if (this.zoomed) {
                this.engine.onRender.dispatch(RenderEngine.SCENE_UPDATE, this.mapPosition);
            }
            if (this.rotated) {
                this.engine.onRender.dispatch(RenderEngine.SURFACE_RESIZE, this.mapPosition);
            }
            if (this.pinched) {
                this.engine.onRender.dispatch(RenderEngine.TOUCH_EVENT, this.mapPosition);
            }
        }
    }

    /**
     * A ring of 32 samples holding position deltas and elapsed milliseconds. head moves downward,
     * so head is the newest sample and reading forward from head goes back in time.
     */
    public class VelocityTracker {
        public float[] xVelocities;
        public float[] yVelocities = new float[32];
        public int[] sampleTimes;
        public float lastX;
        public float lastY;
        public long lastTime;
        public int sampleCount;
        public int head;

        public VelocityTracker() {
            this.xVelocities = new float[32];
            this.sampleTimes = new int[32];
        }

        // Weighted average of the newest deltas within about 200 ms, scaled to per second.
        public final float computeVelocity(float[] deltas) {
            int count = this.sampleCount;
            // sampleCount keeps growing past 32 as samples arrive, so it is clamped here to read
            // only what the buffer holds.
            this.sampleCount = Math.min(32, count);
            double weighted = 0.0d;
            int index = 0;
            double totalTime = 0.0d;
            while (true) {
                int limit = this.sampleCount;
                if (index >= limit) {
                    break;
                }
                int slot = (this.head + index) % 32;
                float dt = this.sampleTimes[slot];
                // The newest sample is always taken; older ones are added only while the total
                // time stays within 200 ms.
                if (index > 0 && dt + totalTime > 200.0d) {
                    break;
                }
                totalTime += dt;
                // Each delta is weighted by its time over the running total. Example: 10 px over
                // 10 ms then 20 px over 10 ms gives 1*10 + 0.5*20 = 20 over 20 ms, so 20 * 1000 /
                // 20 = 1000 px/s.
                weighted += (dt / totalTime) * deltas[slot];
                index++;
            }
            if (totalTime == 0.0d) {
                return 0.0f;
            }
            return (float) ((weighted * 1000.0d) / totalTime);
        }

        public float getVelocityX() {
            return computeVelocity(this.xVelocities);
        }

        public float getVelocityY() {
            return computeVelocity(this.yVelocities);
        }

        public void start(float x, float y, long time) {
            this.lastX = x;
            this.lastY = y;
            this.sampleCount = 0;
            // Setting head to 32 makes the first addSample decrement it to slot 31.
            this.head = 32;
            this.lastTime = time;
        }

        public void addSample(float x, float y, long time) {
            long elapsed = time - this.lastTime;
            // A sample with the same timestamp as the previous one is dropped.
            if (elapsed == 0) {
                return;
            }
            this.head--;
            // Wrapping from 0 to 31 makes each new sample overwrite the oldest slot once 32 are
            // stored.
            if (this.head < 0) {
                this.head = 31;
            }
            this.xVelocities[this.head] = x - this.lastX;
            this.yVelocities[this.head] = y - this.lastY;
            this.sampleTimes[this.head] = (int) elapsed;
            this.lastTime = time;
            this.lastX = x;
            this.lastY = y;
            this.sampleCount++;
        }

        @Override
        public String toString() {
            return "VelocityX: " + getVelocityX() + "\tVelocityY: " + getVelocityY() + "\tNumSamples: " + this.sampleCount;
        }
    }
}
