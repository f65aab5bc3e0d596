/*
 * Lets a Glide-style loader take plain path strings. load parses the string into a Uri and hands
 * it to the wrapped Uri loader when that loader accepts it; otherwise it returns null. The three
 * nested factories each wrap the registry's Uri loader for one output type: asset file
 * descriptors, parcel file descriptors or input streams. Models are cast to String, so any other
 * model type raises ClassCastException in both canHandle and load.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;

import com.bumptech.glide.load.Options;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

public class FileUriLoader implements ModelLoader2 {
  public final ModelLoader2 uriLoader;
  
  public FileUriLoader(ModelLoader2 loader) {
    uriLoader = loader;
  }
  
  public static Uri parseUri(String fullname) {
    if (TextUtils.isEmpty(fullname)) {
      return null;
    }
    
    Uri n;
    if (fullname.charAt(0) == '/') n = fileToUri(fullname);
    else {
      n = Uri.parse(fullname);
      if (n.getScheme() == null) n = fileToUri(fullname);
    }
    return n;
  }
  
  public static Uri fileToUri(String fullname){
	  return Uri.fromFile(new File(fullname));
  }
  
  /**
   * Accepts every String; the real check happens in buildLoadDataForPath, which may still return
   * null.
   */
  @Override
  public boolean canHandle(Object model) {
    return canHandlePath((String)model);
  }
  
  public boolean canHandlePath(String path) {
    return true;
  }
  
  @Override
  public ModelLoader2.LoadData load(Object model, int ten, int height, Options options) {
    return buildLoadDataForPath((String)model, ten, height, options);
  }
  
  /**
   * Returns null when the path is empty or the wrapped loader rejects the parsed Uri.
   */
  public ModelLoader2.LoadData buildLoadDataForPath(String fullpath, int ten, int height, Options options) {
    Uri uri = parseUri(fullpath);
    if ((uri != null) && (uriLoader.canHandle(uri))) {
      return uriLoader.load(uri, ten, height, options);
    }
    return null;
  }
  
  public final static class AssetFactory implements ModelLoaderFactory {
	  @Override
	  public ModelLoader2 build(LoaderRegistry factory) {
	      return new FileUriLoader(factory.build(Uri.class, AssetFileDescriptor.class));
	    }
  }
  
  public static class FileDescriptorFactory implements ModelLoaderFactory {
    @Override
    public ModelLoader2 build(LoaderRegistry factory) {
      return new FileUriLoader(factory.build(Uri.class, ParcelFileDescriptor.class));
    }
  }
  
  
  public static   class StreamFactory implements ModelLoaderFactory {
    @Override
    public ModelLoader2 build(LoaderRegistry factory) {
      return new FileUriLoader(factory.build(Uri.class, InputStream.class));
    }
  }
}
