package unnamed;

/**
 * Base of Layer5, which adds no members; no caller uses a member of it.
 */
public abstract class LayerBase {
}
