/*
 * Builds a scrolling dialog that lists each road surface type as a label on its colour. It is
 * built from a vertical layout inside a ScrollView, with one OK button.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

public abstract class SurfaceTypeDialogs {

    public static void addSurfaceTypeStates(final LinearLayout container){
        // Adds one inflated row per enum constant, in declaration order.
        for(RoadStyle.Surface2 sf : RoadStyle.Surface2.values()) {
            final TextView txt = (TextView)View.inflate(container.getContext(), R.layout.trs_state, null);
            txt.setText(sf.labelRes);
            txt.setBackgroundColor(sf.color);
            container.addView(txt);
        }
    }
    public static void showSurfaceTypeDialog(final Context context){
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addSurfaceTypeStates(layout);
        // The ScrollView keeps every row reachable when the list is taller than the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        DialogFactory.Builder b = new DialogFactory.Builder(context)
                .setCustomView(scrollView)
                .setTitleRes(R.string.surface_type);
        b.setConfirmButtonRes(R.string.ok, null);
        b.create().show();
    }
}
