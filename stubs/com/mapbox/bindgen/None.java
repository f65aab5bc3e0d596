// Plain stand-in for the Mapbox Maps SDK v10 (not served): None, the empty result of an operation that succeeded.
package com.mapbox.bindgen;

public final class None {
    private static final None INSTANCE = new None();

    private None() {
    }

    public static None getInstance() {
        return INSTANCE;
    }
}
