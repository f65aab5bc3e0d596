// Host stand-in for Play services wearable (not served): no watch is ever connected. DataClient; items are kept on this device only and asset data is read from inline bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /** The data of an asset as a stream. */
    public static class GetFdForAssetResponse {
        private final InputStream inputStream;

        GetFdForAssetResponse(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public void release() {
        }
    }

    private final Map<Uri, DataItem> items = new ConcurrentHashMap<>();
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new LocalDataItem(request);
        items.put(request.getUri(), item);
        return Tasks.forResult(item);
    }

    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(items.get(uri));
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        return Tasks.forResult(items.remove(uri) != null ? 1 : 0);
    }

    /** Only assets with inline bytes can be read; others would have to come from a node. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset.getData() != null) {
            return Tasks.forResult(new GetFdForAssetResponse(new ByteArrayInputStream(asset.getData())));
        }
        return Tasks.forException(new IllegalStateException("Asset is on a node that is not connected"));
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
