/*
 * Asset fetcher whose data is an AssetFileDescriptor: readData opens the path with
 * AssetManager.openFd, and closeData casts the data back and closes it. The manager and path are
 * handed on to AssetPathFetcher.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

public class AssetFdLoader extends AssetPathFetcher {
  @Override
  public Class getDataClass() {
    return AssetFileDescriptor.class;
  }

  @Override
  public void closeData(Object data) throws IOException {
    this.closeDescriptor((AssetFileDescriptor)data);
  }

  public void closeDescriptor(AssetFileDescriptor descriptor) throws IOException {
    descriptor.close();
  }

  public AssetFdLoader(AssetManager assetManager, String path) {
    super(assetManager, path);
  }

  @Override
  public AssetFileDescriptor readData(AssetManager assetManager, String path) throws IOException {
    return assetManager.openFd(path);
  }
}
