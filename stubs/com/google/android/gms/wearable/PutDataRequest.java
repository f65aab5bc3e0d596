// Host stand-in for Play services wearable (not served): no watch is ever connected. PutDataRequest, a data item to write: its URI, payload, assets and the data map it came from.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";
    private final Uri uri;
    private byte[] data;
    private final Map<String, Asset> assets = new HashMap<>();
    private boolean urgent;
    DataMap dataMap;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public static PutDataRequest createWithAutoAppendedId(String pathPrefix) {
        String p = pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";
        return create(p + "PN" + System.nanoTime());
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public Map<String, Asset> getAssets() {
        return assets;
    }

    public PutDataRequest putAsset(String key, Asset asset) {
        assets.put(key, asset);
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }
}
