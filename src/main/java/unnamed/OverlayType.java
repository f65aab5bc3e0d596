/*
 * Names three overlay kinds. allTypes returns a new array of them in declaration order.
 */
package unnamed;

public enum OverlayType {
    CIRCLE,
    HILLSHADING,
    POLYLINE;

    public static OverlayType[] allTypes() {
        return new OverlayType[]{CIRCLE, HILLSHADING, POLYLINE};
    }
}
