/*
 * Glide Target base whose load-start, load-failed, clear and destroy callbacks do nothing, leaving
 * the remaining Target methods to subclasses.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;

public abstract class EmptyImageTarget implements Target {
    @Override
    public void onLoadStarted(Drawable placeHolderDrawable) {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(Drawable drawable) {

    }

    @Override
    public void onDestroy() {

    }
}
