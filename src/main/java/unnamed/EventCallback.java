package unnamed;

/**
 * A listener on the app's event bus for events that hand themselves over whole (NotificationEvent):
 * the bus calls onEvent with the posted event.
 */
public interface EventCallback {
    void onEvent(AbstractObjectFactory event);
}
