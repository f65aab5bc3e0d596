package unnamed;

/**
 * The chart animator: the renderers draw the share of the entries given by the x phase and scale
 * values by the y phase. Both are 1 (everything drawn) until an animation sets them.
 */
public class ChartAnimator {
    public float phaseX = 1f;
    public float phaseY = 1f;

    public float getPhaseX() {
        return phaseX;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }

    public float getPhaseY() {
        return phaseY;
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
    }
}
