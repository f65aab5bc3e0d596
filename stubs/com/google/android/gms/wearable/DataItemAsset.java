// Host stand-in for Play services wearable (not served): no watch is ever connected. DataItemAsset, an asset attached to a data item.
package com.google.android.gms.wearable;

public interface DataItemAsset {
    String getId();

    String getDataItemKey();
}
