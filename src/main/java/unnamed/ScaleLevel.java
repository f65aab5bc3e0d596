/*
 * Three scale levels, each carrying a float multiplier from 0.5 to 1.5.
 */
package unnamed;

public enum ScaleLevel {
    LOW(0.5f),
    NORMAL(1.0f),
    HIGH(1.5f);

    public final float multiplier;

    ScaleLevel(float multiplier) {
        this.multiplier = multiplier;
    }
}
