package unnamed;

/**
 * The gestures the render engine reports to its layers (RenderEngine.attachLayer).
 */
public enum GestureType {
    PRESS, DOWN, TAP, SINGLE_TAP, LONG_PRESS, DOUBLE_TAP, TRIPLE_TAP, TWO_FINGER_TAP
}
