/*
 * Tests the settings screen ActivityPreferencesXML2 under Robolectric. Each test opens it by a
 * section's intent action or from the map's menu, then works the fragment shown in R.id.content2
 * through clicks and dialogs. Several tests change a preference, press back, and check the
 * matching field of Aplicacion.instance.settings, so values must reach the app's settings by the
 * time the screen is left. After each step, the main looper is run with idle() so dialogs,
 * fragment swaps and the save on back are done before the next assertion. Other tests cover the
 * section list, the search row, the importer's file types, the Strava login, the return from the
 * ANT+ search, and a tyre-pressure alarm converted between psi and Pa.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.bytehamster.lib.preferencesearch.SearchPreferenceFragment;
import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityAntDeviceSearch;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import unnamed.ProfileUtils;
import com.obdera.oruxmaps.actividades.MiStravaLoginActivity;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AppConstants;
import unnamed.AppFolders;
import java.io.File;
import unnamed.ColorPickerDialog;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesXML2Test {

    /** The screens open once the Application has finished starting, as after the launcher's splash. */
    static void started() {
        // Waits on the start-up signal only when a latch exists, then for any init still pending,
        // so no screen runs against a half-started app.
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        Aplicacion.instance.awaitPendingInit();
    }


    /**
     * With a null action the intent is empty and the root list opens. Otherwise the action is
     * resolved through the package manager to the activity declared for it, so an action missing
     * from the manifest fails with its name. The resolved class is then set on the intent.
     */
    private static ActivityPreferencesXML2 open(String action) {
        started();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        if (action != null) {
            intent = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no screen for " + action, ri);
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        ActivityPreferencesXML2 a = Robolectric.buildActivity(ActivityPreferencesXML2.class, intent).setup().get();
        // Runs the pending main-looper tasks so the section fragment is attached before shown()
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Fragment shown(ActivityPreferencesXML2 a) {
        // The root list and every section are shown in the same container, R.id.content2.
        return a.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    @Test
    public void rootListAndEverySectionOpen() {
        ActivityPreferencesXML2 root = open(null);
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) shown(root);
        assertTrue(list instanceof ActivityPreferencesXML2.PrefsFragment);
        assertNotNull(list.findPreference("scr_units"));
        // Each pair is the number that ends the PREFS_ action and the simple name of the fragment
        // that action must show.
        String[][] sections = {
                {"5", "FragmentPreferencesMaps"}, {"6", "FragmentPreferencesTracks"}, {"7", "FragmentPreferencesWpts"},
                {"8", "FragmentPreferencesSensors"}, {"9", "FragmentPreferencesIntegration"}, {"10", "FragmentPreferencesApp"},
                {"11", "FragmentPreferencesUI"}, {"12", "FragmentPreferencesUnits"}, {"13", "FragmentPreferencesMultitracking"},
                {"14", "FragmentPreferencesSos"}, {"15", "FragmentPreferencesTTS"}, {"16", "FragmentPreferencesStorage"}};
        for (String[] s : sections) {
            ActivityPreferencesXML2 a = open("com.oruxmaps.prefs.PREFS_" + s[0]);
            Fragment f = shown(a);
            assertEquals(s[1], f.getClass().getSimpleName());
            // The section must have loaded at least one preference.
            assertTrue(((PreferenceFragmentCompat) f).getPreferenceScreen().getPreferenceCount() > 0);
            String title = ((TextView) a.findViewById(com.mapbox.maps.R.id.title)).getText().toString();
            // The title is the settings string followed by " > " and the section's name.
            assertTrue(title, title.startsWith(a.getString(R.string.settings) + " > "));
        }
    }

    /** A section of the settings as the map opens them: the settings entry, then the section's row of the list. */
    private static PreferenceFragmentCompat sectionFromTheMap(String row) {
        // Builds the map visible, picks its nav_conf item, and builds the settings screen from the
        // intent the map started, as a tap there would.
        started();
        ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_conf));
        ActivityPreferencesXML2 a = Robolectric.buildActivity(ActivityPreferencesXML2.class, shadowOf(map).getNextStartedActivity()).setup().get();
        idle();
        ((PreferenceFragmentCompat) shown(a)).findPreference(row).performClick();
        idle();
        // Returns the fragment shown now, which is the section rather than the root list.
        return (PreferenceFragmentCompat) shown(a);
    }

    @Test
    public void stravaLoginOpensFromTheIntegrationSection() {
        PreferenceFragmentCompat integration = sectionFromTheMap("scr_integration");
        integration.findPreference("screen_strava_").performClick();
        // The Strava row starts the login activity for a result, so the login's answer comes back
        // to the settings screen.
        Intent login = shadowOf(integration.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(MiStravaLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    /** The services to upload to after recording are picked in a list; one whose account is not set up is refused. */
    @Test
    public void uploadServicesAfterRecordingArePickedInAList() {
        PreferenceFragmentCompat integration = sectionFromTheMap("scr_integration");
        // auto_integration holds the upload services as a ListPreference; its value is the chosen
        // entry.
        ListPreference services = integration.findPreference("auto_integration");
        services.performClick();
        idle();
        androidx.appcompat.app.AlertDialog pick = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 6, 6); // IBP index
        // The pick takes effect only once the positive button is pressed.
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("IBP index", services.getValue());

        services.performClick();
        idle();
        pick = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 1, 1); // Strava, not logged in
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The value stays as it was, so the service without an account was refused. The error
        // dialog names it through err_conf_us with Strava.
        assertEquals("IBP index", services.getValue());
        assertEquals(Aplicacion.instance.getString(R.string.err_conf_us, "Strava"),
                ((unnamed.AlertBuilder) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        ActivityPreferencesXML2 settings = (ActivityPreferencesXML2) integration.requireActivity();
        settings.onBackPressed(); // to the list of sections
        idle();
        settings.onBackPressed(); // out of the settings
        idle();
        // After both backs, the app's settings hold the accepted value, not the refused one.
        assertEquals("IBP index", Aplicacion.instance.settings.autoIntegration);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due; tasks posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Distance units picked in the Units section are what the app's settings hold once the screen is left. */
    @Test
    public void changedSettingReachesTheAppSettingsOnExit() {
        ActivityPreferencesXML2 a = open(ActivityPreferencesXML2.TO_UNITS);
        // units_dist is a ListPreference whose value is the entry value picked.
        ListPreference dist = ((PreferenceFragmentCompat) shown(a)).findPreference("units_dist");
        dist.performClick();
        idle();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, 2, 2); // "mi"
        idle();
        // The preference holds mi right after the click; the app's settings are checked only after
        // back.
        assertEquals("mi", dist.getValue());
        a.onBackPressed();
        idle();
        assertEquals("mi", Aplicacion.instance.settings.unitsDist);
        // distanceUnit is derived from unitsDist: mi gives the u_mi string.
        assertEquals(a.getString(R.string.u_mi), Aplicacion.instance.settings.distanceUnit);
    }

    /** The search row of the root list finds a preference of a section; its result opens that section. */
    @Test
    public void searchFindsAPreferenceAndOpensItsSection() {
        ActivityPreferencesXML2 a = open(null);
        ((PreferenceFragmentCompat) shown(a)).findPreference("searchPreference").performClick();
        idle();
        SearchPreferenceFragment search = (SearchPreferenceFragment) a.getSupportFragmentManager()
                .findFragmentByTag(SearchPreferenceFragment.TAG);
        // Setting the text runs the search at once; exactly one preference matches the phrase.
        search.searchField.setText("distance units");
        assertEquals(1, search.shown.size());
        // The results list is the second child, index 1, of the search fragment's view.
        ListView results = (ListView) ((android.view.ViewGroup) search.getView()).getChildAt(1);
        results.performItemClick(null, 0, 0);
        idle();
        Fragment f = shown(a);
        assertEquals("FragmentPreferencesUnits", f.getClass().getSimpleName());
        assertNotNull(((PreferenceFragmentCompat) f).findPreference("units_dist"));
        String title = ((TextView) a.findViewById(com.mapbox.maps.R.id.title)).getText().toString();
        // The title is the settings string, " > " and the Units section's name, pref_units_selec.
        assertEquals(a.getString(R.string.settings) + " > " + a.getString(R.string.pref_units_selec), title);
    }

    /** Importing files: a file type past the second (elevation data) opens the system's file picker. */
    @Test
    public void importerTypeListReachesTheLaterTypes() {
        // PREFS_16 is the storage section, as the table in rootListAndEverySectionOpen shows.
        ActivityPreferencesXML2 a = open("com.oruxmaps.prefs.PREFS_16");
        ((PreferenceFragmentCompat) shown(a)).findPreference("and11_import").performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        AmazingSpinner types = d.findViewById(R.id.sp_typ);
        // The type spinner offers 8 file types.
        assertEquals(8, types.getAdapter().getCount());
        // Calls the spinner's listener directly with position 4, one of the later types, as a
        // user's pick would.
        types.getOnItemClickListener().onItemClick(null, null, 4, 4);
        d.findViewById(R.id.confirm_button).performClick();
        // ACTION_OPEN_DOCUMENT is the system's document picker from the Storage Access Framework.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** A colour picked for the recording track is shown as #AARRGGBB and read by the app's settings. */
    @Test
    public void colourPickerSetsTheTrackColour() {
        ActivityPreferencesXML2 a = open(ActivityPreferencesXML2.TO_UI);
        ColorPickerPreference colour = ((PreferenceFragmentCompat) shown(a)).findPreference("color_trk_act_");
        colour.performClick();
        idle();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // #FF00FF00 reads as alpha FF, red 00, green FF and blue 00: opaque green.
        picker.hexField.setText("#FF00FF00");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("#FF00FF00", colour.getSummary().toString());
        a.onBackPressed();
        idle();
        // The int literal 0xFF00FF00 has the alpha byte first, the same layout the settings field
        // is compared in.
        assertEquals(0xFF00FF00, Aplicacion.instance.settings.colorTrkAct);
    }

    /**
     * The tracks section's backup age and track-map box and the sensors section's large-list answer reach the
     * settings the app reads: an age of 0 turns the database backup off, a positive age lets it copy.
     */
    @Test
    public void backupAgeTrackMapsAndWaypointListSettingsTakeEffect() throws Exception {
        ActivityPreferencesXML2 a = open(ActivityPreferencesXML2.TO_TRACKS);
        PreferenceFragmentCompat tracks = (PreferenceFragmentCompat) shown(a);
        ((EditTextPreference) tracks.findPreference("app_autobk")).setText("0");
        ((CheckBoxPreference) tracks.findPreference("sh_m_m")).setChecked(false);
        a.onBackPressed();
        idle();
        assertEquals(0, Aplicacion.instance.settings.backupMaxAgeDays);
        assertTrue(Aplicacion.instance.settings.disableTrackMaps);
        // The database file is created empty if missing, so backupDatabase has a file it could
        // copy.
        File db = new File(Aplicacion.instance.getStorageDir() + AppConstants.tracksDir, "oruxmapstracks.db");
        File copy = new File(db.getPath() + ".backup");
        // Deleting any earlier copy makes its absence after the call mean that no copy was made.
        copy.delete();
        db.getParentFile().mkdirs();
        if (!db.exists()) assertTrue(db.createNewFile());
        // With an age of 0, even a call passing true makes no .backup copy.
        AppFolders.backupDatabase(true);
        assertFalse(copy.exists());

        a = open(ActivityPreferencesXML2.TO_TRACKS);
        ((EditTextPreference) ((PreferenceFragmentCompat) shown(a)).findPreference("app_autobk")).setText("3");
        a.onBackPressed();
        idle();
        assertEquals(3, Aplicacion.instance.settings.backupMaxAgeDays);
        // With an age of 3, a call passing false writes the .backup copy next to the database.
        AppFolders.backupDatabase(false);
        assertTrue(copy.exists());

        a = open(ActivityPreferencesXML2.TO_SENSORS);
        ((CheckBoxPreference) ((PreferenceFragmentCompat) shown(a)).findPreference("wpt_lar")).setChecked(true);
        a.onBackPressed();
        idle();
        assertTrue(Aplicacion.instance.settings.useWaypointsV2);
    }

    /** A tyre pressure alarm typed in the Sensors section in the user's tyre unit is kept (in Pa, as the TPMS scanner reads it) and shown again in it. */
    @Test
    public void pressureAlarmIsShownAgainInTheTyreUnit() {
        ActivityPreferencesXML2 a = open(ActivityPreferencesXML2.TO_UNITS);
        ((EditTextPreference) ((PreferenceFragmentCompat) shown(a)).findPreference("tire_units")).setText("psi");
        a.onBackPressed();
        idle();
        a = open(ActivityPreferencesXML2.TO_SENSORS);
        ((PreferenceFragmentCompat) shown(a)).findPreference("press_alarm2").performClick();
        idle();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(android.R.id.edit)).setText("30");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.onBackPressed();
        idle();
        // 30 psi times 6894.757 Pa per psi is about 206842.7 Pa; the assertion allows 1 Pa either
        // side.
        assertEquals(206843, Aplicacion.instance.settings.pressAlarm0, 1);
        EditTextPreference alarm = ((PreferenceFragmentCompat) shown(open(ActivityPreferencesXML2.TO_SENSORS))).findPreference("press_alarm2");
        // When the section is opened again, the stored Pa value is shown converted back to psi
        // with two decimals.
        assertEquals("30.00", alarm.getText());
        // The alarm's title ends with the tyre unit's name.
        assertTrue(alarm.getTitle().toString().endsWith(", psi"));
    }

    /** Back from the ANT+ search (its Up button), the Sensors section shows the ANT+ ids the search stored. */
    @Test
    public void antSearchReturnsToTheSensorsSectionWithTheStoredIds() {
        ActivityPreferencesXML2 a = open(ActivityPreferencesXML2.TO_SENSORS);
        PreferenceFragmentCompat sensors = (PreferenceFragmentCompat) shown(a);
        // The search is started for a result; the test builds the ANT+ search activity from that
        // same intent.
        sensors.findPreference("ant_search").performClick();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityAntDeviceSearch screen = Robolectric.buildActivity(ActivityAntDeviceSearch.class, search).setup().get();
        // a heart-rate belt the search found
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("ant_hrmid", "4321").commit();
        // Up ends the search screen, and its result code and intent are handed back to the
        // settings screen, as the system would do.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(a).receiveResult(search, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // The sensors fragment built before the search now shows the id stored during it.
        assertEquals("4321", ((EditTextPreference) sensors.findPreference("ant_hrmid")).getText());
    }
}
