package unnamed;

/**
 * The animator used when DisplayOptions2.enabled is set: besides SoftwareRenderer's animations it
 * lets pans, rotations and pinch zooms coast on after the fingers lift, slowed by friction.
 */
public class KineticAnimator extends SoftwareRenderer {
    public static final int KINETIC = 32, ROTATE = 64, ZOOM = 128;
    /** Velocity lost per second, as a fraction. */
    public static final float FRICTION = 4f;

    public float rotateVelocity, scaleVelocity;
    public long lastStep;

    public KineticAnimator(RenderEngine engine) {
        super(engine);
    }

    /** A pan that coasts on with the given velocity (px/s), held within the bounds. */
    public synchronized void flingAnimated(float velocityX, float velocityY, int xmin, int xmax, int ymin, int ymax) {
        MainThreadGuard.assertMainThread();
        this.velocityX = Math.max(xmin, Math.min(xmax, velocityX));
        this.velocityY = Math.max(ymin, Math.min(ymax, velocityY));
        startCoasting(KINETIC);
    }

    /** A rotation that coasts on with the given velocity (rad/s) about the pivot. */
    public synchronized void flingRotation(float velocity, float pivotX, float pivotY) {
        MainThreadGuard.assertMainThread();
        this.rotateVelocity = velocity;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        startCoasting(ROTATE);
    }

    /** A pinch zoom that coasts on; velocity is the change of the finger distance in px/s. */
    public synchronized void flingScale(float velocity, float pivotX, float pivotY) {
        MainThreadGuard.assertMainThread();
        this.scaleVelocity = velocity;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        startCoasting(ZOOM);
    }

    public void startCoasting(int kind) {
        engine.getRootNode().getMapPosition(start);
        lastStep = System.currentTimeMillis();
        // three seconds at most; friction stops it well before
        begin(3000, (state & (KINETIC | ROTATE | ZOOM)) | kind, Easing.LINEAR);
    }

    @Override
    public void step(MapCamera view, float adv) {
        super.step(view, adv);
        if ((state & (KINETIC | ROTATE | ZOOM)) == 0) return;
        long now = System.currentTimeMillis();
        float dt = (now - lastStep) / 1000f;
        lastStep = now;
        float decay = (float) Math.exp(-FRICTION * dt);
        if ((state & KINETIC) != 0) {
            view.panBy((float) (velocityX * dt), (float) (velocityY * dt));
            velocityX *= decay;
            velocityY *= decay;
            if (Math.abs(velocityX) + Math.abs(velocityY) < 10) state &= ~KINETIC;
        }
        if ((state & ROTATE) != 0) {
            view.rotateAround(rotateVelocity * dt, pivotX, pivotY);
            rotateVelocity *= decay;
            if (Math.abs(rotateVelocity) < 0.01f) state &= ~ROTATE;
        }
        if ((state & ZOOM) != 0) {
            // velocity in px/s of finger distance, taken relative to a 200 px pinch
            view.zoomAround(1 + scaleVelocity * dt / 200f, pivotX, pivotY);
            scaleVelocity *= decay;
            if (Math.abs(scaleVelocity) < 5) state &= ~ZOOM;
        }
        if (state == 0) stopAnimation();
    }
}
