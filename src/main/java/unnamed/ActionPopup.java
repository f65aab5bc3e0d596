package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * A popup holding a content view next to an anchor view. Without a position it opens below the
 * anchor (orientation 1: above it); with setPosition it opens at those coordinates inside the
 * anchor's window. A tap outside closes it.
 */
public class ActionPopup implements Dismissable {
    public final View anchor;
    public final PopupWindow window;
    public final int orientation;
    public boolean hasPosition;
    public int x;
    public int y;

    public ActionPopup(View anchor, View content, int orientation) {
        this.anchor = anchor;
        this.orientation = orientation;
        content.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        // PopupWindow needs a background of its own to close on outside touches.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setElevation(8 * anchor.getResources().getDisplayMetrics().density);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.hasPosition = true;
    }

    public void show() {
        if (anchor.getWindowToken() == null) {
            return;
        }
        if (hasPosition) {
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        } else if (orientation == 1) {
            View content = window.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
        } else {
            window.showAsDropDown(anchor);
        }
    }

    @Override
    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }
}
