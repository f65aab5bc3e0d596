/*
 * Builds the waypoint settings screen from one of two preference layouts, chosen by the lite-UI
 * setting. It then wires up three entries, each skipped when the loaded layout lacks its key: a
 * help dialog, a default waypoint type picker and a default folder picker. Both pickers write into
 * the preferences of the active profile, named by settings.profileName. After each write the
 * entry's summary is refreshed, so the screen shows the stored choice without a reload.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.AlertDialogWrapper;
import unnamed.DialogWrapper;
import unnamed.ProfileUtils;
import unnamed.Waypoint;
import unnamed.WaypointTypeDialog;
import unnamed.WptFolders;

public class FragmentPreferencesWpts extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
       // The lite layout is a different XML resource, so a key present in one layout can be absent
       // from the other; findPreference then returns null, which is why every lookup below is
       // null-checked.
       if (Aplicacion.instance.settings.liteUi) {
           setPreferencesFromResource(R.xml.preferences_wpts_lite, rootKey);
       }else {
           setPreferencesFromResource(R.xml.preferences_wpts, rootKey);
       }

        Preference pWp3 = findPreference("wp_n_pat3");
        if (pWp3 != null) {
            // Returning true marks the click as handled; the dialog has a single OK button with no
            // listener and only shows text.
            pWp3.setOnPreferenceClickListener(preference -> {
                new DialogWrapper.DialogBuilder(getActivity())
                        .setPositiveButton(getString(R.string.ok), null)
                        .setTitle(R.string.pref_wp_n_pat3)
                        .setMessage(getString(R.string.pref_wp_n_pat_sum)+
                                getString(R.string.pref_wp_n_pat_sum2))
                        .create()
                        .show();
                return true;
            });
        }
        // wpt type default
        Preference pWTyp1 = findPreference("def_wp_typ1");
        if (pWTyp1 != null) {
            pWTyp1.setOnPreferenceClickListener(preference -> {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The listener is registered before the dialog is shown, so the result posted
                    // under request key "type" is caught. It is bound to this fragment's
                    // lifecycle, and registering again on a later click replaces the previous
                    // listener for the same key.
                    activity.getSupportFragmentManager().setFragmentResultListener("type", this, (requestKey, result) -> {
                        // A result bundle without "type" falls back to type id 1.
                        int type = result.getInt("type", 1);
                        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putInt("def_wp_typ", type).apply();
                        setSummary(pWTyp1, R.string.pref_pref_def_wpt_typ_sum,Waypoint.getTypeRegistry().getTypeById(type).name);
                    });
                    WaypointTypeDialog.showTypeDialog(activity.getSupportFragmentManager(), "wps", false);
                }
                return true;
            });
            // The initial summary is read from settings.defaultWaypointType, while a new choice is
            // written to the profile preferences key "def_wp_typ".
            setSummary(pWTyp1, R.string.pref_pref_def_wpt_typ_sum,Waypoint.getTypeRegistry().getTypeById(Aplicacion.instance.settings.defaultWaypointType).name);
        }
        // wpt folder default
        Preference pWfol1 = findPreference("def_wp_fol");
        if (pWfol1 != null) {
            // With no stored "def_wp_fol_val", the summary uses the folder that
            // WptFolders.validFolder returns for "--@".
            setSummary(pWfol1, R.string.pref_def_fold_sum, WptFolders.getFolderName(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("def_wp_fol_val", WptFolders.validFolder("--@"))));
            pWfol1.setOnPreferenceClickListener(preference -> {
                final String[] folderIds, folderNames;
                folderIds = WptFolders.getFolderIds();
                folderNames = WptFolders.getFolderNames();
                // selected
                final String folderSel = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("def_wp_fol_val", WptFolders.validFolder("--@"));
                // This stays -1, leaving no row checked, when the stored id matches none of
                // folderIds; for example, ids ["a","b"] with stored "c" gives -1.
                int selectedInt = -1;
                if (folderSel != null) {
                    for (int i = 0; i < folderIds.length; i++) {
                        if (folderIds[i].equals(folderSel)) {
                            selectedInt = i;
                            break;
                        }
                    }
                }
                // folderIds and folderNames are read as parallel arrays: the tapped index picks
                // both the id to store and the name to show.
                AlertDialogWrapper dFolW = new AlertDialogWrapper.Builder(getContext())
                    .setTitleRes(R.string.select_folder)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("def_wp_fol_val", "---").apply();
                            setSummary(pWfol1, R.string.pref_def_fold_sum, WptFolders.getFolderName("---"));

                    })
                    .setPositiveButton(R.string.ok, null)
                    .setItems(folderNames, (dialog, which) -> {
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("def_wp_fol_val", folderIds[which]).apply();
                            setSummary(pWfol1, R.string.pref_def_fold_sum, folderNames[which]);
                    })
                    .setCheckedItem(selectedInt)
                    .create();
            dFolW.styleAndShow();
                return true;
            });
        }

    }
}
