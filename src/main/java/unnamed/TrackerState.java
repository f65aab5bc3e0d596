package unnamed;

/**
 * A navigator the route tracker runs while a navigation mode is on: following a route (off-route
 * and next-waypoint alarms), navigating to the waypoints of a route, or going to a single
 * waypoint. One instance serves one start(); stop() ends it for good.
 */
public interface TrackerState {

    /** Starts on the route (may be null for a single target) towards the waypoint (may be null). */
    void start(Track route, Waypoint waypoint);

    /** Ends the navigation and unregisters from the bus. */
    void stop();

    /** Off-route alarm on; the next off-route check announces afresh. */
    void pause();

    /** Off-route alarm off. */
    void resume();

    /** Waypoint proximity alarms on. */
    void enableAlarms();

    /** Waypoint proximity alarms off. */
    void disableAlarms();

    /** Reads the navigation preferences again. */
    void loadPreferences();

    /** The route was changed (waypoints added or removed). */
    void onRouteUpdated(Track route);

    /** Makes the given waypoint the target. */
    void setWaypoint(Waypoint waypoint);

    /** Publishes the current target again. */
    void refreshMap();

    /** Clears the target shown. */
    void clear();

    /** Stops showing navigation data without ending the navigation. */
    void reset();

    void onZoom(int zoomLevel, int direction);

    /** The recording's elapsed time, to compare with the route's times. */
    void updateTimeOffset(long time);
}
