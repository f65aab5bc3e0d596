/*
 * Builds and drives the map screen's navigation drawer. setup inflates the layout, wires the
 * action buttons and toolbar icons, and fills an ExpandableListView from the groups made by
 * NavMenuFactory or NavMenuBuilder. A 16-entry checkedStates array, loaded from and saved to the
 * profile preferences, decides which groups show in normal mode. Edit mode (expanded) shows every
 * group with a checkbox that writes back into that array. Clicks on groups, children and icons go
 * to ActivityMap2.onActionDelayed as action ids; the drawer toggle resets selection on close and
 * refreshes the list on open.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmaps.actividades.ActivityRss;
import com.obdera.oruxmapsIGN.R;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class NavDrawer extends MenuLib {
    public ExpandableListView listView;
    public ImageView gpsButton;
    public ImageView recButton;
    /**
     * True in edit mode: every group is listed with a checkbox, and leaving the mode saves the
     * checkbox states.
     */
    public boolean expanded;
    /**
     * All groups in menu order; an index into this array is the same index used in checkedStates.
     */
    public CheckableItem[] groups;
    /**
     * Groups currently shown; adapter positions index this list, and they line up with groups only
     * in edit mode.
     */
    public MenuItemList visibleGroups;
    public BaseExpandableListAdapter adapter;
    /**
     * One visibility flag per group position, fixed at 16 entries by loadStates.
     */
    public boolean[] checkedStates;
    /**
     * Preference key whose value holds the flags as comma-separated "1"/"0" text.
     */
    public final String prefsKey = "nav_vals";


    public static void openMapAction(ActivityMap2 map, View v) {
        map.onActionDelayed(v.getId(), null);
    }


    /**
     * Only opens the drawer; a click while it is already open does nothing.
     */
    public static void toggleDrawer(DrawerLayout drawer, View v) {
        if (!drawer.isDrawerOpen(GravityCompat.START)) drawer.openDrawer(GravityCompat.START);
    }

    public static void openRss(ActivityMap2 act, View v) {
        act.startActivity(new Intent(act, ActivityRss.class));
    }

    public final void onEditClick(View v) {
        toggleExpanded();
    }

    /**
     * Returning false lets ExpandableListView expand or collapse the group itself; returning true
     * consumes the click.
     */
    public final boolean onGroupClick(ActivityMap2 map, ExpandableListView parent, View v, int groupPosition, long id) {
        if (listView.isGroupExpanded(groupPosition))
            return false;

        CheckableItem navGroup = visibleGroups.getVisibleItem(groupPosition);
        // A checkable group rebuilds its children through onSelect only on its first selection;
        // closing the drawer clears the selection, so the next expand repopulates them.
        if (navGroup.checkable) {
            if (!navGroup.getSelected()) {
                navGroup.children.clear();
                navGroup.onSelect();
                navGroup.setSelected(true);
            }
            return false;
        }
        // A group with no children acts as a plain entry: its id is sent as an action and the
        // click is consumed, so nothing expands.
        if (navGroup.children.isEmpty()) {
            map.onActionDelayed(navGroup.groupId, null);
            return true;
        }
        return false;
    }

    public final boolean onChildClick(ActivityMap2 map, ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Sends the child's own id and attached data, found through visibleGroups by the adapter's
        // positions.
        map.onActionDelayed(visibleGroups.getVisibleItem(groupPosition).children.get(childPosition).groupId, visibleGroups.getVisibleItem(groupPosition).children.get(childPosition).data);
        return true;
    }

    public final CompoundButton.OnCheckedChangeListener checkedListener = this::onItemChecked;

    public final void onItemChecked(CompoundButton vi, boolean b) {
        // The tag is the group position set in getGroupView. Checkboxes show only in edit mode,
        // where visibleGroups lists groups in order, so that position is also the index into
        // checkedStates.
        int i = (int) vi.getTag();
        checkedStates[i] = b;
    }


    public final String encodeState(int i) {
        return checkedStates[i] ? "1" : "0";
    }

    public final void loadStates() {
        // Always 16 flags whatever the group count; only as many entries as the stored text has
        // are filled. For example "1,0" gives true, false and fourteen false, and any token other
        // than "1" reads as false.
        checkedStates = new boolean[16];
        String state = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString(prefsKey, "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        String[] vals = state.split(",");
        for (int i = 0; i < checkedStates.length; i++) {
            if (i < vals.length)
                checkedStates[i] = "1".equals(vals[i]);
        }
    }

    public final void saveStates() {
        SharedPreferences profile = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Writes all 16 flags; groups 0 and 2 visible and the rest hidden gives "1,0,1,0,..." in
        // the format loadStates parses.
        String state = IntStream.range(0, checkedStates.length).mapToObj(this::encodeState).collect(Collectors.joining(","));
        profile.edit().putString(prefsKey, state).apply();
    }


    public final void toggleExpanded() {
        // Saves only when leaving edit mode, the only mode in which the checkboxes can change the
        // flags.
        if (expanded)
            saveStates();
        expanded = !expanded;

        // Rebuilt on every switch because edit mode lists all groups and normal mode only the
        // checked ones.
        visibleGroups = buildVisibleGroups();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void setup(Toolbar toolbar, DrawerLayout drawer, ActivityMap2 map, MenuCallback callback) {
        animation = AnimationUtils.loadAnimation(map, R.anim.rotate);

        ViewGroup cont = drawer.findViewById(R.id.main_cont);
        LayoutInflater li = map.getLayoutInflater();
        li.inflate(R.layout.drawer_1, cont, true);

        // Groups and flags must be loaded before buildVisibleGroups and the adapter, which both
        // read them.
        groups = BuildFlags.useNewMenu ? new NavMenuFactory(map).getNavGroups() : new NavMenuBuilder(map).getNavItems();
        loadStates();


        listView = drawer.findViewById(R.id.drawer_list);

        // One listener serves all buttons and passes each button's view id as the action id.
        View.OnClickListener buttonClick = v -> openMapAction(map, v);

        ((ViewGroup) drawer.findViewById(R.id.butt_cont)).addView(View.inflate(map, R.layout.buttons_nav, null));

        gpsButton = drawer.findViewById(R.id.nav_start_gps3);
        gpsButton.setOnClickListener(buttonClick);
        recButton = drawer.findViewById(R.id.nav_start_rec3);
        recButton.setOnClickListener(buttonClick);

        drawer.findViewById(R.id.button_radar).setOnClickListener(buttonClick);
        drawer.findViewById(R.id.nav_new_wpt).setOnClickListener(buttonClick);
        drawer.findViewById(R.id.nav_new_photo).setOnClickListener(buttonClick);

        drawer.findViewById(R.id.nav_edit).setOnClickListener(this::onEditClick);
        visibleGroups = buildVisibleGroups();
        adapter = createAdapter(map);

        ActionBarDrawerToggle drawerToggle = createToggle(toolbar, drawer, map, callback);
        drawerToggle.setDrawerIndicatorEnabled(false);

        Aplicacion app = Aplicacion.instance;
        // Icons are tinted with the night or day icon colour, and may be re-tinted below for the
        // custom toolbar.
        int colorTb = app.settings.nightMode ? app.settings.nightIconColor : app.settings.iconColor;
        toolbar.setNavigationIcon(IconUtil.getTinted(R.drawable.botones_navigation_menu, colorTb));
        toolbar.setOverflowIcon(IconUtil.getTinted(R.drawable.ic_action_overflow, colorTb));
        toolbar.setNavigationOnClickListener(v -> toggleDrawer(drawer, v));

        AppSettings settings = Aplicacion.instance.settings;
        // A day-mode custom toolbar with style 2 gets a rounded background in toolbarColor and
        // icons tinted with toolbarIconColor. Its corner radius is 6 times cornerScale, for
        // example 12 when cornerScale is 2.
        if (settings.useCustomToolbar && !settings.nightMode && Aplicacion.instance.settings.toolbarStyle == 2) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(app.settings.toolbarColor);
            gd.setCornerRadius(6 * app.settings.cornerScale);
            toolbar.setBackground(gd);
            toolbar.setNavigationIcon(IconUtil.getTinted(R.drawable.botones_navigation_menu, Aplicacion.instance.settings.toolbarIconColor));
            toolbar.setOverflowIcon(IconUtil.getTinted(R.drawable.ic_action_overflow, Aplicacion.instance.settings.toolbarIconColor));
        }

        // Registering the toggle is what makes its onDrawerOpened and onDrawerClosed overrides
        // run; syncState matches its state to the drawer's.
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        bindNavigationItems(drawer, buttonClick);

        mailsImage.setOnClickListener(v -> openRss(map, v));

        // Expand state is drawn instead by the leading icon in getGroupView.
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(map, parent, v, groupPosition, id));
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
                onChildClick(map, parent, v, groupPosition, childPosition, id)
        );

        listView.setAdapter(adapter);
    }

    @Override
    public View getContentView() {
        return listView;
    }

    @Override
    public boolean isDrawerEnabled() {
        // Reports edit mode, not whether the drawer is open.
        return expanded;
    }


    /**
     * For the view with id nav_view2, closing calls callback.onClose and opening calls
     * callback.onOpen, and nothing else runs.
     */
    public final ActionBarDrawerToggle createToggle(Toolbar toolbar, DrawerLayout drawer, ActivityMap2 map, MenuCallback callback) {
        return new ActionBarDrawerToggle(map, drawer, toolbar,
                R.string.open,  /* "open drawer" description */
                R.string.close  /* "close drawer" description */
        ) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (view.getId() == R.id.nav_view2) {
                    callback.onClose();
                    return;
                }
                // Clears the selection of every visible checkable group so its children are
                // rebuilt on the next expand, then leaves edit mode, which saves the flags.
                for (CheckableItem i : visibleGroups.items) {
                    if (i.checkable) i.setSelected(false);
                }
                if (isExpanded())
                    toggleExpanded();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                MapController holder = map.getMapController();
                // Without a loaded map the drawer is closed at once with a notice, and the base
                // handler is skipped.
                if (holder == null || !holder.hasMap()) {
                    drawer.closeDrawers();
                    map.safeToast(R.string.app_not_ready, 5);
                    return;
                }

                super.onDrawerOpened(drawerView);
                if (drawerView.getId() == R.id.nav_view2) {
                    callback.onOpen();
                    return;
                }
                // Rebinds the group views with current item state on each opening.
                adapter.notifyDataSetChanged();


                // Button images follow the recording and GPS settings read at the moment of
                // opening.
                if (recButton != null && gpsButton != null) {
                    if (Aplicacion.instance.settings.recording) {
                        recButton.setImageDrawable(IconUtil.getTinted(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.stopIconColor));
                    } else {
                        recButton.setImageResource(Aplicacion.instance.settings.recIconLight ? R.drawable.rec_l : R.drawable.rec_d);
                    }
                    gpsButton.setImageResource(Aplicacion.instance.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off);
                }
                // The counter increments only when the chart setting is on, so the animation runs
                // on the openings where it was 0, 1 and 2, and never once it reaches 3.
                if (Aplicacion.instance.settings.chartEnabled && (MenuLib.sharedCount++) < 3) {
                    mailsImage.startAnimation(animation);
                }
            }
        };
    }


    public final DrawerListAdapter createAdapter(ActivityMap2 map) {
        return new DrawerListAdapter() {

            @Override
            public int getGroupCount() {
                // Counts come from visibleGroups, so rebuilding it and calling
                // notifyDataSetChanged changes what is listed.
                return visibleGroups.getVisibleCount();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return visibleGroups.getVisibleItem(groupPosition).children.size();
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Only group layouts contain the checkbox id, so a recycled child row is never
                // reused as a group row.
                if (convertView == null || convertView.findViewById(R.id.cb) == null) {
                    convertView = View.inflate(map, R.layout.drawer_group, null);
                }
                var navGroup = visibleGroups.getVisibleItem(groupPosition);

                ImageView leadingImage = convertView.findViewById(R.id.sw);
                ImageView third_image1 = convertView.findViewById(R.id.ac1);
                ImageView third_image2 = convertView.findViewById(R.id.ac2);
                TextView text_view = convertView.findViewById(R.id.tv);
                CheckBox chk = convertView.findViewById(R.id.cb);

                // An unavailable group gets no leading icon and a disabled title.
                if (navGroup.isAvailable()) {
                    leadingImage.setImageDrawable(IconUtil.getTinted(isExpanded ? R.drawable.botones_open : R.drawable.botones_closed, Aplicacion.instance.settings.iconColor));
                    text_view.setEnabled(true);
                } else {
                    leadingImage.setImageResource(0);
                    text_view.setEnabled(false);
                }

                text_view.setText(navGroup.title);

                // getMaxValue and getCurrentValue serve as drawable ids, with 0 meaning no icon.
                // Each icon shows only while the group's expanded flag is unset, and a click sends
                // the group's img or res id as an action.
                if (!navGroup.getExpanded() && navGroup.getMaxValue() != 0) {
                    third_image1.setVisibility(View.VISIBLE);
                    third_image1.setOnClickListener(v -> onFirstIconClick(map, navGroup, v));
                    third_image1.setImageDrawable(IconUtil.getTinted(navGroup.getMaxValue(), Aplicacion.instance.settings.iconColor));
                } else {
                    third_image1.setVisibility(View.GONE);
                }
                // The second icon hides as INVISIBLE rather than GONE, so it keeps its space.
                if (!navGroup.getExpanded() && navGroup.getCurrentValue() != 0) {
                    third_image2.setVisibility(View.VISIBLE);
                    third_image2.setOnClickListener(v -> onSecondIconClick(map, navGroup, v));
                    third_image2.setImageDrawable(IconUtil.getTinted(navGroup.getCurrentValue(), Aplicacion.instance.settings.iconColor));
                } else
                    third_image2.setVisibility(View.INVISIBLE);


                // Detached before setChecked so rebinding a row does not write into checkedStates;
                // it is reattached afterwards for user clicks.
                chk.setOnCheckedChangeListener(null);

                if (isExpanded()) {
                    chk.setVisibility(View.VISIBLE);
                    // groupPosition stays below 16 because buildVisibleGroups never lists more
                    // groups than checkedStates has entries.
                    chk.setChecked(checkedStates[groupPosition]);
                } else {
                    chk.setVisibility(View.GONE);
                }
                chk.setOnCheckedChangeListener(getCheckedListener());
                chk.setTag(groupPosition);
                //handle expand
                if (!navGroup.getSelected() && listView.isGroupExpanded(groupPosition)) {
                    navGroup.children.clear();
                    navGroup.onSelect();
                    adapter.notifyDataSetChanged();
                    navGroup.setSelected(true);
                }
                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                final MenuItem2 navChild = visibleGroups.getVisibleItem(groupPosition).children.get(childPosition);
                // Rows with an action always get a fresh view, so their switch has no listener yet
                // when setChecked runs below; group layouts are never reused here.
                if (convertView == null || navChild.hasAction() || convertView.findViewById(R.id.cb) != null) {
                    convertView = View.inflate(map, R.layout.drawer_child, null);
                }

                ImageView sw = convertView.findViewById(R.id.sw);
                TextView tv = convertView.findViewById(R.id.tv);

                SwitchCompat cb = convertView.findViewById(R.id.swt);
                // The item keeps references to its current switch and row view.
                navChild.setSwitchView(cb);
                navChild.setView(convertView);

                // getValue is a drawable id; 0 hides the icon but keeps its space.
                sw.setVisibility(navChild.getValue() != 0 ? View.VISIBLE : View.INVISIBLE);
                sw.setImageDrawable(IconUtil.getTinted(navChild.getValue(), Aplicacion.instance.settings.iconColor));
                tv.setTypeface(navChild.checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                tv.setText(navChild.title);

                if (navChild.hasAction()) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(navChild.isActionChecked());
                    cb.setOnCheckedChangeListener((vi, b) -> onCheckChanged(navChild, cb, vi, b));
                    convertView.setBackgroundResource(0);
                } else {
                    cb.setVisibility(View.GONE);
                    cb.setOnCheckedChangeListener(null);
                    // Rows without a switch get the clickable selector background, and switch rows
                    // get none.
                    convertView.setBackgroundResource(R.drawable.selector_action_item_btn);
                }
                return convertView;
            }

            private static void onFirstIconClick(ActivityMap2 map, CheckableItem navGroup, View v) {
                map.onActionDelayed(navGroup.img, null);
            }

            private static void onSecondIconClick(ActivityMap2 map, CheckableItem navGroup, View v) {
                map.onActionDelayed(navGroup.res, null);
            }

            private static void onCheckChanged(MenuItem2 navChild, SwitchCompat cb, CompoundButton vi, boolean b) {
                navChild.runAction();
                //check after action
                if (b && !navChild.isActionAvailable()) {
                    cb.setChecked(false);
                }
            }

        };
    }


    /**
     * In edit mode every group up to the sixteenth is listed; otherwise only groups whose flag is
     * set. For example, 20 groups with flags 1,0,1 and the rest 0 give groups 0 and 2 normally,
     * and groups 0 to 15 in edit mode.
     */
    public final MenuItemList buildVisibleGroups() {
        MenuItemList result = new MenuItemList();

        for (int i = 0; i < checkedStates.length; i++) {
            if (i < groups.length) {
                if (isExpanded() || checkedStates[i]) {
                    result.items.add(groups[i]);
                }
            }
        }

        return result;
    }

    private boolean isExpanded() {
        return expanded;
    }

    private CompoundButton.OnCheckedChangeListener getCheckedListener() {
        return checkedListener;
    }
}
