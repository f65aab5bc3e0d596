/*
 * Supplies Glide's RequestManagerRetriever with GlideRequestManager instances, passing the Glide
 * instance, lifecycle, tree node and context through unchanged.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public final class DefaultRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(com.bumptech.glide.Glide glide, Lifecycle listener, RequestManagerTreeNode provider, Context context) {
    return new GlideRequestManager(glide, listener, provider, context);
  }
}
