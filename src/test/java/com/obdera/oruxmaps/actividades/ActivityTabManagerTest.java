/*
 * Exercises the tab manager on the saved tab list that TabItem reads and writes. The first test
 * switches off the second tab by tapping its row and confirming the dialog. After accept it checks
 * the saved tabs and an int preference. The second test seeds its own saved tabs, presses reset
 * and then cancel, and checks that storage still holds the seeded tabs. Both tests compare the
 * list size with TabItem.getDefaultTabs(), so the screen shows every default tab whatever is
 * saved.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import unnamed.AlertBuilder;
import unnamed.ProfileUtils;
import unnamed.TabItem;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabManagerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tab switched off in the tab manager (the trip computer's "manage tabs" item) and accepted stays off. */
    @Test
    public void tabSwitchedOffIsSavedOnAccept() {
        ActivityProfilesTest.started();
        ActivityTabManager a = Robolectric.buildActivity(ActivityTabManager.class).setup().visible().get();
        idle();
        assertEquals(a.getString(R.string.manage_tabs), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());

        RecyclerView list = a.findViewById(android.R.id.list);
        // Measuring and laying out over a 4000 x 400 area binds the rows, so view holders exist
        // for the positions read below.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 400);
        assertEquals(TabItem.getDefaultTabs().length, list.getAdapter().getItemCount());
        TextView label = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv);
        assertEquals(a.getString(R.string.tab_graph), label.getText().toString());
        // Tapping the row opens a dialog, and clicking its positive button confirms switching the
        // tab off. The idle calls let the dialog appear and its click be handled.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        idle();

        shadowOf(a).clickMenuItem(1); // accept
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Reloaded from storage after accept, so these checks see what was saved, not the screen's
        // copy.
        List<TabItem> tabs = TabItem.getCurrentTabs();
        assertEquals(1, tabs.get(1).type);
        assertFalse(tabs.get(1).active);
        assertTrue(tabs.get(0).active);
        // The -1 default would show that the key was never written; accept stores 0 under it.
        assertEquals(0, ProfileUtils.getDefaultPrefs().getInt("__l2_m_sel", -1));
    }

    /** Reset brings every tab back in memory only; cancel then leaves the saved tabs as they were. */
    @Test
    public void resetThenCancelKeepsTheSavedTabs() {
        ActivityProfilesTest.started();
        // Seeds two saved tabs: the first has type 2 and the second is inactive, as the assertions
        // at the end read them back.
        TabItem.saveTabs(java.util.Arrays.asList(new TabItem(2, true, 0), new TabItem(0, false, 1)));
        ActivityTabManager a = Robolectric.buildActivity(ActivityTabManager.class).setup().get();
        idle();
        RecyclerView list = a.findViewById(android.R.id.list);
        assertEquals(TabItem.getDefaultTabs().length, list.getAdapter().getItemCount());
        // Reset and cancel are pressed with no idle in between; reset only changes the screen's
        // list, so cancel has nothing stored to undo.
        shadowOf(a).clickMenuItem(2); // reset
        shadowOf(a).clickMenuItem(0); // cancel
        idle();
        // Cancel reports RESULT_CANCELED, and the seeded tabs come back unchanged below.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        List<TabItem> tabs = TabItem.getCurrentTabs();
        assertEquals(2, tabs.get(0).type);
        assertFalse(tabs.get(1).active);
    }
}
