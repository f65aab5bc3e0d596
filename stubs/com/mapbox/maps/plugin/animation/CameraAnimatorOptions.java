// Plain stand-in for the Mapbox Maps SDK v10 (not served): CameraAnimatorOptions, the values a camera animator
// passes through (from its start value, or the camera's current value).
package com.mapbox.maps.plugin.animation;

public class CameraAnimatorOptions<T> {
    private final T[] targets;
    private final T startValue;
    private final String owner;

    private CameraAnimatorOptions(Builder<T> b) {
        targets = b.targets;
        startValue = b.startValue;
        owner = b.owner;
    }

    public T[] getTargets() {
        return targets;
    }

    public T getStartValue() {
        return startValue;
    }

    public String getOwner() {
        return owner;
    }

    public static class Builder<T> {
        private final T[] targets;
        private T startValue;
        private String owner;

        @SafeVarargs
        public Builder(T... targets) {
            this.targets = targets;
        }

        public Builder<T> startValue(T startValue) {
            this.startValue = startValue;
            return this;
        }

        public Builder<T> owner(String owner) {
            this.owner = owner;
            return this;
        }

        public CameraAnimatorOptions<T> build() {
            return new CameraAnimatorOptions<>(this);
        }
    }
}
