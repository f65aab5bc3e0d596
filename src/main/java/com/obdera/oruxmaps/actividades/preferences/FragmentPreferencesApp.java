/*
 * Application-wide preference screen built from a lite or full XML layout according to the lite-UI
 * setting. It loads the elevation service configuration before building, then wires a click that
 * opens the key-map manager and a click that opens an external app listing. It also keeps one
 * locale-specific entry visible only while the chosen or system language is Arabic.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityKeyMapManager;
import com.obdera.oruxmapsIGN.R;

import unnamed.ElevationTools;

public class FragmentPreferencesApp extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, final String rootKey) {
        ElevationTools.loadElevationServiceConfig();
        // The base call must precede setPreferencesFromResource because it names the
        // SharedPreferences file that the inflated preferences bind to.
        super.onCreatePreferences(savedInstanceState, rootKey);

        if (Aplicacion.instance.settings.liteUi) {
            this.setPreferencesFromResource(R.xml.preferences_app_lite, rootKey);
        } else {
            this.setPreferencesFromResource(R.xml.preferences_app, rootKey);
        }

        Preference sm = this.findPreference("screen_keymaps");
        if (sm!=null)
            sm.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), ActivityKeyMapManager.class));
            // Marks a change as soon as the activity opens, because whatever it edits does not
            // pass through this fragment's change listener.
            hayCambios = true;
            return true;
        });

        Preference nb = this.findPreference("sm_loc_nb");

        if (nb!=null)
            nb.setVisible(Aplicacion.locale.getLanguage().startsWith("ar"));
        Preference appLocale = this.findPreference("app_locale");
        if (appLocale!=null)
            appLocale.setOnPreferenceChangeListener((preference, newValue) -> {

                if (nb!=null)
                    nb.setVisible("ar".equals(newValue.toString())||"--".equals(newValue.toString()) && Resources.getSystem().getConfiguration().locale.getLanguage().startsWith("ar"));
                // Returning true lets the new locale value be saved.
                return true;
            });

        Preference ocIntent = this.findPreference("oc_intent");
        if (ocIntent!=null)
            ocIntent.setOnPreferenceClickListener(p -> {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.sourceforge.opencamera"));
            // Any failure, such as no app handling the view intent, is swallowed so the click
            // cannot crash the screen.
            try {startActivity(intent);} catch(Exception e) {};
            return true;
        });

    }

}
