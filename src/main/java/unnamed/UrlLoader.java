/*
 * Glide model loader for URL models that wraps each URL in a UrlCacheKey and delegates loading to
 * the loader the registry provides for UrlCacheKey to InputStream. The nested factory builds it
 * with that delegate. Every URL is accepted, since handlesUrl returns true.
 */
package unnamed;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader2 {
  public final ModelLoader2 delegate;

  public UrlLoader(ModelLoader2 delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean canHandle(Object model) {
    // The model is cast to URL, so any other model type throws ClassCastException here.
    return handlesUrl((URL) model);
  }

  @Override
  public LoadData load(
      Object url, int width, int height, Options options) {
    return buildUrlLoadData((URL) url, width, height, options);
  }

  public LoadData
  buildUrlLoadData(URL url, int width, int height, Options options) {
    return delegate.load(new UrlCacheKey(url), width, height, options);
  }

  public boolean handlesUrl(URL url) {
    return true;
  }

  /** Factory that builds a UrlLoader on top of the loader for UrlCacheKey streams. */
  public static class UrlLoaderFactory implements ModelLoaderFactory {
    @Override
    public ModelLoader2 build(LoaderRegistry factory) {
      return new UrlLoader(factory.build(UrlCacheKey.class, InputStream.class));
    }
  }
}
