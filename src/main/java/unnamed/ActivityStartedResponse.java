package unnamed;

/**
 * The MapMyTracks reply to start_activity: count 0 with the id of the new activity.
 */
public class ActivityStartedResponse implements Countable {
    public long activityId;

    @Override
    public int count() {
        return 0;
    }

    @Override
    public String toString() {
        return String.valueOf(activityId);
    }
}
