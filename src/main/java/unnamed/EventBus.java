package unnamed;

/**
 * The app's publish/subscribe bus. A listener is registered under an event kind (the Product an
 * event's create() returns); a posted event is handed to each listener of its kind through the
 * event's recycle(listener), which casts the listener to the callback type of that event.
 */
public interface EventBus {

    void register(AbstractObjectFactory.Product kind, Object listener);

    void unregister(AbstractObjectFactory.Product kind, Object listener);

    void post(AbstractObjectFactory event);

    default void subscribe(AbstractObjectFactory.Product kind, Object listener) {
        register(kind, listener);
    }

    default void unsubscribe(AbstractObjectFactory.Product kind, Object listener) {
        unregister(kind, listener);
    }

    default void addListener(AbstractObjectFactory.Product kind, Object listener) {
        register(kind, listener);
    }

    default void removeListener(AbstractObjectFactory.Product kind, Object listener) {
        unregister(kind, listener);
    }

    default void publish(AbstractObjectFactory event) {
        post(event);
    }

    default void dispatch(AbstractObjectFactory event) {
        post(event);
    }
}
