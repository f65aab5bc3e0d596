// Plain stand-in for the Mapbox Maps SDK v10 (not served): ResourceOptions, the access token and cache paths.
package com.mapbox.maps;

public class ResourceOptions {
    private final String accessToken;
    private final String baseURL;
    private final String dataPath;
    private final String assetPath;
    private final com.mapbox.common.TileStore tileStore;

    private ResourceOptions(Builder b) {
        accessToken = b.accessToken;
        baseURL = b.baseURL;
        dataPath = b.dataPath;
        assetPath = b.assetPath;
        tileStore = b.tileStore;
    }

    public com.mapbox.common.TileStore getTileStore() {
        return tileStore;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public Builder toBuilder() {
        return new Builder().accessToken(accessToken).baseURL(baseURL).dataPath(dataPath).assetPath(assetPath).tileStore(tileStore);
    }

    public static class Builder {
        private String accessToken = "";
        private String baseURL;
        private String dataPath;
        private String assetPath;
        private com.mapbox.common.TileStore tileStore;

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder baseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public Builder dataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        public Builder assetPath(String assetPath) {
            this.assetPath = assetPath;
            return this;
        }

        public Builder tileStore(com.mapbox.common.TileStore tileStore) {
            this.tileStore = tileStore;
            return this;
        }

        public ResourceOptions build() {
            return new ResourceOptions(this);
        }
    }
}
