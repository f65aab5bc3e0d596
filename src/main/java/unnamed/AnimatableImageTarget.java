/*
 * Glide view target that shows loaded resources, placeholders and error drawables in an ImageView,
 * and keeps an Animatable resource running in step with the lifecycle. Each load callback goes
 * through setResourceInternal, which passes the resource to the subclass's setResource and then
 * records and starts it if it is Animatable. onStart and onStop resume and pause the recorded
 * animation.
 */
package unnamed;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.ViewTarget;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public abstract class AnimatableImageTarget extends ViewTarget implements Transition.ViewAdapter {
  /**
   * Set only by startAnimation: the last resource when it was Animatable, otherwise null.
   */
  public Animatable animatable;

  public AnimatableImageTarget(ImageView imageView) {
    super(imageView);
  }

  @Override
  public void onResourceReady(Object resource, Transition coder) {
    // When the transition reports that it has shown the resource through this adapter, setResource
    // is skipped and only the animation is started.
    if (coder == null || !coder.transition(resource, this)) {
      this.setResourceInternal(resource);
    } else {
      this.startAnimation(resource);
    }
  }

  @Override
  public void onLoadFailed(Drawable drawable) {
    super.onLoadFailed(drawable);
    this.setResourceInternal((Object)null);
    this.setDrawable(drawable);
  }

  @Override
  public void onLoadStarted(Drawable drawable) {
    super.onLoadStarted(drawable);
    if (this.animatable != null) {
      this.animatable.stop();
    }

    // Stops the old animation, then clears the resource, which also nulls animatable. setDrawable
    // runs last so the placeholder is what stays in the view.
    this.setResourceInternal((Object)null);
    this.setDrawable(drawable);
  }

  @Override
  public void onLoadCleared(Drawable drawable) {
    super.onLoadCleared(drawable);
    if (this.animatable != null) {
      this.animatable.stop();
    }

    this.setResourceInternal((Object)null);
    this.setDrawable(drawable);
  }

  public final void startAnimation(Object resource) {
    if (resource instanceof Animatable) {
      this.animatable = (Animatable)resource;
      this.animatable.start();
    } else {
      this.animatable = null;
    }

  }

  public abstract void setResource(Object resource);

  public void setDrawable(Drawable drawable) {
    ((ImageView)super.view).setImageDrawable(drawable);
  }

  @Override
  public Drawable getCurrentDrawable() {
    return ((ImageView)super.view).getDrawable();
  }

  @Override
  public void onStart() {
    if (this.animatable != null) {
      this.animatable.start();
    }

  }

  @Override
  public void onStop() {
    if (this.animatable != null) {
      this.animatable.stop();
    }

  }

  public final void setResourceInternal(Object resource) {
    this.setResource(resource);
    this.startAnimation(resource);
  }
}
