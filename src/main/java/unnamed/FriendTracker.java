package unnamed;

/**
 * Positions of friends shared through multitracking.
 */
public class FriendTracker {
    /**
     * Told when a friend's position changed.
     */
    public interface Listener {
        void onUpdate(Object update);
    }
}
