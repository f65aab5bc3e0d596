package unnamed;

/**
 * Lets the trip computer pass changes to its pages: a page fragment that implements Callbacks is
 * told when the coordinate field changes and when the current track was updated.
 */
public final class SettingsListener {

    private SettingsListener() {
    }

    public interface Callbacks {
        void onCoordinatesChanged(DataStore.Field field);

        void onTrackUpdated();
    }
}
