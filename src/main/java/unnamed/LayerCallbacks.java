package unnamed;

/**
 * Joins MethodAccessor and Overlay2 and declares no members of its own.
 */
public interface LayerCallbacks extends MethodAccessor, Overlay2
{}
