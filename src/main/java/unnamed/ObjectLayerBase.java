package unnamed;

/**
 * Base of the object layers (AbstractObjectLayer); no caller uses a member of its own.
 */
public abstract class ObjectLayerBase {
}
