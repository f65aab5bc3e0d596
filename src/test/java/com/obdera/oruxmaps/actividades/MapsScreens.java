package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

/** What the tests of the maps management screens share: the app's start, the main looper, and opening a screen from its caller. */
public final class MapsScreens {
    private MapsScreens() {
    }

    /** The app ends its start in the background, as behind its splash screen. */
    public static Aplicacion started() throws InterruptedException {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) idle();
        Aplicacion.instance.awaitPendingInit();
        return Aplicacion.instance;
    }

    public static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Presses a preference of a settings section and returns the intent of the screen it starts. */
    public static Intent fromPreference(String section, String key) throws InterruptedException {
        ActivityPreferencesXML2 prefs = Robolectric.buildActivity(ActivityPreferencesXML2.class, new Intent(section)).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content2);
        fragment.findPreference(key).performClick();
        return next(prefs);
    }

    /** The screen a screen started last; one of the app's own is declared in the manifest. */
    public static Intent next(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        if (intent.getComponent() != null)
            assertNotNull("declared in the manifest", caller.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    /** The text of the last toast shown (the app's toasts are a styled text view). */
    public static String toast() throws InterruptedException {
        idle();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        return toast.getView() instanceof android.widget.TextView
                ? ((android.widget.TextView) toast.getView()).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * A POI file (version 3): categories Fountain (1) and Restaurant (2) under the root (3); a
     * fountain 1 km and one 5 km north of (lat, lon), a restaurant beside the nearer one.
     */
    public static File poiFile(File file, double lat, double lon) {
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("INSERT INTO metadata VALUES ('version', '3')");
            db.execSQL("CREATE TABLE poi_categories (id INTEGER, name TEXT, parent INTEGER)");
            db.execSQL("INSERT INTO poi_categories VALUES (1, 'Fountain', 3), (2, 'Restaurant', 3), (3, 'root', 3)");
            db.execSQL("CREATE TABLE poi_index (id INTEGER, lat REAL, lon REAL)");
            db.execSQL("CREATE TABLE poi_data (id INTEGER, data TEXT)");
            db.execSQL("CREATE TABLE poi_category_map (id INTEGER, category INTEGER)");
            Object[][] pois = {{1, lat + 0.045, "Far fountain", 1}, {2, lat + 0.009, "Near fountain", 1}, {3, lat + 0.0091, "Inn", 2}};
            for (Object[] p : pois) {
                db.execSQL("INSERT INTO poi_index VALUES (?, ?, ?)", new Object[]{p[0], p[1], lon});
                db.execSQL("INSERT INTO poi_data VALUES (?, ?)", new Object[]{p[0], "name=" + p[2]});
                db.execSQL("INSERT INTO poi_category_map VALUES (?, ?)", new Object[]{p[0], p[3]});
            }
        }
        return file;
    }

    /** The row of a map list (a map selector page) that shows that text, or null. */
    public static View mapRow(Activity screen, String text) throws InterruptedException {
        View row = null;
        for (int i = 0; i < 200 && row == null; i++) { // some lists are read on a worker
            idle();
            row = ActivityMapSelector3Test.find(screen.getWindow().getDecorView(), text);
            // a long list shows its last rows once scrolled to them
            if (row == null && i == 10) scrollToEnd(screen.getWindow().getDecorView());
        }
        while (row != null && row.getId() != R.id.ll_click) row = (View) row.getParent();
        return row;
    }

    private static void scrollToEnd(View v) {
        if (v.getId() == R.id.list && v.isShown()) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v;
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) scrollToEnd(((android.view.ViewGroup) v).getChildAt(i));
        }
    }

    /** Presses a map row's options button and picks an option of the list it shows. */
    public static void mapOption(Activity screen, String text, int option) throws InterruptedException {
        mapRow(screen, text).findViewById(R.id.iv_more).performClick();
        idle();
        shadowOf(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(option);
        idle();
    }
}
