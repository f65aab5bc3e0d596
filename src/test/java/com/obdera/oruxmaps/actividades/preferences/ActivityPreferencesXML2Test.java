package com.obdera.oruxmaps.actividades.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesXML2Test {

    private static ActivityPreferencesXML2 open(String action) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        if (action != null) {
            intent = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no screen for " + action, ri);
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        ActivityPreferencesXML2 a = Robolectric.buildActivity(ActivityPreferencesXML2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Fragment shown(ActivityPreferencesXML2 a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    @Test
    public void rootListAndEverySectionOpen() {
        ActivityPreferencesXML2 root = open(null);
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) shown(root);
        assertTrue(list instanceof ActivityPreferencesXML2.PrefsFragment);
        assertNotNull(list.findPreference("scr_units"));
        String[][] sections = {
                {"5", "FragmentPreferencesMaps"}, {"6", "FragmentPreferencesTracks"}, {"7", "FragmentPreferencesWpts"},
                {"8", "FragmentPreferencesSensors"}, {"9", "FragmentPreferencesIntegration"}, {"10", "FragmentPreferencesApp"},
                {"11", "FragmentPreferencesUI"}, {"12", "FragmentPreferencesUnits"}, {"13", "FragmentPreferencesMultitracking"},
                {"14", "FragmentPreferencesSos"}, {"15", "FragmentPreferencesTTS"}, {"16", "FragmentPreferencesStorage"}};
        for (String[] s : sections) {
            ActivityPreferencesXML2 a = open("com.oruxmaps.prefs.PREFS_" + s[0]);
            Fragment f = shown(a);
            assertEquals(s[1], f.getClass().getSimpleName());
            assertTrue(((PreferenceFragmentCompat) f).getPreferenceScreen().getPreferenceCount() > 0);
            String title = ((TextView) a.findViewById(com.mapbox.maps.R.id.title)).getText().toString();
            assertTrue(title, title.startsWith(a.getString(R.string.settings) + " > "));
        }
    }
}
