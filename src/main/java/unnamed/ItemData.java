package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Mutable entry holding a title, a click listener, an icon and a tag. The icon is set only through
 * its public field.
 */
public class ItemData {

    public String title;
    public View.OnClickListener listener;
    public Drawable icon;
    /**
     * Caller-owned payload that this class never reads.
     */
    public Object tag;

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return listener;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
