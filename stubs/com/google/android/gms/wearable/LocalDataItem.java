// Host stand-in for Play services wearable (not served): no watch is ever connected. LocalDataItem, a data item written on this device.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

final class LocalDataItem implements DataItem {
    private final Uri uri;
    private final byte[] data;
    final DataMap dataMap;

    LocalDataItem(PutDataRequest request) {
        uri = request.getUri();
        data = request.getData();
        dataMap = request.dataMap;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public Map<String, DataItemAsset> getAssets() {
        return new HashMap<>();
    }
}
