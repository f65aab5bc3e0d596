package unnamed;

/**
 * Common super-type of the described items (LabelledItem); no caller uses a member of its own.
 */
public interface Describable {
}
