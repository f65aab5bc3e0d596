package unnamed;

import kotlin.reflect.KCallable;

/**
 * Adds no members of its own beyond the served Kotlin KCallable.
 */
public interface KotlinProperty extends KCallable {
}
