package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Every callback is a no-op, so subclasses override only the ones they use.
 */
public abstract class EmptyImageTarget implements m96 {
    @Override
    public void e(Drawable placeHolderDrawable) {

    }

    @Override
    public void g(Drawable errorDrawable) {

    }

    @Override
    public void j(Drawable drawable) {

    }

    @Override
    public void onDestroy() {

    }
}
