package unnamed;

/**
 * Joins Kotlin's KProperty1 and Overlay2 and declares no members of its own.
 */
public interface LayerCallbacks extends kotlin.reflect.KProperty1, Overlay2
{}
