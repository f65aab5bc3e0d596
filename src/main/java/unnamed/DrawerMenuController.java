/*
 * Builds and drives a two-level navigation drawer for the 3D map activity. setup inflates the
 * drawer layout, fills the group list from a NavigationMenu, hooks the toolbar button and drawer
 * events, and loads the user icon. Tapping a group opens a sliding secondary panel whose two child
 * lists are rebuilt from that group's children and items. Taps on icons and rows are forwarded as
 * ids to Activity3DMapbox.onNavItemSelected, so the activity passed in must be of that type. The
 * help toggle changes whether row subtitles show, and its state is saved to the "sw_hp" preference
 * whenever the drawer closes.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.Activity3DMapbox;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.Arrays;
import java.util.List;

import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;
import unnamed.MenuLib.MenuItemList;

public class DrawerMenuController {
    /**
     * Holds the detail panel that lists a group's entries; it is hidden on drawer open and close
     * and on its own background tap.
     */
    private View secondaryPanel;
    private ImageView helpImage;
    /**
     * When true, child rows show their subtitle text; the help icon is drawn at full alpha when on
     * and at 0.375 when off.
     */
    private boolean helpSwitchOn;

    private Animation showAnimation;
    private Animation hideAnimation;
    private RecyclerView groupRecycler;
    /**
     * Backs the group adapter, which reads this field on every count and bind, so it must be set
     * before the group list is laid out.
     */
    private MenuItemList model;
    private RecyclerView childRecycler;
    private RecyclerView secondaryRecycler;
    private TextView subtitleView;
    private View dividerView;
    private TextView titleView;
    private ImageView userImage;
    /**
     * Top-level entries from NavigationMenu, copied into the model in their original order.
     */
    private CheckableItem[] groups;


    /**
     * Order matters: the layout is inflated before its views are looked up, animations load before
     * any panel is shown, and setupNavItems assigns userImage before loadUserIcon uses it.
     */
    public void setup(Toolbar toolbar, DrawerLayout layout, MiSherlockFragmentActivity activity, long mapObejctId) {

        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_show_l);
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_hide_l);
        // Help defaults to on when no value has been saved yet.
        helpSwitchOn = ProfileUtils.getDefaultPrefs().getBoolean("sw_hp", true);

        NavigationMenu menu = new NavigationMenu(activity, mapObejctId);
        groups = menu.getItems();
        ViewGroup viewGroup = layout.findViewById(R.id.main_cont);
        activity.getLayoutInflater().inflate(R.layout.drawer_2, viewGroup, true);
        groupRecycler = layout.findViewById(R.id.rv_1);
        childRecycler = layout.findViewById(R.id.rv_2);
        titleView = layout.findViewById(R.id.tv_tit);
        subtitleView = layout.findViewById(R.id.tv_tit2);

        dividerView = layout.findViewById(R.id.divider);

        setupGroupList(activity);

        secondaryPanel = layout.findViewById(R.id.llo_secun);
        secondaryRecycler = layout.findViewById(R.id.rv_22);
        secondaryPanel.setVisibility(View.GONE);

        secondaryPanel.setOnClickListener(this::hideSecondaryPanel);

        helpImage = layout.findViewById(R.id.cb_help);

        helpImage.setImageDrawable(IconUtil.tintedDrawable(R.drawable.botones_ayuda, Aplicacion.instance.settings.iconColor));
        helpImage.setAlpha(helpSwitchOn ? 1f : .375f);
        helpImage.setOnClickListener(this::toggleHelp);
        // One shared handler forwards the tapped view's id to the activity, for the settings
        // entry, the help entry and the user image.
        View.OnClickListener drawerTreeItemHandler = v -> onNavItemClick(activity, v);
        View conf = layout.findViewById(R.id.nav_conf);
        conf.setOnClickListener(drawerTreeItemHandler);
        conf.setVisibility(View.GONE);
        layout.findViewById(R.id.nav_help).setOnClickListener(drawerTreeItemHandler);

        // Built after setupGroupList although the adapter reads it; this works only because the
        // adapter reads the field lazily.
        model = createModel();

        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(activity, layout, toolbar, R.string.open, R.string.close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Closing the drawer collapses the detail panel and saves the current help state,
                // so the next setup restores it.
                getSecondaryPanel().setVisibility(View.GONE);
                ProfileUtils.getDefaultPrefs().edit().putBoolean("sw_hp", isHelpSwitchOn()).apply();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSecondaryPanel().setVisibility(View.GONE);
                // Rebinds the groups on each open so icons that depend on each group's current
                // state are refreshed.
                getGroupRecycler().getAdapter().notifyDataSetChanged();
            }
        };
        // Turns off the toggle's own hamburger icon so the tinted icon set below is the one the
        // toolbar shows.
        toggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(IconUtil.tintedDrawable(R.drawable.botones_navigation_menu
                , Aplicacion.instance.settings.useCustomIconColor ? Aplicacion.instance.settings.customIconColor : Aplicacion.instance.settings.iconColor));
        // Example: with the gradient on, no custom icon colour and style 2, the toolbar gets a
        // rounded header-colour background with radius cornerRadiusFactor times 6, and the icon
        // set just above is re-tinted with the alternate colour.
        if (Aplicacion.instance.settings.gradientEnabled && !Aplicacion.instance.settings.useCustomIconColor && Aplicacion.instance.settings.gradientStyle == 2) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Aplicacion.instance.settings.headerColor);
            gd.setCornerRadius(Aplicacion.instance.settings.cornerRadiusFactor * 6);
            toolbar.setBackground(gd);
            toolbar.setNavigationIcon(IconUtil.tintedDrawable(R.drawable.botones_navigation_menu
                    , Aplicacion.instance.settings.alternateIconColor));
        }
        // Set after the toggle is built, so this handler is the one the toolbar keeps; it only
        // opens the drawer.
        toolbar.setNavigationOnClickListener(v -> toggleDrawer(layout, v));
        layout.addDrawerListener(toggle);
        toggle.syncState();

        setupNavItems(layout, drawerTreeItemHandler);

        loadUserIcon();
    }

    private static int panelOpenCount = 0;


    /**
     * Requires setupNavItems to have run, since userImage is assigned there.
     */
    public void loadUserIcon() {
        // A non-null session device value is used as the path of the user's picture.
        String userIconPath = Aplicacion.instance.getSession().device;
        if (userIconPath != null) {
            try {
                // The picture is circle-cropped and given a transparent colour filter; any
                // exception while loading falls through to the default image below.
                userImage.setImageBitmap(BitmapUtils.circleCrop(BitmapUtils.loadBitmap(userIconPath)));
                userImage.setColorFilter(0);
                return;
            } catch (Exception ex) {

            }
        }
        userImage.setImageResource(R.drawable.sicami);
    }

    private MenuItemList createModel() {
        MenuItemList menuItemList = new MenuItemList();
        menuItemList.items.addAll(Arrays.asList(groups));
        return menuItemList;
    }

    /**
     * Runs the hide animation and then removes the panel from layout at once.
     */
    private void hideSecondaryPanel(View v) {
        secondaryPanel.startAnimation(hideAnimation);
        secondaryPanel.setVisibility(View.GONE);
    }

    private void toggleHelp(View v) {
        helpSwitchOn = !helpSwitchOn;
        helpImage.setAlpha(helpSwitchOn ? 1f : .375f);
        childRecycler.getAdapter().notifyDataSetChanged();
        secondaryRecycler.getAdapter().notifyDataSetChanged();
    }

    private void closeDetail(View v) {
        secondaryPanel.startAnimation(hideAnimation);
        secondaryPanel.setVisibility(View.GONE);
    }

    /**
     * Throws ClassCastException unless the activity is an Activity3DMapbox.
     */
    public static void onNavItemClick(MiSherlockFragmentActivity activity, View view) {
        Activity3DMapbox mapActivity = (Activity3DMapbox) activity;
        mapActivity.onNavItemSelected(view.getId());
    }

    public void setupNavItems(DrawerLayout layout, View.OnClickListener listener) {

        layout.findViewById(R.id.nav_conf).setOnClickListener(listener);
        layout.findViewById(R.id.nav_edit).setVisibility(View.GONE);
        layout.findViewById(R.id.nav_mails).setVisibility(View.GONE);
        TextView tv = layout.findViewById(R.id.tv_tx);
        tv.setText(R.string.mapbox_3dmaps);
        userImage = layout.findViewById(R.id.nav_user);
        userImage.setOnClickListener(listener);
        // Since isTrial must be false, this reduces to hiding the user image only when the build
        // is not Play Store, not paid, not offline and has no license.
        boolean shouldHide = !BuildFlags.isPlayStore && !BuildFlags.isPaid && (!BuildFlags.hasLicense || BuildFlags.isTrial)
                && !BuildFlags.isOffline && !BuildFlags.isTrial;
        if (shouldHide) {
            userImage.setVisibility(View.GONE);
        }
    }


    private static void toggleDrawer(final DrawerLayout layout, View v) {
        // 8388611 is Gravity.START
        if (!layout.isDrawerOpen(8388611)) {
            layout.openDrawer(8388611);
        }
    }

    /**
     * Each group row shows a title and up to two shortcut icons; tapping a row opens its detail
     * panel.
     */
    private void setupGroupList(Activity activity) {
        RecyclerView.Adapter<ItemHolder> adapter = new RecyclerView.Adapter<ItemHolder>() {
            @Override
            public int getItemCount() {
                // Counts only visible items, so positions here index visible groups, not the
                // groups array.
                return model.getVisibleCount();
            }

            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = View.inflate(activity, R.layout.drawer_group, null);
                // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2).
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new ItemHolder(view);
            }

            // Groups with no children, and checkable groups, are selected as they are tapped;
            // every tap then opens the detail panel for position i.
            private void onGroupItemClick(CheckableItem group, Activity activity, int i, View v) {
                if (group.children.isEmpty() || group.checkable) {
                    group.onSelect();
                }
                onGroupItemClicked(DrawerMenuController.this, activity, i);
            }

            // The first icon sends group.img as the selected id.
            public static void onIconClick(Activity activity, CheckableItem group, View v) {
                Activity3DMapbox mapActivity = (Activity3DMapbox) activity;
                mapActivity.onNavItemSelected(group.img);
            }

            // The second icon sends group.res as the selected id.
            public static void onSecondaryIconClick(Activity activity, CheckableItem group, View v) {
                Activity3DMapbox mapActivity = (Activity3DMapbox) activity;
                mapActivity.onNavItemSelected(group.res);
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int pos) {
                View rootView = holder.itemView;
                CheckableItem group = model.getVisibleItem(pos);
                rootView.setOnClickListener(v -> onGroupItemClick(group, activity, pos, v));
                ImageView ic = rootView.findViewById(R.id.ac1);
                ImageView ic2 = rootView.findViewById(R.id.ac2);
                TextView tv = rootView.findViewById(R.id.tv);
                CheckBox cb = rootView.findViewById(R.id.cb);
                tv.setText(group.title);

                // The first icon shows only on a collapsed group with a non-zero max value, which
                // also serves as its drawable resource.
                if (!group.getExpanded() && group.getMaxValue() != 0) {
                    ic.setVisibility(View.VISIBLE);
                    ic.setOnClickListener(v -> onIconClick(activity, group, v));
                    ic.setImageDrawable(IconUtil.tintedDrawable(group.getMaxValue(), Aplicacion.instance.settings.iconColor));
                } else {
                    ic.setVisibility(View.GONE);
                }

                // The second icon uses the current value as its drawable; INVISIBLE rather than
                // GONE keeps its space so rows stay aligned.
                if (!group.getExpanded() && group.getCurrentValue()!=0) {
                    ic2.setVisibility(View.VISIBLE);
                    ic2.setOnClickListener(v -> onSecondaryIconClick(activity, group, v));
                    ic2.setImageDrawable(IconUtil.tintedDrawable(group.getCurrentValue(), Aplicacion.instance.settings.iconColor));
                } else {
                    ic2.setVisibility(View.INVISIBLE);
                }
                cb.setVisibility(View.GONE);
            }
        };
        groupRecycler.setAdapter(adapter);
        groupRecycler.setLayoutManager(new LinearLayoutManager(groupRecycler.getContext()));

    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View view) {
            super(view);
        }
    }

    /**
     * Bridges from the anonymous adapter to the outer instance's showDetail.
     */
    private static void onGroupItemClicked(DrawerMenuController controller, Activity activity, int pos) {
        controller.showDetail(activity, pos);
    }

    /**
     * pos is a visible-item position, matching the group adapter's numbering.
     */
    private void showDetail(Activity activity, int pos) {
        secondaryPanel.startAnimation(showAnimation);
        secondaryPanel.setVisibility(View.VISIBLE);
        CheckableItem item = model.getVisibleItem(pos);

        // The help toggle is offered only for marked items.
        helpImage.setVisibility(item.marked ? View.VISIBLE : View.GONE);
        titleView.setText(item.title);

        // A close icon is put at the start of the title, and tapping the title hides the panel.
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        IconUtil.tintedDrawable(R.drawable.botones_close, Aplicacion.instance.settings.iconColor),
                        null,
                        null,
                        null);
        titleView.setOnClickListener(this::closeDetail);

        // The upper list shows the item's children and the lower list its items; a null list
        // leaves that recycler's current adapter in place.
        setupChildList(activity, childRecycler, item.children);

        setupChildList(activity, secondaryRecycler, item.items);
        // Subtitle and divider appear only when there is a lower list to separate.
        if(!item.items.isEmpty()) {
            subtitleView.setText(item.subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);

        }

        // panelOpenCount is static, so the title nudge plays only on the first two panel openings
        // in the process, across all instances.
        if(panelOpenCount<2) {
            panelOpenCount++;
            ObjectAnimator scaleDown = ObjectAnimator.ofFloat(titleView, "translationX", 0f, 15.f);
            // With a repeat count of 4 the 200 ms shift plays five times, about one second in
            // total.
            scaleDown.setRepeatCount(4);
            scaleDown.setDuration(200L);

            scaleDown.start();
        }
    }

    /**
     * Builds a fresh adapter over the given list each time a panel opens; rows show a title, icon,
     * optional help text, optional switch and optional action button.
     */
    private void setupChildList(Activity activity, RecyclerView recyclerView, List<? extends MenuItem2> children) {
        if (children == null) {
            return;
        }
        RecyclerView.Adapter<ItemHolder> adapter = new RecyclerView.Adapter<ItemHolder>() {
            @Override
            public int getItemCount() {
                return children.size();
            }

            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = View.inflate(activity, R.layout.drawer_child2, null);
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new ItemHolder(view);
            }

            // Rows with an action flip their switch, which fires onCheckChanged; other rows send
            // groupId to the activity. Either way the panel stays visible.
            private void onItemClick(MenuItem2 menuItem2, SwitchCompat swt, Activity activity, View v) {
                if (menuItem2.hasAction()) {
                    swt.setChecked(!swt.isChecked());
                } else {
                    getSecondaryPanel().setVisibility(View.VISIBLE);
                    Activity3DMapbox mapActivity = (Activity3DMapbox) activity;
                    mapActivity.onNavItemSelected(menuItem2.groupId);
                }
                getSecondaryPanel().setVisibility(View.VISIBLE);
            }

            // Runs the item's action; if the action is not available afterwards, the switch is set
            // back to the opposite of the new state.
            public static void onCheckChanged(MenuItem2 item, SwitchCompat swt, CompoundButton button, boolean isChecked) {
                item.runAction();
                if (!item.isActionAvailable()) {
                    swt.setChecked(!isChecked);
                }
            }

            // The action button sends item.res as the selected id, not its id.
            public static void onActionClick(Activity activity, MenuItem2 item, View v) {
                Activity3DMapbox mapActivity = (Activity3DMapbox) activity;
                // res is passed as the selected item id.
                mapActivity.onNavItemSelected(item.res);
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int pos) {
                bindItem(holder, pos);
            }

            private void bindItem(ItemHolder holder, int pos) {
                View rootView = holder.itemView;
                ImageView iv = rootView.findViewById(R.id.sw);
                TextView tv = rootView.findViewById(R.id.tv);
                SwitchCompat swt = rootView.findViewById(R.id.swt);
                MenuItem2 item = children.get(pos);
                // Disabled rows get no click listener; a recycled view would otherwise keep an
                // earlier row's listener.
                if (item.enabled) {
                    rootView.setOnClickListener(v -> onItemClick(item, swt, activity, v));
                } else {
                    rootView.setOnClickListener(null);
                }
                // The item keeps references to its switch and row view.
                item.setSwitchView(swt);
                item.setView(rootView);
                TextView tvInfo = rootView.findViewById(R.id.tv_info);
                ImageView acBtn = rootView.findViewById(R.id.ac1);

                tvInfo.setEnabled(item.enabled);
                // Help text shows only when help is on and a subtitle exists; toggleHelp rebinds
                // both child lists so this updates at once.
                tvInfo.setVisibility(DrawerMenuController.this.isHelpSwitchOn() && item.subtitle != null ? View.VISIBLE : View.GONE);
                if (DrawerMenuController.this.isHelpSwitchOn() && item.subtitle != null) {
                    tvInfo.setText(item.subtitle);
                }
                // getValue is used as the icon's drawable resource; 0 hides the icon but keeps its
                // space.
                iv.setVisibility(item.getValue() != 0 ? View.VISIBLE : View.INVISIBLE);
                iv.setImageDrawable(IconUtil.tintedDrawable(item.getValue(), Aplicacion.instance.settings.iconColor));
                iv.setAlpha(item.enabled ? 1.0f : 0.375f);
                tv.setTypeface(item.checked?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
                tv.setText(item.title);
                tv.setEnabled(item.enabled);
                if (item.hasAction()) {
                    swt.setVisibility(View.VISIBLE);
                    // The old listener is removed before setChecked, so binding a recycled row
                    // does not run another item's action.
                    swt.setOnCheckedChangeListener(null);
                    swt.setChecked(item.isActionChecked());
                    swt.setEnabled(item.enabled);
                    swt.setOnCheckedChangeListener((button, isChecked) -> onCheckChanged(item, swt, button, isChecked));
                    // Switch rows get no pressed background; only enabled rows without a switch
                    // get the button selector.
                    rootView.setBackgroundResource(0);
                } else {
                    swt.setVisibility(View.GONE);
                    swt.setOnCheckedChangeListener(null);
                    if (item.enabled) {
                        rootView.setBackgroundResource(R.drawable.selector_action_item_btn);
                    } else {
                        rootView.setBackgroundResource(0);
                    }
                }
                // The action button appears only when res is non-zero; its icon comes from
                // getCurrentValue.
                if (item.res != 0) {
                    acBtn.setVisibility(View.VISIBLE);
                    acBtn.setVisibility(View.VISIBLE);
                    acBtn.setOnClickListener(v -> onActionClick(activity, item, v));
                    acBtn.setImageDrawable(IconUtil.tintedDrawable(item.getCurrentValue(), Aplicacion.instance.settings.iconColor));
                } else {
                    acBtn.setVisibility(View.GONE);
                }
                // The divider is shown for items flagged showSwitch, independent of whether the
                // switch itself is visible.
                rootView.findViewById(R.id.divider4).setVisibility(item.showSwitch ? View.VISIBLE : View.INVISIBLE);
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter.notifyDataSetChanged();
    }


    protected View getSecondaryPanel() {
        return secondaryPanel;
    }

    protected RecyclerView getGroupRecycler() {
        return groupRecycler;
    }

    protected boolean isHelpSwitchOn() {
        return helpSwitchOn;
    }


}
