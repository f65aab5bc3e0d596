package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

import unnamed.ProfileUtils2;

@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

    /** The screens open once the Application has finished starting, as after the launcher's splash. */
    static void started() {
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        Aplicacion.instance.awaitPendingInit();
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    /** A profile made from the menu (copy of the current one) is listed; loading it makes it the app's profile on leaving. */
    @Test
    public void createSwitchAndKeepAProfile() {
        started();
        ProfileUtils2.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("units_dist", "NM").commit();
        ActivityProfiles a = Robolectric.buildActivity(ActivityProfiles.class).setup().visible().get();
        shadowOf(a).clickMenuItem(R.id.menu_new_prof);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText("hiking");
        ((RadioButton) d.findViewById(R.id.radio2)).setChecked(true);
        d.findViewById(R.id.confirm_button).performClick();
        idle();
        assertTrue(a.profileNames.contains("hiking"));

        View label = rowWithText(a.getWindow().getDecorView(), "hiking");
        View row = label;
        while (!(row.getTag() instanceof Integer)) row = (View) row.getParent();
        row.performClick();
        idle();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0); // load
        idle();
        a.onBackPressed();
        idle();
        assertEquals("hiking", Aplicacion.instance.settings.profileName);
        assertEquals("NM", Aplicacion.instance.settings.unitsDist);
    }
}
