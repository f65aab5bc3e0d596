package unnamed;

/**
 * Something a SingleObserver can subscribe to.
 */
public interface Source2 {
    void subscribe(SingleObserver observer);
}
