package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

/** An overlay over a view group: drawables and views added draw above its children and take no part in layout. */
public interface DrawableOverlay {

    void add(Drawable drawable);

    void remove(Drawable drawable);

    void add(View view);

    void remove(View view);
}
