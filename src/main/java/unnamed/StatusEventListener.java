package unnamed;

/**
 * Receives the events the map screen registers for on the event bus; the event is handed on as
 * posted.
 */
public interface StatusEventListener {
    void onEvent(Object event);
}
