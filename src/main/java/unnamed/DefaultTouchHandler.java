package unnamed;

/**
 * The touch handler the engine takes when DisplayOptions2.showTracks is off. It reads gestures
 * the same way as TouchGestureHandler.
 */
public class DefaultTouchHandler extends TouchGestureHandler {

    public DefaultTouchHandler(RenderEngine engine) {
        super(engine);
    }
}
