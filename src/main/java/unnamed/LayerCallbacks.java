package unnamed;

/**
 * Joins Kotlin's KProperty1 and KotlinProperty and declares no members of its own.
 */
public interface LayerCallbacks extends kotlin.reflect.KProperty1, KotlinProperty
{}
