package unnamed;

/**
 * Redraws the map layers: the renderer a CanvasLayer is attached to and that LayerManager asks to
 * redraw after its layers change.
 */
public interface Redrawer {
    void requestRedraw();
}
