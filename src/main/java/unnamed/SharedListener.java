package unnamed;

/**
 * Adds no members to LongCollection.
 */
public interface SharedListener extends LongCollection {
}
