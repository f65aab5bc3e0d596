package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Breaks the references a destroyed screen's views hold (drawable callbacks, click listeners,
 * images), walking the whole tree, so the views and their bitmaps can be collected sooner.
 * Rows of adapter views keep their listeners: the adapter owns them.
 */
public final class ViewUnbinder {

    private ViewUnbinder() {
    }

    public static void unbind(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            if (iv.getDrawable() != null) {
                iv.getDrawable().setCallback(null);
            }
            iv.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
        } else if (!(view.getParent() instanceof AdapterView)) {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
    }
}
