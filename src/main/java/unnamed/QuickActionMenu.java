/*
 * Shows a titled AlertDialog of choices whose rows are built in code, not inflated. Each row is an
 * icon with a title over a one-line summary, all taken from an Item's resource ids. The adapter
 * and the click handler both read menu.items, so the tapped position indexes the same Item. That
 * Item's actionId goes to the activity's onAction, with null as the second argument.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.actividades.ActivityMap2;

/**
 * A short list of choices, each with a title, a line of help and an icon; picking one runs its
 * id through the map's onAction.
 */
public class QuickActionMenu {

    /**
     * Resource ids of one row's title, summary and icon, plus the id handed to onAction when the
     * row is picked.
     */
    public static class Item {
        public final int titleRes;
        public final int summaryRes;
        public final int iconRes;
        public final int actionId;

        public Item(int titleRes, int summaryRes, int iconRes, int actionId) {
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.iconRes = iconRes;
            this.actionId = actionId;
        }
    }

    public static class Menu {
        public final String title;
        public final Item[] items;

        public Menu(String title, Item[] items) {
            this.title = title;
            this.items = items;
        }
    }

    public static void show(ActivityMap2 activity, Menu menu) {
        // Layout resource 0 is never inflated, because getView is overridden and builds every row
        // itself.
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(activity, 0, menu.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Item item = getItem(position);
                // 12 dp in pixels, e.g. density 2.0 gives pad 24, so the icon below is 72 × 72 px.
                int pad = (int) (activity.getResources().getDisplayMetrics().density * 12.0F);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(pad, pad, pad, pad);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(item.iconRes);
                row.addView(icon, new LinearLayout.LayoutParams(pad * 3, pad * 3));
                LinearLayout texts = new LinearLayout(activity);
                texts.setOrientation(LinearLayout.VERTICAL);
                // Left padding only, to set the texts apart from the icon.
                texts.setPadding(pad, 0, 0, 0);
                TextView title = new TextView(activity);
                title.setText(item.titleRes);
                TextView summary = new TextView(activity);
                summary.setText(item.summaryRes);
                texts.addView(title);
                texts.addView(summary);
                row.addView(texts);
                return row;
            }
        };
        new AlertDialog.Builder(activity).setTitle(menu.title)
                .setAdapter(adapter, (dialog, which) -> activity.onAction(menu.items[which].actionId, null))
                .show();
    }
}
