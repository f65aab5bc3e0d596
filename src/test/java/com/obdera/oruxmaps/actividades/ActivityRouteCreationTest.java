package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The track detail screen: shows a stored track and saves an edit of it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteCreationTest {

    @Test
    public void editsTheNameOfAStoredTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Summit");
        ActivityTracksTest.started();
        ActivityRouteCreation a = Robolectric.buildActivity(ActivityRouteCreation.class, new Intent().putExtra("track_id", t.dbId)).setup().get();
        EditText name = a.findViewById(R.id.Et_name);
        ActivityTracksTest.waitFor(() -> "Summit".equals(name.getText().toString()));
        name.setText("Summit loop");
        a.onClickOk(null);
        ActivityTracksTest.waitFor(a::isFinishing);
        assertEquals("Summit loop", TrackDbOps.loadTrack(t.dbId, false, false, false).getName());
    }

    /** The map's tracks list, the row of a stored track, its first entry: the track's detail. */
    static ActivityRouteCreation detailFromTheMap(String name) throws Exception {
        ActivityTracksTest.storeTrack(name);
        ActivityMap2Test.addMap();
        ActivityMap2 map = ActivityMap2Test.open();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_traks));
        ActivityTracks tracks = Robolectric.buildActivity(ActivityTracks.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ActivityTracksTest.waitFor(() -> tracks.listLoaded);
        RecyclerView list = tracks.findViewById(android.R.id.list);
        int row = ActivityTracksTest.names(tracks.visibleTracks).indexOf(name);
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ((ViewGroup) tracks.actionPopup.window.getContentView()).getChildAt(0).performClick();
        ActivityRouteCreation a = Robolectric.buildActivity(ActivityRouteCreation.class, shadowOf(tracks).getNextStartedActivity()).setup().get();
        EditText shown = a.findViewById(R.id.Et_name);
        ActivityTracksTest.waitFor(() -> name.equals(shown.getText().toString()));
        return a;
    }

    /** The screen a button of the detail starts. */
    static String started(ActivityRouteCreation a, int button) {
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void trackTypesFoldersAndFormsManagersOpenFromTheDetail() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Types walk");
        assertEquals(ActivityTrackTypesManager.class.getName(), started(a, R.id.bt_new_tipo));
        assertEquals(ActivityFoldersManager.class.getName(), started(a, R.id.bt_new_folder));
        a.findViewById(R.id.bt_new_form).performClick();
        Intent forms = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityFormListManager.class.getName(), forms.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(ActivityFormListManager.class, forms).setup().get().isFinishing());
    }

    /** The detail's action sheet holds its actions: the altitude update smooths the track with the chosen window and saves it. */
    @Test
    public void actionSheetUpdatesTheAltitudes() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Sheet walk");
        Toolbar bar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        ActivityTracksTest.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("tag") != null);
        View sheet = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag")).requireView();
        sheet.findViewById(R.id.bt_alts).performClick();
        Dialog alts = ShadowDialog.getLatestDialog();
        ((CheckBox) alts.findViewById(R.id.rb_filter)).setChecked(true);
        alts.findViewById(R.id.confirm_button).performClick();
        String ok = a.getString(R.string.track_update_ok);
        ActivityTracksTest.waitFor(() -> ShadowToast.getLatestToast() != null && ok.equals(Activity3DMapboxTest.toastText()));
    }
}
