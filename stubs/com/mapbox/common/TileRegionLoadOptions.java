// Plain stand-in for the Mapbox Maps SDK v10 (not served): offline storage without a network stack. TileRegionLoadOptions, the area and tile sets of a region to download.
package com.mapbox.common;

import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Geometry;

import java.util.List;

public class TileRegionLoadOptions {
    private final Geometry geometry;
    private final List<TilesetDescriptor> descriptors;
    private final Value metadata;
    private final boolean acceptExpired;
    private final NetworkRestriction networkRestriction;

    private TileRegionLoadOptions(Builder b) {
        geometry = b.geometry;
        descriptors = b.descriptors;
        metadata = b.metadata;
        acceptExpired = b.acceptExpired;
        networkRestriction = b.networkRestriction;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public List<TilesetDescriptor> getDescriptors() {
        return descriptors;
    }

    public Value getMetadata() {
        return metadata;
    }

    public boolean getAcceptExpired() {
        return acceptExpired;
    }

    public NetworkRestriction getNetworkRestriction() {
        return networkRestriction;
    }

    public static class Builder {
        private Geometry geometry;
        private List<TilesetDescriptor> descriptors;
        private Value metadata;
        private boolean acceptExpired;
        private NetworkRestriction networkRestriction = NetworkRestriction.NONE;

        public Builder geometry(Geometry geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder descriptors(List<TilesetDescriptor> descriptors) {
            this.descriptors = descriptors;
            return this;
        }

        public Builder metadata(Value metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder acceptExpired(boolean acceptExpired) {
            this.acceptExpired = acceptExpired;
            return this;
        }

        public Builder networkRestriction(NetworkRestriction restriction) {
            this.networkRestriction = restriction;
            return this;
        }

        public TileRegionLoadOptions build() {
            return new TileRegionLoadOptions(this);
        }
    }
}
