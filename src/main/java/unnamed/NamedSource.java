package unnamed;

/**
 * Common super-type of the reflection views ClassProvider and LabelledItem; no caller uses a member
 * of its own.
 */
public interface NamedSource {
}
