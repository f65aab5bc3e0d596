// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. NetworkRestriction, which networks a download may use.
package com.mapbox.common;

public enum NetworkRestriction {
    NONE, DISALLOW_EXPENSIVE, DISALLOW_ALL
}
