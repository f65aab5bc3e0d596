/*
 * Lets the user spin a pie or radar chart by dragging and keeps it turning with decaying speed
 * after release. onTouch handles the sequence: down records the grab angle relative to the current
 * rotation and restarts sampling. A move past 8 dp switches touchMode to 6 and then rotates with
 * the finger, and up derives angularVelocity from the recent angle samples. computeDeceleration
 * advances the rotation each time it is called and posts another invalidate while speed remains.
 * samples, angularVelocity and lastSampleTime are shared between the touch path and that step.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.charts.PieRadarChartBase;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;

public class RotationGestureListener extends BaseGestureListener {
    /**
     * Degrees per second, signed by direction; zero means no fling is running.
     */
    public float angularVelocity = 0.0f;
    /**
     * Touch angle minus chart rotation at touch-down, so rotateTo keeps the grabbed point under
     * the finger.
     */
    public float startAngle = 0.0f;
    public ArrayList<Sample> samples = new ArrayList<>();
    /**
     * Animation-clock time of the last deceleration step, used to scale each rotation increment.
     */
    public long lastSampleTime = 0;
    public MPPointF startPoint = MPPointF.getInstance(0.0f, 0.0f);

    public class Sample {
        public float angle;
        public long timeMillis;

        public Sample(long timeMillis, float angle) {
            this.timeMillis = timeMillis;
            this.angle = angle;
        }
    }

    public RotationGestureListener(PieRadarChartBase pieRadarChartBase) {
        super(pieRadarChartBase);
    }

    public final void addSample(float f, float f2) {
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        // Stores the chart's angle for the touch point together with the animation clock time.
        this.samples.add(new Sample(currentAnimationTimeMillis, ((PieRadarChartBase) this.chart).getAngleForPoint(f, f2)));
        // keep at least two samples and drop those older than a second
        for (int size = this.samples.size(); size - 2 > 0 && currentAnimationTimeMillis - this.samples.get(0).timeMillis > 1000; size--) {
            // For example, at 1500 ms with samples at 0, 500 and 1500, the first is dropped and
            // removal stops at two samples.
            this.samples.remove(0);
        }
    }

    public final void clearSamples() {
        this.samples.clear();
    }

    public final float calculateVelocity() {
        if(this.samples.isEmpty()) {
            return 0;
        }
        // Speed uses the first and last samples; direction uses the latest sample whose angle
        // differs from the last, which is sampleFirst when all angles match.
        RotationGestureListener.Sample sampleFirst = this.samples.get(0);
        RotationGestureListener.Sample sampleLast = this.samples.get(this.samples.size() - 1);
        RotationGestureListener.Sample sampleFirstCopy = sampleFirst;
        for(int i = this.samples.size() - 1; i >= 0; --i) {
            sampleFirstCopy = this.samples.get(i);
            if(sampleFirstCopy.angle != sampleLast.angle) {
                break;
            }
        }
        // A zero time span is replaced by 0.1 s to avoid dividing by zero.
        float time_s = (float)(sampleLast.timeMillis - sampleFirst.timeMillis) / 1000f;
        if(time_s == 0) {
            time_s = 0.1f;
        }
        boolean clockwise = sampleLast.angle >= sampleFirstCopy.angle;
        // A gap over 270 degrees is taken as a wrap across 0/360, so the direction is flipped.
        if(Math.abs(sampleLast.angle - sampleFirstCopy.angle) > 270) {
            clockwise = !clockwise;
        }
        // Unwraps the pair by adding 360 to the stored sample's angle. Example: first 350 and last
        // 10 over 0.5 s make last 370, so speed is 20/0.5 = 40, positive after the wrap flip
        // above.
        if(sampleLast.angle - sampleFirst.angle > 180) {
            sampleFirst.angle = sampleFirst.angle + 360;
        }
        else if(sampleFirst.angle - sampleLast.angle > 180) {
            sampleLast.angle = sampleLast.angle + 360;
        }
        float velocity = Math.abs((sampleLast.angle - sampleFirst.angle) / time_s);
        if(!clockwise) {
            velocity = -velocity;
        }
        return velocity;
    }

    /**
     * Must run on touch-down so rotateTo has an offset to subtract.
     */
    public void beginRotation(float f, float f2) {
        this.startAngle = ((PieRadarChartBase) this.chart).getAngleForPoint(f, f2) - ((PieRadarChartBase) this.chart).getRawRotationAngle();
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        this.lastGesture = BaseGestureListener.Gesture.LONG_PRESS;
        if (((PieRadarChartBase) this.chart).getOnChartGestureListener() != null) {
            ((PieRadarChartBase) this.chart).getOnChartGestureListener().onChartLongPressed(motionEvent);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // Consumes confirmed taps; all handling happens in onSingleTapUp.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        this.lastGesture = BaseGestureListener.Gesture.SINGLE_TAP;
        if (((PieRadarChartBase) this.chart).getOnChartGestureListener() != null) {
            ((PieRadarChartBase) this.chart).getOnChartGestureListener().onChartSingleTapped(motionEvent);
        }
        // Returns false only when per-tap highlighting is off; the chart listener is notified
        // either way.
        if (!((PieRadarChartBase) this.chart).isHighlightPerTapEnabled()) {
            return false;
        }
        performHighlight(((PieRadarChartBase) this.chart).getHighlightByTouchPoint(motionEvent.getX(), motionEvent.getY()), motionEvent);
        return true;
    }

    public void rotateTo(float f, float f2) {
        ((PieRadarChartBase) this.chart).setRotationAngle(((PieRadarChartBase) this.chart).getAngleForPoint(f, f2) - this.startAngle);
    }

    public void stopDeceleration() {
        this.angularVelocity = 0.0f;
    }

    /**
     * Each call scales velocity by the friction coefficient and rotates by velocity times the
     * seconds since lastSampleTime. Example: 40 with coefficient 0.9 becomes 36, and 16 ms adds
     * 0.576 degrees. Speeds under 0.001 stop the fling; otherwise another redraw is requested.
     */
    public void computeDeceleration() {
        if (this.angularVelocity == 0.0f) {
            return;
        }
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        this.angularVelocity *= ((PieRadarChartBase) this.chart).getDragDecelerationFrictionCoef();
        ((PieRadarChartBase) this.chart).setRotationAngle(((PieRadarChartBase) this.chart).getRotationAngle() + (this.angularVelocity * ((currentAnimationTimeMillis - this.lastSampleTime) / 1000.0f)));
        this.lastSampleTime = currentAnimationTimeMillis;
        if (Math.abs(this.angularVelocity) < 0.001d) {
            stopDeceleration();
        } else {
            DensityUtils.postInvalidate(this.chart);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The gesture detector gets the event first; if it consumes the event, rotation handling
        // is skipped.
        if (this.gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        if (((PieRadarChartBase) this.chart).isRotationEnabled()) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            switch (motionEvent.getAction()) {
                // ACTION_DOWN cancels any fling and starts fresh sampling from this point.
                case 0:
                    beginGesture(motionEvent);
                    stopDeceleration();
                    clearSamples();
                    if (((PieRadarChartBase) this.chart).isDragDecelerationEnabled()) {
                        addSample(x, y);
                    }
                    beginRotation(x, y);
                    this.startPoint.x = x;
                    this.startPoint.y = y;
                    break;
                // ACTION_UP: the release point is sampled before the velocity is computed.
                case 1:
                    if (((PieRadarChartBase) this.chart).isDragDecelerationEnabled()) {
                        stopDeceleration();
                        addSample(x, y);
                        this.angularVelocity = calculateVelocity();
                        if (this.angularVelocity != 0.0f) {
                            // Starts the timing baseline so the first deceleration step measures
                            // from release.
                            this.lastSampleTime = AnimationUtils.currentAnimationTimeMillis();
                            DensityUtils.postInvalidate(this.chart);
                        }
                    }
                    ((PieRadarChartBase) this.chart).enableScroll();
                    this.touchMode = 0;
                    notifyListener(motionEvent);
                    break;
                // ACTION_MOVE: rotation starts only after the finger moves more than 8 dp from the
                // start point, which keeps taps from turning the chart.
                case 2:
                    if (((PieRadarChartBase) this.chart).isDragDecelerationEnabled()) {
                        addSample(x, y);
                    }
                    if (this.touchMode == 0 && BaseGestureListener.distance(x, this.startPoint.x, y, this.startPoint.y) > DensityUtils.dpToPx(8.0f)) {
                        this.lastGesture = BaseGestureListener.Gesture.ROTATE;
                        this.touchMode = 6;
                        ((PieRadarChartBase) this.chart).disableScroll();
                    } else if (this.touchMode == 6) {
                        rotateTo(x, y);
                        ((PieRadarChartBase) this.chart).invalidate();
                    }
                    notifyListener(motionEvent);
                    break;
            }
        }
        // Events are consumed even when rotation is disabled.
        return true;
    }
}
