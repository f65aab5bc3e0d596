package unnamed;

/**
 * Answers to the exclusion-zone and geofence alarm shown on the map. Cancelling stops the alarm
 * sound until the position leaves the zone; dismissing only stops further warnings.
 */
public class AlarmMonitor {
    public static final AlarmMonitor INSTANCE = new AlarmMonitor();

    public static AlarmMonitor getInstance() {
        return INSTANCE;
    }

    public void cancelAlarm() {
        OverlayLayer.getInstance().setEntryNotified();
        OverlayLayer.getInstance().setExitNotified();
    }

    public void dismissAlarm() {
        OverlayLayer.getInstance().setExitNotified();
    }
}
