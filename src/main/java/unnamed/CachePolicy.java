package unnamed;

/**
 * The owner a render-theme source is kept for; sources only hold and return it.
 */
public interface CachePolicy {
}
