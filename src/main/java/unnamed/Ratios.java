/*
 * Divides a by ten times b; for example, a = 5 and b = 2 give 5 / 20 = 0.25. A b of zero yields
 * infinity or NaN rather than an exception.
 */
package unnamed;

public abstract class Ratios {
    public static float divideScaled(float a, float b) {
        return a / (b * 10.0f);
    }
}
