// Plain stand-in for the Mapbox common library (not served): OfflineSwitch, whether the map stack may use the network.
package com.mapbox.common;

public class OfflineSwitch {
    private static final OfflineSwitch INSTANCE = new OfflineSwitch();
    private volatile boolean connected = true;

    public static OfflineSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isMapboxStackConnected() {
        return connected;
    }

    public void setMapboxStackConnected(boolean connected) {
        this.connected = connected;
    }
}
