package unnamed;

/**
 * The state an EventHolder reports for its event.
 */
public enum EventState {
}
