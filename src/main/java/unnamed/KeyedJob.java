package unnamed;

/**
 * An entry that DualKeyedCache files under its key: isAlternate says which of the cache's two
 * maps holds it.
 */
public interface KeyedJob {
    boolean isAlternate();
}
