/*
 * Maps an input to an interpolated value and reports a factor and completion.
 */
package unnamed;

public interface Easing2 {

    float getFactor();
    float getInterpolation(float input);
    boolean isFinished();
}
