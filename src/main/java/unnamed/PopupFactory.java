/*
 * Inflates the popup's content, using the lite layout when the lite UI setting is on. It hides
 * entries that don't apply, sends every direct child's click to one listener and places the popup
 * at x, y.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

abstract public class PopupFactory {

    public static ActionPopup createPopup(int x, int y, View view, int orientation, MapController mc, View.OnClickListener listener) {
        ViewGroup content;
        final Context context = view.getContext();
        if (Aplicacion.instance.settings.liteUi)
            content = (ViewGroup) View.inflate(context, R.layout.popup_mv_lite, null);
        else {
            content = (ViewGroup) View.inflate(context, R.layout.popup_mv, null);
            // tv_what_near is hidden when the controller has no POI file. The lite layout is never
            // checked for it.
            if (mc.getPoiFile() == null)
                content.findViewById(R.id.tv_what_near).setVisibility(View.GONE);
        }
        if (BuildFlags.hideOm)
            content.findViewById(R.id.tv_om).setVisibility(View.GONE);
        final int childCount = content.getChildCount();
        // Only direct children of content get the listener.
        for (int i = 0; i < childCount ; i++) {
            final View child = content.getChildAt(i);
            child.setOnClickListener(listener);
        }
        final ActionPopup actionPopup = new ActionPopup(view, content, orientation);
        actionPopup.setPosition(x, y);
        return actionPopup;
    }
}
