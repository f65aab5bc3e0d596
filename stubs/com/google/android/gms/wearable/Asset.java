// Host stand-in for Play services wearable (not served): no watch is ever connected. Asset, a blob of data attached to a data item (inline bytes or a URI).
package com.google.android.gms.wearable;

import android.net.Uri;

public class Asset {
    private final byte[] data;
    private final Uri uri;
    private final String digest;

    private Asset(byte[] data, Uri uri, String digest) {
        this.data = data;
        this.uri = uri;
        this.digest = digest;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData, null, null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, uri, null);
    }

    public static Asset createFromRef(String digest) {
        return new Asset(null, null, digest);
    }

    public byte[] getData() {
        return data;
    }

    public Uri getUri() {
        return uri;
    }

    public String getDigest() {
        return digest;
    }
}
