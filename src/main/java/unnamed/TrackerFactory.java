package unnamed;

/**
 * Picks the navigator for a route tracker mode.
 */
public final class TrackerFactory {

    private TrackerFactory() {
    }

    /** Following the route: off-route alarms and the next waypoint ahead. */
    public static TrackerState create(Track route) {
        return new RouteNavigator();
    }

    /** Going from waypoint to waypoint of the route. */
    public static TrackerState createFor(Track route) {
        return new NavigationTracker();
    }
}
