package unnamed;

import android.content.Context;

import com.bumptech.glide.manager.b;

/**
 * Each call returns a new GlideRequestManager; the factory keeps no state.
 */
public final class DefaultRequestManagerFactory implements b.b_2 {
  @Override
  public RequestManager a(com.bumptech.glide.a glide, LayerListener listener, KeySetProvider provider, Context context) {
    return new GlideRequestManager(glide, listener, provider, context);
  }
}
