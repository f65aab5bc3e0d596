/*
 * Reads one asset path from an AssetManager through the subclass's readData, hands the result to
 * the load callback, and later releases it through closeData. loadData stores the result in data,
 * and cleanup reads that field, so cleanup closes only what a read produced.
 */
package unnamed;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;

/**
 * A base class for loading data from AssetManager.
 *
 * @param <T> The type of data that will be obtained.
 */
public abstract class AssetPathFetcher<T> implements DataFetcher<T> {
  private static final String TAG = "AssetPathFetcher";
  public final String assetPath;
  public final AssetManager assetManager;
  public T data;

  public AssetPathFetcher(AssetManager assetManager, String assetPath) {
    this.assetManager = assetManager;
    this.assetPath = assetPath;
  }

  @Override
  public void loadData(Priority priority, DataCallback<? super T> callback) {
    try {
      // If readData throws an IOException, onDataReady is skipped and onLoadFailed runs instead,
      // and data keeps its previous value.
      data = readData(assetManager, assetPath);
      callback.onDataReady(data);
    } catch (IOException e) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "Failed to load data from asset manager", e);
      }
      callback.onLoadFailed(e);
    }
  }

  @Override
  public void cleanup() {
    // Still null when loadData never ran or its first read threw, so there is nothing to close.
    if (data == null) {
      return;
    }
    try {
      closeData(data);
    } catch (IOException e) {
      // Ignored
    }
  }

  @Override
  public void cancel() {
    // Do nothing.
  }

  @Override
  public DataSource getDataSource() {
    return DataSource.LOCAL;
  }

  public abstract T readData(AssetManager assetManager, String path) throws IOException;

  public abstract void closeData(T data) throws IOException;

}
