package unnamed;

/**
 * Base of ReflectiveProperty; no caller uses a member of its own.
 */
public interface ReflectiveElement {
}
