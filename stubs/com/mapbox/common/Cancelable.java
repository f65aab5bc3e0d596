// Plain stand-in for the Mapbox common library (not served): Cancelable, a handle to stop a running operation.
package com.mapbox.common;

public interface Cancelable {
    void cancel();
}
