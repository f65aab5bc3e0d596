package unnamed;

/**
 * Adds no members. Implementing it only requires what ArrayIterable declares.
 */
public interface ExtendedIo extends ArrayIterable {
}
