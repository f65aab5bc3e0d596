/*
 * Builds the drawer content as a three-column grid of the menu groups whose isAvailable is true,
 * and wires the drawer toggle. setup takes the groups from NavMenuFactory or NavMenuBuilder
 * depending on BuildFlags.useNewMenu, and builds each grid cell in code. A tap on a cell goes to
 * onGroupClick, which either sends the group's id and data to ActivityMap2.onActionDelayed or
 * opens a dialog listing the group's children. getContentView returns null until setup has run.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer for small screens and tablets: the menu groups as a grid of icons. Tapping a group lists
 * its entries; a group without entries runs its own action.
 */
public class CompactDrawerMenu extends MenuLib {
    public RecyclerView grid;
    public CheckableItem[] groups;

    @Override
    public void setup(Toolbar toolbar, DrawerLayout drawer, ActivityMap2 map, MenuCallback callback) {
        groups = BuildFlags.useNewMenu ? new NavMenuFactory(map).getNavGroups() : new NavMenuBuilder(map).getNavItems();
        ViewGroup container = drawer.findViewById(R.id.main_cont);
        grid = new RecyclerView(map);
        grid.setLayoutManager(new GridLayoutManager(map, 3));
        // The visible list is filled once, here; a group whose availability changes afterwards
        // shows up or disappears only when setup runs again.
        final List<CheckableItem> visible = new ArrayList<>();
        for (CheckableItem group : groups) {
            if (group.isAvailable()) visible.add(group);
        }
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout cell = new LinearLayout(parent.getContext());
                cell.setOrientation(LinearLayout.VERTICAL);
                // pad is 8 dp in pixels. For example, density 2.0 gives 16 px of padding and an 80
                // x 80 px icon (pad * 5).
                int pad = (int) (parent.getResources().getDisplayMetrics().density * 8.0F);
                cell.setPadding(pad, pad, pad, pad);
                ImageView icon = new ImageView(parent.getContext());
                // The cell's views get fixed ids because the anonymous holder keeps no fields;
                // onBindViewHolder finds them again through findViewById.
                icon.setId(R.id.icon);
                cell.addView(icon, new LinearLayout.LayoutParams(pad * 5, pad * 5));
                TextView title = new TextView(parent.getContext());
                title.setId(R.id.title);
                cell.addView(title);
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                CheckableItem group = visible.get(position);
                // The icon resource v takes precedence over img; when both are 0, no image is set
                // on the cell.
                int iconRes = group.v != 0 ? group.v : group.img;
                ImageView icon = holder.itemView.findViewById(R.id.icon);
                if (iconRes != 0) icon.setImageResource(iconRes);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(group.title);
                holder.itemView.setOnClickListener(v -> onGroupClick(map, group));
            }

            @Override
            public int getItemCount() {
                return visible.size();
            }
        });
        // The grid is only attached when the drawer has a main_cont view, but getContentView
        // returns it either way.
        if (container != null) container.addView(grid);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(map, drawer, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Only the drawer view with id nav_view2 reaches the callback; other drawers open
                // and close without notifying it.
                if (view.getId() == R.id.nav_view2) callback.onClose();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (view.getId() == R.id.nav_view2) callback.onOpen();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Clicks on the navigation items pass the clicked view's id, with null data, to the map.
        bindNavigationItems(drawer, v -> map.onActionDelayed(v.getId(), null));
    }

    public final void onGroupClick(ActivityMap2 map, CheckableItem group) {
        // The children are cleared first, so the emptiness check after onSelect sees only the
        // entries onSelect itself added.
        group.children.clear();
        group.onSelect();
        if (group.children.isEmpty()) {
            map.onActionDelayed(group.groupId, group.data);
            return;
        }
        // The dialog works on this copy, so the index `which` still points to the same entry even
        // if group.children changes while the dialog is open.
        final List<Object> children = new ArrayList<>(group.children);
        String[] names = new String[children.size()];
        // Every child must be a MenuItem2; the title cast here and the cast in the click handler
        // both rely on it.
        for (int i = 0; i < names.length; i++) names[i] = ((MenuItem2) children.get(i)).title;
        new AlertDialog.Builder(map).setTitle(group.title).setItems(names, (dialog, which) -> {
            MenuItem2 item = (MenuItem2) children.get(which);
            // A child with its own action runs that action; any other child sends its groupId and
            // data to the map.
            if (item.hasAction()) item.runAction();
            else map.onActionDelayed(item.groupId, item.data);
        }).show();
    }

    @Override
    public View getContentView() {
        return grid;
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }
}
