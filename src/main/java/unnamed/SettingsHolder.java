/*
 * Observable holder of one Dimension, with access synchronized on the holder. Every set notifies
 * observers after the lock is released, even when the value is unchanged.
 */
package unnamed;

import org.mapsforge.core.model.Dimension;
import org.mapsforge.map.model.common.Observable;

public class SettingsHolder extends Observable {
    public Dimension settings;

    public synchronized Dimension getSettings() {
        return this.settings;
    }

    public void setSettings(Dimension geoPoint2) {
        synchronized (this) {
            this.settings = geoPoint2;
        }
        notifyObservers();
    }
}
