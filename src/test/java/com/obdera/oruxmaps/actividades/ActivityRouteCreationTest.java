package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.obdera.oruxmaps.Aplicacion;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.RouteTracker;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackTypes;
import android.app.Dialog;
import android.widget.CheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import org.robolectric.shadows.ShadowToast;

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
        AmazingSpinner difficulty = a.findViewById(R.id.sp_diff);
        assertEquals(6, difficulty.getAdapter().getCount());
        difficulty.getOnItemClickListener().onItemClick(null, null, 4, 4); // hard
        a.onClickOk(null);
        ActivityTracksTest.waitFor(a::isFinishing);
        Track saved = TrackDbOps.loadTrack(t.dbId, false, false, false);
        assertEquals("Summit loop", saved.getName());
        assertEquals(4, saved.difficulty);
    }

    /** The entry of the list dialog on screen at that position, chosen. */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(position < list.getAdapter().getCount() && list.getAdapter().getItem(position) != null); // the list shows that entry
        list.performItemClick(null, position, position);
    }

    @Test
    public void theUploadAndExportListsStartTheServiceChosen() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Pass");
        pressInSheet(a, R.id.bt_upload_to);
        choose(5);
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityStrava.class.getName(), upload.getComponent().getClassName());
        assertEquals("Pass", upload.getStringExtra("title"));

        pressInSheet(a, R.id.bt_share);
        choose(7);
        assertEquals(ActivityCaptureStats.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** CSV in the detail's export list shares a .csv file holding the track's points (one record row each). */
    @Test
    public void theExportListSharesTheTrackAsCsv() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Csv walk");
        pressInSheet(a, R.id.bt_share);
        choose(5);
        ActivityTracksTest.waitFor(() -> shadowOf(Aplicacion.instance).peekNextStartedActivity() != null);
        Intent share = shadowOf(Aplicacion.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(".csv"));
        String csv;
        try (InputStream in = Aplicacion.instance.getContentResolver().openInputStream(stream)) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        holdsTheTrack(csv);
    }

    /** A CSV of the test track's three points, one record row each. */
    static void holdsTheTrack(String csv) {
        assertEquals(3, csv.split(",record,", -1).length - 1);
        assertTrue(csv.contains("\"position_lat\",\"477218588\"")); // 40.0 degrees in semicircles, the first point
    }

    /** From the start: a GPX file loaded as the route, the save button of its row in the routes sheet, CSV: a .csv of its points in the export folder, no .fit left. */
    @Test
    public void theRoutesSheetSavesTheRouteAsCsv() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 main = ActivityMap2Test.open();
        File gpx = ActivityTracksTest.write("Saddle.gpx", ActivityTracksTest.gpx("Saddle"));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_carga_gpx)); // a route from a file
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        ActivityTracksTest.waitFor(() -> RouteTracker.getInstance().getCurrentRoute() != null);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_tweak_routes));
        View[] row = new View[1];
        ActivityTracksTest.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tweak_routes") != null
                && (row[0] = ActivityMapSelector3Test.find(main.getSupportFragmentManager().findFragmentByTag("tweak_routes").requireView(), "Saddle")) != null);
        while (row[0].getId() != R.id.ll_click) row[0] = (View) row[0].getParent();
        row[0].findViewById(R.id.iv_more).performClick(); // the row's options
        shadowOf(Aplicacion.instance).getLatestPopupWindow().getContentView().findViewById(R.id.bt_save).performClick();
        choose("CSV");
        String made = main.getString(R.string.file_create);
        ActivityTracksTest.waitFor(() -> ShadowToast.getLatestToast() != null && Activity3DMapboxTest.toastText().startsWith(made)); // the worker pool's export done
        assertTrue(Activity3DMapboxTest.toastText(), Activity3DMapboxTest.toastText().endsWith(".csv"));
        File dir = new File(Aplicacion.instance.settings.exportDir);
        File[] csv = dir.listFiles((d, n) -> n.startsWith("Saddle") && n.endsWith(".csv"));
        assertEquals(1, csv.length);
        assertEquals(0, dir.listFiles((d, n) -> n.startsWith("Saddle") && n.endsWith(".fit")).length);
        holdsTheTrack(new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8));
    }

    /** The entry of the list dialog on screen that shows that text, chosen. */
    static void choose(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (i < list.getAdapter().getCount() && !text.equals(list.getAdapter().getItem(i))) i++;
        choose(i);
    }

    /** Presses a button of the action sheet the toolbar's menu button opens. */
    static void pressInSheet(AppCompatActivity a, int button) throws Exception {
        Toolbar bar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        ActivityTracksTest.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("tag") != null
                && a.getSupportFragmentManager().findFragmentByTag("tag").getView() != null);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag")).requireView().findViewById(button).performClick();
    }

    /** The map's tracks list, the row of a stored track, its first entry: the track's detail. */
    static ActivityRouteCreation detailFromTheMap(String name) throws Exception {
        ActivityTracksTest.storeTrack(name);
        ActivityMap2Test.addMap();
        ActivityTracks tracks = ActivityTracksTest.tracksScreen(ActivityMap2Test.open());
        ActivityTracksTest.rowMenu(tracks, name).getChildAt(0).performClick(); // the track's details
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

    /** A type chosen in the detail stays chosen after a visit to the types manager, and is the one saved. */
    @Test
    public void theChosenTypeOutlastsTheTypesManager() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Typed walk");
        AmazingSpinner types = a.findViewById(R.id.Sp_TipoTrack);
        String chosen = (String) types.getAdapter().getItem(3);
        types.getOnItemClickListener().onItemClick(null, null, 3, 3);
        a.findViewById(R.id.bt_new_tipo).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        a.onClickOk(null);
        ActivityTracksTest.waitFor(a::isFinishing);
        Track saved = TrackDbOps.loadTrack(a.getIntent().getLongExtra("track_id", -1), false, false, false);
        assertEquals(TrackTypes.getIdByName(chosen), saved.typeId);
    }

    /** The detail's action sheet holds its actions: the altitude update smooths the track with the chosen window and saves it. */
    @Test
    public void actionSheetUpdatesTheAltitudes() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Sheet walk");
        pressInSheet(a, R.id.bt_alts);
        Dialog alts = ShadowDialog.getLatestDialog();
        ((CheckBox) alts.findViewById(R.id.rb_filter)).setChecked(true);
        alts.findViewById(R.id.confirm_button).performClick();
        String ok = a.getString(R.string.track_update_ok);
        ActivityTracksTest.waitFor(() -> ShadowToast.getLatestToast() != null && ok.equals(Activity3DMapboxTest.toastText()));
    }

    /** The detail's photo button asks the gallery for an image to attach. */
    @Test
    public void thePhotoButtonPicksAnImageToAttach() throws Exception {
        ActivityRouteCreation a = detailFromTheMap("Photo walk");
        a.findViewById(R.id.bt_add_photo).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }
}
