package unnamed;

/**
 * A listener registered with an ItemSource; no caller uses a member of its own.
 */
public interface ItemListener {
}
