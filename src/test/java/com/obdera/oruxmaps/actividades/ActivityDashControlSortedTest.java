/*
 * Tests the dashboard field ordering screen opened from the UI settings' "dash_sort" row. One test
 * hides a field, moves another, accepts, and checks the profile and DashboardManager. The other
 * opens the options sheet from the toolbar, makes an unsaved change, and checks that back keeps
 * the screen while cancel saves nothing. openFromSettings builds each screen from the intent the
 * settings screen started for a result. The row helper lays out the list so row views exist, and
 * idle drains the main looper without moving the clock.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DashboardManager;
import unnamed.InfoPanel.DashboardField;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashControlSortedTest {

    private static void idle() {
        // Runs only the tasks already due; it does not advance time the way idleFor does for the
        // bottom sheet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as the UI settings section opens it from its "dash_sort" row. */
    private static ActivityDashControlSorted openFromSettings() {
        ActivityProfilesTest.started();
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_UI)).setup().get();
        idle();
        PreferenceFragmentCompat ui = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2);
        // The row starts the screen for a result, so the intent is read with
        // getNextStartedActivityForResult.
        ui.findPreference("dash_sort").performClick();
        Intent started = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(ActivityDashControlSorted.class.getName(), started.getComponent().getClassName());
        ActivityDashControlSorted a = Robolectric.buildActivity(ActivityDashControlSorted.class, started).setup().visible().get();
        idle();
        return a;
    }

    private static View row(ActivityDashControlSorted a, int position) {
        RecyclerView list = a.findViewById(android.R.id.list);
        // Measures unconstrained and lays the list out at 1080 by 4000. Without a layout no view
        // holders exist, and findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The position must be one of the rows laid out in that area, or the lookup gives null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Hiding a field and moving another, then accepting, stores both in the profile; the dashboard order follows. */
    @Test
    public void hiddenAndMovedFieldsAreSavedOnAccept() {
        ActivityDashControlSorted a = openFromSettings();
        assertEquals(a.getString(R.string.dash_sort2), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        DashboardField first = (DashboardField) a.items.get(0);
        DashboardField second = (DashboardField) a.items.get(1);
        CheckBox visible = row(a, 1).findViewById(R.id.cb_visible);
        // The box's state before the click is kept, so the saved value can be checked as its
        // opposite.
        boolean was = visible.isChecked();
        visible.performClick();
        // The list's adapter doubles as the move listener that a drag would call.
        ActivityGenericList.OnItemMoveListener drag = (ActivityGenericList.OnItemMoveListener) ((RecyclerView) a.findViewById(android.R.id.list)).getAdapter();
        drag.onMove(0, 1); // in two columns the first drag only turns the grid into one column
        drag.onMove(0, 1);
        // After the effective move the former second field is first.
        assertEquals(second, a.items.get(0));

        // Menu item 2 accepts.
        shadowOf(a).clickMenuItem(2); // accept
        idle();
        SharedPreferences p = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // The default is the old state, so the check passes only if the new state was actually
        // stored.
        assertEquals(!was, p.getBoolean(second.key, was));
        // The order is stored as a comma-separated list of the fields' string forms, with the
        // moved field ahead of the former first.
        assertTrue(p.getString("sorted_dashboard", "").startsWith(second + "," + first + ","));
        assertEquals(second, DashboardManager.getItems()[0]);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** The toolbar's menu button opens the options sheet; with an unsaved change, back keeps the screen and cancel saves nothing. */
    @Test
    public void optionsSheetAndUnsavedChanges() {
        ActivityDashControlSorted a = openFromSettings();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(a.findViewById(R.id.filter_fragment));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        for (int i = 0; i < toolbar.getChildCount(); i++) // the navigation button
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // Advancing the clock two seconds lets the sheet's state change settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        CheckBox buttons = a.findViewById(R.id.cb_botones);
        CheckBox appTheme = a.findViewById(R.id.cb_tipo);
        appTheme.setChecked(false);
        // Unticking the app theme box leaves the buttons box enabled, so its change can be made.
        assertTrue(buttons.isEnabled());
        buttons.setChecked(!buttons.isChecked());
        // Read before leaving, so after cancel the stored value can be checked as unchanged.
        boolean stored = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("cust_dash_bt", true);

        // Back with an unsaved change does not finish the screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(a.isFinishing());
        // Menu item 1 cancels: RESULT_CANCELED, and neither box change reaches the profile.
        shadowOf(a).clickMenuItem(1); // cancel
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(stored, ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("cust_dash_bt", true));
        // The default is true, so this passes whether the key is absent or still true after the
        // unticked box was cancelled.
        assertTrue(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("app_theme_dash", true));
    }
}
