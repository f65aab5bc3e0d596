/*
 * Declares one accessor that returns an OverlayType value.
 */
package unnamed;

public interface ShapeContainer {
    OverlayType getValue();
}
