package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of entries laid out in a grid under an anchor view. Each entry shows its title
 * (and icon, if any); a tap calls the entry's listener with the entry's view, whose tag is the
 * entry. A tap outside closes the menu.
 */
public class ActionMenu implements Dismissable {
    /** Style that makes the menu grow from its centre; others drop down from the anchor. */
    public static final int STYLE_GROW_FROM_CENTER = 3;

    public final View anchor;
    public final List<ItemData> items = new ArrayList<>();
    public int columns = 1;
    public int style;
    public PopupWindow window;

    public ActionMenu(View anchor) {
        this.anchor = anchor;
    }

    public void addItem(ItemData item) {
        items.add(item);
    }

    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void show() {
        if (anchor.getWindowToken() == null) {
            return;
        }
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(Math.min(columns, Math.max(1, items.size())));
        grid.setPadding(pad, pad, pad, pad);
        grid.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        for (ItemData item : items) {
            TextView tv = new TextView(context);
            tv.setText(item.getTitle());
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, pad, pad, pad);
            tv.setMaxWidth((int) (120 * density));
            if (item.getIcon() != null) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            }
            tv.setTag(item);
            tv.setOnClickListener(item.getOnClickListener());
            grid.addView(tv);
        }
        window = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setElevation(8 * density);
        // -1 keeps the platform's drop-down animation.
        window.setAnimationStyle(style == STYLE_GROW_FROM_CENTER ? android.R.style.Animation_Dialog : -1);
        window.showAsDropDown(anchor);
    }

    @Override
    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}
