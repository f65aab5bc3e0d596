package unnamed;

import android.content.Context;

/**
 * Configuration hook for the image loader; does nothing by default.
 */
abstract public class ImageLoaderConfig {

	/**
	 * Subclasses override this to adjust the builder; the base leaves it unchanged.
	 */
	public void applyConfig(final Context context, final com.bumptech.glide.Glide builder, final com.bumptech.glide.Registry config) {
	}
}
