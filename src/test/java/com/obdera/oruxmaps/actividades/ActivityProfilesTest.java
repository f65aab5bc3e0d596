/*
 * Robolectric tests that drive the profiles screen end to end. Each test waits for the
 * application's start, creates a profile through the new-profile dialog and clicks its row, which
 * leaves an options list dialog on screen. openWithNewProfile builds the screen and opens those
 * options, pick clicks an entry of the latest list dialog, and idle drains the main looper so
 * posted UI work runs before the next check. The first test loads the new profile; the second
 * exports it to a file and imports that file back as a second profile.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.AlertBuilder;
import unnamed.ProfileManager;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

    /** The screens open once the Application has finished starting, as after the launcher's splash. */
    static void started() {
        // awaitStartupSignal is only called while a latch exists; the wait for pending
        // initialisation follows either way.
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        Aplicacion.instance.awaitPendingInit();
    }


    private static void idle() {
        // Under Robolectric's paused looper, work posted by clicks and dialogs stays queued until
        // this runs every task due so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * trying children in index order, or null when nothing in the tree matches.
     */
    private static View rowWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = rowWithText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static String imported(String key) {
        // Yields null until the import has listed "trip_2", so the polling loops can ask before
        // the profile exists.
        return ProfileManager.getProfileNames().contains("trip_2")
                ? ProfileUtils.getProfilePrefs("trip_2").getString(key, null) : null;
    }

    private static void pick(int option) {
        // The option serves as both position and id; the dialog on top must be an AppCompat list
        // dialog.
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, option, option);
        idle();
    }

    private static ActivityProfiles openWithNewProfile(String name) {
        started();
        // visible() attaches the window, so the decor view holds the rows that rowWithText
        // searches.
        ActivityProfiles a = Robolectric.buildActivity(ActivityProfiles.class).setup().visible().get();
        ActivityMap2Test.pressMenuItem(a, R.id.menu_new_prof);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(name);
        ((RadioButton) d.findViewById(R.id.radio2)).setChecked(true);
        d.findViewById(R.id.confirm_button).performClick();
        idle();
        View row = rowWithText(a.getWindow().getDecorView(), name);
        while (!(row.getTag() instanceof Integer)) row = (View) row.getParent();
        // The row's click opens the options list that pick works on.
        row.performClick();
        idle();
        return a;
    }

    /** A profile made from the menu (copy of the current one) is listed; loading it makes it the app's profile on leaving. */
    @Test
    public void createSwitchAndKeepAProfile() {
        started();
        // Marks the current profile so the copy can be told from a fresh one by its distance unit.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("units_dist", "NM").commit();
        ActivityProfiles a = openWithNewProfile("hiking");
        assertTrue(a.profileNames.contains("hiking"));
        pick(0); // load
        a.onBackPressed();
        idle();
        assertEquals("hiking", Aplicacion.instance.settings.profileName);
        // NM can only come from the profile that was current when the copy was made.
        assertEquals("NM", Aplicacion.instance.settings.unitsDist);
    }

    /** An exported profile file, picked again through the import menu, comes back as a new profile with its values. */
    @Test
    public void exportedProfileIsImportedBack() throws Exception {
        started();
        // "yd" tags the exported copy; the value is reset to "m" before importing, so "yd"
        // afterwards can only come from the file.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("units_dist", "yd").commit();
        ActivityProfiles a = openWithNewProfile("trip");
        pick(2); // export
        File file = new File(a.getCacheDir(), "shared/trip.profile");
        // written on the worker pool: the file exists before its text is in it
        for (int i = 0; i < 500 && file.length() == 0; i++) Thread.sleep(20);
        // A further pause after the first bytes appear, since a non-zero length alone doesn't show
        // that the write has ended.
        Thread.sleep(100);
        assertTrue(file.exists());
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("units_dist", "m").commit();

        ActivityMap2Test.pressMenuItem(a, R.id.menu_import_prof);
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The exported file's Uri is handed back as the picker's result.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // create a new profile
        // Polls for up to 1000 × 20 ms, about 20 s, until the profile expected under the name
        // "trip_2" holds the file's value.
        for (int i = 0; i < 1000 && !"yd".equals(imported("units_dist")); i++) Thread.sleep(20);
        assertTrue(ProfileManager.getProfileNames().contains("trip_2"));
        assertEquals("yd", imported("units_dist"));
        // the list is refreshed from the screen's own import task, which hands the import to another one
        for (int i = 0; i < 200 && rowWithText(a.getWindow().getDecorView(), "trip_2") == null; i++) {
            Thread.sleep(20);
            // The refresh reaches the list through the main looper, so each poll runs its queued
            // tasks.
            idle();
        }
        assertTrue(rowWithText(a.getWindow().getDecorView(), "trip_2") != null);
    }
}
