/*
 * Shows a small popup with a name label and an image button above a point on a parent view.
 * Tapping either one dismisses the popup and then forwards the click to the caller's listener.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

abstract public class PopupHelper {
    /**
     * Dismisses first, so the listener runs with the popup already closed.
     */
    public static void dismissAndNotify(PopupWindow window, View.OnClickListener listener, View view) {
        window.dismiss();
        listener.onClick(view);
    }
    static public PopupWindow showPopup(View parent, int x, int y, String name, int pid, View.OnClickListener listener, boolean shadow) {
        View v = View.inflate(parent.getContext(), R.layout.popup2, null);
        PopupWindow popup = new PopupWindow(v);
        TextView tv = v.findViewById(R.id.tv_name);
        // An empty name falls back to the name of the waypoint type registered under pid.
        tv.setText(name.isEmpty()?Waypoint.getTypeRegistry().getTypeById(pid).name:name);
        ImageButton b = v.findViewById(R.id.iv1);
        View.OnClickListener l = k -> dismissAndNotify(popup, listener, k);
        b.setOnClickListener(l);
        // INVISIBLE hides the button but keeps its space in the layout.
        b.setVisibility(shadow?View.VISIBLE:View.INVISIBLE);
        tv.setOnClickListener(l);
        // With density 2.0 this is 180 px, so the popup's top-left sits 180 px above y.
        int size = (int) (90f * Aplicacion.instance.settings.density);
        popup.setFocusable(true);
        popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        try {
            // shown above the given point, offset scaled by screen density
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y - size);
        } catch (final Exception ex) {
        }
        return popup;
    }
}
