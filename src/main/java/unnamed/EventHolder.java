/*
 * Exposes an event's source time, type, state and priority; source and type are writable.
 */
package unnamed;

public interface EventHolder {
    GpsTime getSource();

    void setSource(GpsTime timestamp);

    void setEventType(EventType type);

    EventState getState();

    Short getPriority();

    EventType getEventType();
}
