package unnamed;

public interface ResultCallback3 {
    /**
     * Single abstract method, so a lambda or method reference can implement this.
     */
    void accept(KeyedEvent keyedEvent);
}
