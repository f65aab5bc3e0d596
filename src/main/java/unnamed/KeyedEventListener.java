/*
 * One-method callback that receives each KeyedEvent passed to accept.
 */
package unnamed;

public interface KeyedEventListener {
    void accept(KeyedEvent keyedEvent);
}
