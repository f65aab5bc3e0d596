package unnamed;

/**
 * Something a SingleObserver can subscribe to.
 */
public interface SingleSource {
    void subscribe(SingleObserver observer);
}
