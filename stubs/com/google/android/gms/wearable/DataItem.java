// Host stand-in for Play services wearable (not served): no watch is ever connected. DataItem, data shared between nodes under a wear:// URI.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.Map;

public interface DataItem {
    Uri getUri();

    byte[] getData();

    Map<String, DataItemAsset> getAssets();
}
