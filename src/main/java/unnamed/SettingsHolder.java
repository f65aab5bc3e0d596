package unnamed;

public class SettingsHolder extends ObservableBase {
    public GeoPoint2 settings;

    public synchronized GeoPoint2 getSettings() {
        return this.settings;
    }

    /**
     * Observers are notified outside the lock, after getSettings can already see the new value.
     */
    public void setSettings(GeoPoint2 geoPoint2) {
        synchronized (this) {
            this.settings = geoPoint2;
        }
        notifyChanged();
    }
}
