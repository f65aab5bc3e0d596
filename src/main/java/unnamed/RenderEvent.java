package unnamed;

/**
 * A kind of render-engine event (RenderEngine.FULL_REDRAW, LAYOUT_CHANGE, ...). Listeners compare
 * the instance they get against those constants.
 */
public class RenderEvent {
}
