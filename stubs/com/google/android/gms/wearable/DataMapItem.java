// Host stand-in for Play services wearable (not served): no watch is ever connected. DataMapItem, the DataMap of a data item.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {
    private final Uri uri;
    private final DataMap dataMap;

    private DataMapItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    /** Items written by this stand-in keep their map; others give an empty one. */
    public static DataMapItem fromDataItem(DataItem dataItem) {
        DataMap map = dataItem instanceof LocalDataItem ? ((LocalDataItem) dataItem).dataMap : null;
        return new DataMapItem(dataItem.getUri(), map != null ? map : new DataMap());
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
