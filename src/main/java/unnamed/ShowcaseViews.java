/*
 * Factory methods for MaterialShowcaseView walkthrough overlays that share one look: a dark mask,
 * red dismiss text, white content text, bold buttons, a fade animation and drawing over the
 * navigation bar. The dismiss button is labelled with the next string and the skip button with
 * exit2. Plain views are targeted directly. List and recycler targets are anonymous
 * PositionBounded objects that recompute their first item's location on every query. Each method
 * only builds the overlay and returns it, or returns null for a null target; the caller shows it.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public abstract class ShowcaseViews {
    /**
     * Dark grey mask with alpha 215 of 255, about 84% opaque.
     */
    public static final int SHADOW_COLOR = Color.argb(215, 20, 20, 20);
    /**
     * Create Showcase View for given view
     */
    public static MaterialShowcaseView showForView(Activity activity, View v, String text){
        // A null target yields null instead of an overlay, so callers must check before showing
        // it.
        if (v == null)
            return null;
        // The skip button reads exit2 and the dismiss button reads next.
        final String strOk = Aplicacion.instance.getString(R.string.exit2);
        final String strNext = Aplicacion.instance.getString(R.string.next);
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(v)
                .withCircleShape()
                .setMaskColour(SHADOW_COLOR)
                .setDismissTextColor(0xFFF84F4F)
                .setContentTextColor(Color.WHITE)
                .setDismissText(strNext)
                .setSkipText(strOk)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(text)
                .renderOverNavigationBar()
                .useFadeAnimation()
                .build();
    }

    /**
     * In this signature the text comes first, unlike showForView.
     */
    public static MaterialShowcaseView showForListView(String text,Activity activity, ListView listView){
        if (listView == null)
            return null;
        final String strOk = Aplicacion.instance.getString(R.string.exit2);
        final String strNext = Aplicacion.instance.getString(R.string.next);
        // This target is recomputed from the list's first visible child on every query, so it
        // follows scrolling. With no child laid out, the whole list is highlighted instead.
        PositionBounded target = new PositionBounded() {
            @Override
            public Point getPosition() {
                int[] coord = new int[2];
                // Child 0 is the first visible row, not adapter item 0, so the highlight lands on
                // whichever row is at the top.
                View v0 = (listView.getChildAt(0) != null) ? listView.getChildAt(0) : listView;
                v0.getLocationInWindow(coord);
                // Centre in window coordinates. A first child at (0, 200) sized 1080×150 gives
                // (540, 275).
                int cx = coord[0] + v0.getWidth() / 2;
                int cy = coord[1] + v0.getHeight() / 2;
                return new Point(cx, cy);
            }

            @Override
            public Rect getBounds() {
                int[] coord = new int[2];
                View v0 = (listView.getChildAt(0) != null) ? listView.getChildAt(0) : listView;
                v0.getLocationInWindow(coord);
                // Uses the measured size, whereas getPosition uses the laid-out width and height.
                return new Rect(coord[0], coord[1], coord[0] + v0.getMeasuredWidth(), coord[1] + v0.getMeasuredHeight());
            }
        };
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .withCircleShape()
                .setMaskColour(SHADOW_COLOR)
                .setDismissTextColor(0xFFF84F4F)
                .setContentTextColor(Color.WHITE)
                .setDismissText(strNext)
                .setSkipText(strOk)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(text)
                .renderOverNavigationBar()
                .useFadeAnimation()
                .build();
    }

    /**
     * Highlights the item at adapter position 0.
     */
    public static MaterialShowcaseView showForRecyclerView(String text,Activity activity, RecyclerView recyclerView){
        if (recyclerView == null)
            return null;
        final String strOk = Aplicacion.instance.getString(R.string.exit2);
        final String strNext = Aplicacion.instance.getString(R.string.next);
        PositionBounded target = new PositionBounded() {
            @Override
            public Point getPosition() {
                int[] coord = new int[2];
                // A holder is found only while item 0 is laid out. After it scrolls away, the
                // whole RecyclerView becomes the target.
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                View v0 = (vh!=null)?vh.itemView:recyclerView;
                v0.getLocationInWindow(coord);
                int cx = coord[0] + v0.getWidth() / 2;
                int cy = coord[1] + v0.getHeight() / 2;
                return new Point(cx, cy);
            }

            @Override
            public Rect getBounds() {
                int[] coord = new int[2];
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
                View v0 = (vh!=null)?vh.itemView:recyclerView;
                v0.getLocationInWindow(coord);
                return new Rect(coord[0], coord[1], coord[0] + v0.getMeasuredWidth(), coord[1] + v0.getMeasuredHeight());
            }
        };
        // Same builder settings as showForView, but targeting the recomputed first-item position.
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .withCircleShape()
                .setMaskColour(SHADOW_COLOR)
                .setDismissTextColor(0xFFF84F4F)
                .setContentTextColor(Color.WHITE)
                .setDismissText(strNext)
                .setSkipText(strOk)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(text)
                .renderOverNavigationBar()
                .useFadeAnimation()
                .build();
    }
    /**
     * Create Showcase View for given view, using the alternate shape
     */
    public static MaterialShowcaseView showForViewAlternate(Activity activity, View v, String text){
        if (v == null)
            return null;
        final String strOk = Aplicacion.instance.getString(R.string.exit2);
        final String strNext = Aplicacion.instance.getString(R.string.next);
        // Same settings as showForView, except for a rectangle highlight in place of a circle.
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(v)
                .withRectangleShape()
                .setMaskColour(SHADOW_COLOR)
                .setDismissTextColor(0xFFF84F4F)
                .setContentTextColor(Color.WHITE)
                .setDismissText(strNext)
                .setSkipText(strOk)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(text)
                .useFadeAnimation()
                .renderOverNavigationBar()
                .build();
    }

    public static ShowcaseConfig createDefaultConfig(Activity activity) {
        ShowcaseConfig config = new ShowcaseConfig();
        // Overlays built from this config wait 100 ms before appearing. The mask colour equals
        // SHADOW_COLOR but is written out separately.
        config.setDelay(100L);
        config.setMaskColor(Color.argb(215, 20, 20, 20));
        config.setDismissTextColor(0xFFF84F4F);
        config.setContentTextColor(Color.WHITE);
        config.setRenderOverNavigationBar(true);
        return config;
    }
}
