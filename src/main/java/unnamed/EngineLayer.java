package unnamed;

/**
 * A map layer held in the engine's LayerList. It may bring a renderer (tileRenderer) that the
 * engine draws while the layer is enabled.
 */
public abstract class EngineLayer {

    /** Handed to a layer while it is in a LayerList; null once it is removed. */
    public interface LayerHost {
    }

    public final RenderEngine engine;
    public GlLayerRenderer tileRenderer;
    public boolean enabled = true;
    public LayerHost host;

    public EngineLayer(RenderEngine engine) {
        this.engine = engine;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RenderEngine getMap() {
        return engine;
    }

    public GlLayerRenderer getRenderNode() {
        return tileRenderer;
    }

    public void setHost(LayerHost host) {
        this.host = host;
    }

    /** Called when the engine is released; layers free what they hold here. */
    public void onFinish() {
    }
}
