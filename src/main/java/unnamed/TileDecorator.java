/*
 * Contract for transforming a Glide tile resource at tile indices tx and ty.
 */
package unnamed;
import com.bumptech.glide.load.engine.Resource;

import android.content.Context;

public interface TileDecorator extends DigestableKey
{
	public Resource decorate(Context context, Resource tile, int tx, int ty);
}
