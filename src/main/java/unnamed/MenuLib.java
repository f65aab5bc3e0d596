/*
 * Base for a drawer-style menu whose layout subclasses supply through setup and getContentView.
 * MenuItem2 holds an entry's texts, icon ids, three int values, an optional switch widget and an
 * optional MenuAction, which forwards to the activity's onAction when enabled. CheckableItem adds
 * selection, expansion and children, and MenuItemList indexes only the items that pass the
 * availability setting. bindNavigationItems wires the drawer's fixed entries to one listener,
 * hides some by build flags, then calls updateUserImage.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MenuLib {
    public static int sharedCount=0;
    public ImageView userImage;
    public ImageView mailsImage;
    public Animation animation;

    /**
     * Entry whose availability and selection behaviour come from the subclass. Through the
     * nine-argument MenuItem2 constructor it passes v as 0, mv as maxV, cv as su, and false for
     * enabled, so checked starts false.
     */
    public abstract static class CheckableItem extends MenuItem2 {
        public final boolean checkable;
        public boolean selected, expanded;
        public boolean marked;
        public final ArrayList<MenuItem2> children = new ArrayList<>();
        /**
         * Starts as the immutable Collections.emptyList(), so adding to it throws
         * UnsupportedOperationException; assign a new list instead.
         */
        public List<CheckableItem> items = Collections.emptyList();

        public CheckableItem(int gi, int img, int res, int mv, int cv, String tit, boolean checkable, Object aux) {
            super(gi, img, res, 0, mv, cv, tit, false, aux);
            this.checkable = checkable;
        }

        public void setExpanded(boolean g) {
            expanded = g;
        }

        public boolean getSelected() {
            return selected;
        }

        public boolean getExpanded() {
            return expanded;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public CheckableItem(int gi, int img, int res, int mv, int cv, int tit, boolean checkable, Object aux) {
            super(gi, img, res, 0, mv, cv, tit, false, aux);
            this.checkable = checkable;
        }

        public CheckableItem(int gi, String tit) {
            super(gi, 0, 0, 0, 0, 0, tit, false, null);
            this.checkable = true;
        }

        public CheckableItem(int gi, int t) {
            super(gi, 0, 0, 0, 0, 0, t, false, null);
            this.checkable = true;
        }

        abstract public boolean isAvailable();
        abstract public void onSelect();
    }
    public static class MenuItemList {
        public final ArrayList<CheckableItem> items = new ArrayList<>();

        /**
         * Maps a position among visible items to the item; s starts at -1 and rises only for
         * visible items, so the first visible one matches idx 0. With hiding on and A available, B
         * unavailable, C available, idx 1 gives A at s 0, B leaves s at 0, then C raises s to 1
         * and is returned; idx 2 returns null.
         */
        public CheckableItem getVisibleItem(int idx) {
            int s = -1;
            for (CheckableItem _it : items) {
                if (!Aplicacion.instance.settings.hideUnavailableItems || _it.isAvailable()) s++;
                if (s == idx) return _it;
            }
            return null;
        }

        /**
         * Uses the same counting rule as getVisibleItem, so positions 0 to the returned count
         * minus one each resolve to an item.
         */
        public int getVisibleCount() {
            int s = 0;
            for (CheckableItem _it : items) {
                if (!Aplicacion.instance.settings.hideUnavailableItems || _it.isAvailable()) s++;
            }
            return s;
        }
    }

    public static class MenuItem2 {
        final public int groupId;
        final public Object data;
        public String subtitle;
        public String tooltip;
        public final String title;
        public final boolean showSwitch;
        public final int v, maxV;
        public int su;
        /**
         * The constructors' enabled argument initialises checked; enabled itself starts true and
         * changes only through setEnabled2.
         */
        public boolean checked, enabled = true;
        public final int img, res;
        public SwitchCompat switchView;
        public View view;
        public MenuAction action;

        public MenuItem2(int gi, int img, int res, int v, int maxV, int su, int tit, int sub, boolean enabled, Object data, boolean showSwitch) {
            // Both ids go through Aplicacion.instance.getString, so sub has to be a real string
            // resource; use a String constructor when there is no subtitle.
            this(gi, img, res, v, maxV, su, Aplicacion.instance.getString(tit), Aplicacion.instance.getString(sub), enabled, data, showSwitch);
        }

        public MenuItem2(int gi, int img, int res, int v, int maxV, int su, String title, String subtitle, boolean enabled, Object data, boolean showSwitch) {
            this.groupId = gi;
            this.img = img;
            this.res = res;
            this.v = v;
            this.maxV = maxV;
            this.su = su;
            this.title = title;
            this.subtitle = subtitle;
            this.checked = enabled;
            this.data = data;
            this.showSwitch = showSwitch;
        }

        /**
         * In this and the following short constructors the second argument is stored as v, not
         * img; img, res, maxV and su are 0, checked is false and data is null.
         */
        public MenuItem2(int gi, int img, String title, String subtitle) {
            this(gi, 0, 0, img, 0, 0, title, subtitle, false, null, false);
        }

        public MenuItem2(int gi, int img, int res) {
            this(gi, 0, 0, img, 0, 0, Aplicacion.instance.getString(res), null, false, null, false);
        }

        public MenuItem2(int gi, int img, String text) {
            this(gi, 0, 0, img, 0, 0, text, null, false, null, false);
        }

        public MenuItem2(int gi, int img, int res, int sub) {
            this(gi, 0, 0, img, 0, 0, Aplicacion.instance.getString(res), Aplicacion.instance.getString(sub), false, null, false);
        }

        public MenuItem2(int gi, int img, int res, boolean showSwitch) {
            this(gi, 0, 0, img, 0, 0, Aplicacion.instance.getString(res), null, false, null, showSwitch);
        }

        public MenuItem2(int gi, int img, int res, int sub, boolean showSwitch) {
            this(gi, 0, 0, img, 0, 0, Aplicacion.instance.getString(res), Aplicacion.instance.getString(sub), false, null, showSwitch);
        }


        public MenuItem2(int gi, int img, int res, int v, int maxV, int su, int tit, boolean enabled, Object aux) {
            this(gi, img, res, v, maxV, su, Aplicacion.instance.getString(tit), null, enabled, aux, false);
        }


        public MenuItem2(int gi, int img, int res, int v, int maxV, int su, String title, boolean enabled, Object aux) {
            this(gi, img, res, v, maxV, su, title, null, enabled, aux, false);
        }

        /**
         * Stores the flag and, only if setView has bound a view, applies it: both text views and
         * the switch follow the flag and the icon dims to 0.375 alpha. Before setView only the
         * field changes, and setView does not apply it later.
         */
        public void setEnabled2(boolean en) {

            enabled = en;
            if (view == null) return;

            // tv_info and tv are used without null checks, so the bound layout needs them; sw and
            // swt are optional.
            view.findViewById(R.id.tv_info).setEnabled(enabled);
            ImageView v = view.findViewById(R.id.sw);

            if (v != null) v.setAlpha(en ? 1 : 0.375f);
            SwitchCompat sw = view.findViewById(R.id.swt);
            if (sw != null) sw.setEnabled(enabled);

            view.findViewById(R.id.tv).setEnabled(enabled);
        }

        /**
         * This, isActionChecked and runAction dereference action, so they throw
         * NullPointerException unless setAction has been called; check hasAction first.
         */
        public boolean isActionAvailable() {
            return action.isEnabled();
        }

        public int getValue() {
            return v;
        }


        public int getMaxValue() {
            return maxV;
        }

        public int getCurrentValue() {
            return su;
        }

        public boolean isActionChecked() {
            return action.isChecked();
        }

        public boolean hasAction() {
            return action != null;
        }

        public void setAction(MenuAction action) {
            this.action = action;
        }

        public void setSwitchView(SwitchCompat sw) {
            switchView = sw;
        }

        /**
         * Changes only the bound switch widget, not the checked field, and does nothing before
         * setSwitchView.
         */
        public void setChecked(boolean c) {
            if (switchView != null) switchView.setChecked(c);
        }

        public void setView(View view) {
            this.view = view;
        }

        public void runAction() {
            action.run();
        }

        public void toggle() {
            if (switchView != null) switchView.setChecked(!switchView.isChecked());
        }
    }

    /**
     * Binds an action id to an activity. isEnabled defaults to true; a subclass that overrides it
     * also gates run, which otherwise calls activity.onAction(actionId, null).
     */
    public static abstract class MenuAction {
        public MiSherlockFragmentActivity activity;
        public int actionId;

        public MenuAction(MiSherlockFragmentActivity activity, int actionId) {
            this.actionId = actionId;
            this.activity = activity;
        }

        public boolean isEnabled() {
            return true;
        }

        abstract public boolean isChecked();

        public void run() {
            if (isEnabled()) activity.onAction(actionId, null);
        }
    }

    abstract public void setup(Toolbar toolbar, DrawerLayout navigationDrawer,
                               ActivityMap2 map, MenuCallback menuCallback);

    abstract public View getContentView();

    /**
     * Does nothing unless bindNavigationItems has set userImage and it is visible. The tag holds
     * the device value last loaded, so the bitmap is loaded and circle-cropped only when the
     * session's device differs. A failed load shows the default drawable and leaves the tag
     * unchanged, so the next call retries.
     */
    public void updateUserImage() {
        if (userImage != null && userImage.getVisibility() == View.VISIBLE) {
            RideSummary sess = Aplicacion.instance.getSession();
            if (sess.device != null) {
                if (!sess.device.equals(userImage.getTag())) {
                    try {
                        Bitmap m = BitmapUtils.circleCrop(BitmapUtils.loadBitmap(sess.device));
                        userImage.setImageBitmap(m);

                        userImage.setColorFilter(Color.TRANSPARENT);
                        userImage.setTag(sess.device);
                    } catch (Exception e) {
                        userImage.setImageResource(R.drawable.sicami);
                    }
                }
            } else {
                userImage.setImageResource(R.drawable.sicami);
            }

        }
    }


    /**
     * Scans the toolbar's direct children for an ImageButton whose drawable is the same object as
     * the navigation icon, compared by identity; returns null when none matches.
     */
    public ImageButton findNavigationButton(Toolbar toolbar) {
        for (int i = 0, len = toolbar.getChildCount(); i < len; ++i) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ImageButton btn = (ImageButton) v;
                if (btn.getDrawable() == toolbar.getNavigationIcon()) {
                    return btn;
                }
            }
        }
        return null;
    }


    public boolean isDrawerEnabled() {
        return false;
    }

    public interface MenuCallback {
        void onOpen();

        void onClose();
    }

    /**
     * One listener serves the about, settings, user, donate, share and help entries; the mails
     * image only has its visibility set. userImage and mailsImage are assigned here, so
     * updateUserImage has no effect before this runs.
     */
    public void bindNavigationItems(DrawerLayout navigationDrawer, final View.OnClickListener listener) {

        navigationDrawer.findViewById(R.id.nav_about).setOnClickListener(listener);
        navigationDrawer.findViewById(R.id.nav_conf).setOnClickListener(listener);
        mailsImage = (ImageView) navigationDrawer.findViewById(R.id.nav_mails);
        mailsImage.setVisibility(BuildFlags.navMailsHidden ? View.GONE : View.VISIBLE);
        userImage = (ImageView) navigationDrawer.findViewById(R.id.nav_user);
        userImage.setOnClickListener(listener);

        View vDonate = navigationDrawer.findViewById(R.id.nav_donate);
        vDonate.setOnClickListener(listener);
        View vShare = navigationDrawer.findViewById(R.id.nav_share);
        vShare.setOnClickListener(listener);
        // Hide the donate and share entries unless this build shows them
        if (!BuildFlags.navExtrasForced && !BuildFlags.navExtrasShown) {
            if (!BuildFlags.navExtrasAllowed || BuildFlags.navExtrasBlocked) {
                // Here the user image is hidden only when navUserShown and navExtrasBlocked are
                // both false; for example, with allowed and blocked both false the user image,
                // donate and share all go, while with blocked true only donate and share go.
                if (!BuildFlags.navUserShown && !BuildFlags.navExtrasBlocked) {
                    userImage.setVisibility(View.GONE);
                }
                vDonate.setVisibility(View.GONE);
                navigationDrawer.findViewById(R.id.nav_donate_s).setVisibility(View.GONE);
                vShare.setVisibility(View.GONE);
                navigationDrawer.findViewById(R.id.nav_share_s).setVisibility(View.GONE);
            }
        }

        navigationDrawer.findViewById(R.id.nav_help).setOnClickListener(listener);

        updateUserImage();
    }
}
