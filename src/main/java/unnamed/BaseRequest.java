package unnamed;

/**
 * Base of the layer that turns touch input into map movement; the engine keeps it at index 0 of
 * its layers.
 */
public abstract class BaseRequest extends EngineLayer {

    public BaseRequest(RenderEngine engine) {
        super(engine);
    }
}
