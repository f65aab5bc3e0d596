/*
 * Builds the track preference screen from the lite or full XML, chosen by settings.liteUi, then
 * wires its entries in goPreferences. Click handlers open dialogs that warn, remove duplicate
 * tracks or restore one of two database backups, and the database work runs on the application's
 * worker pool rather than on the UI thread. The tr_tmb list and the default-folder picker keep
 * their real values in the active profile's preferences, as a long map id and a folder id, and
 * translate between those ids and the labels shown. A result for ACTIVITY_DOWN that carries a true
 * "down" extra closes the host activity.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.preferences.ListPreferenceMultiSelectX;
import com.obdera.oruxmaps.misviews.preferences.MyListPreferenceX;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.AppConstants;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.AlertDialogWrapper;
import unnamed.MapSource;
import unnamed.ProfileUtils;
import unnamed.TileLayerProvider;
import unnamed.TrackDbUtils;
import unnamed.WptFolders;

public class FragmentPreferencesTracks extends FragmentPreferencesAbstract {
    private static final int ACTIVITY_DOWN = 976;

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_DOWN) {
            // Only a returned Intent with a true "down" boolean closes the host activity; a null
            // Intent or a missing extra leaves it open.
            if (data != null && data.getBooleanExtra("down", false)) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The lite XML may omit some keys, which is why every findPreference result in
        // goPreferences is null-checked before use.
        setPreferencesFromResource(Aplicacion.instance.settings.liteUi ?
                R.xml.preferences_tracks_lite : R.xml.preferences_tracks, rootKey);
        goPreferences();

    }

    private void goGH() {
    }

    /**
     * Shows a dialog with one checkbox per backup file in the database folder, then restores the
     * chosen file on the worker pool when OK is pressed.
     */
    private void restoreBackup() {
        View vista = View.inflate(getContext(), R.layout.rest_bkup, null);
        CheckBox cb1 = vista.findViewById(R.id.cb_1);
        CheckBox cb2 = vista.findViewById(R.id.cb_2);
        File file = new File(Aplicacion.instance.getStorageDir() + AppConstants.DB_FOLDER,
                "oruxmapstracks.db" + ".backup");
        File file2 = new File(Aplicacion.instance.getStorageDir() + AppConstants.DB_FOLDER,
                "oruxmapstracks.db" + ".backup2");
        DateFormat df = DateFormat.getDateInstance();
        // A missing or empty backup disables its checkbox so it cannot be ticked. An existing one
        // gets a label with its number, modification date and size in MiB to one decimal, e.g.
        // 5,767,168 bytes / 1,048,576 = 5.5.
        if (file.exists() && file.length() > 0) {
            cb1.setText(getString(R.string.backup_txt,
                    "1",
                    df.format(new Date(file.lastModified())),
                    String.format(Locale.getDefault(), "%.1f", (double) file.length() / (1024 * 1024))));
        } else cb1.setEnabled(false);
        if (file2.exists() && file2.length() > 0) {
            cb2.setText(getString(R.string.backup_txt,
                    "2",
                    df.format(new Date(file2.lastModified())),
                    String.format(Locale.getDefault(), "%.1f", (double) file2.length() / (1024 * 1024))));
        } else cb2.setEnabled(false);
        new DialogFactory.Builder(getContext())
                .setCustomView(vista)
                .setTitleRes(R.string.rest_bkup)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> Aplicacion.instance.getWorkerPool().execute(() -> {
                    String backupPath = null;
                    // Backup 1 takes precedence when both boxes are ticked. With neither ticked,
                    // backupPath stays null and is passed on as null. The boxes are read on the
                    // worker thread after OK is clicked.
                    if (cb1.isChecked()) {
                        backupPath = file.getAbsolutePath();
                    } else if (cb2.isChecked()) {
                        backupPath = file2.getAbsolutePath();
                    }
                    TrackDbUtils.restoreBackup(backupPath);
                }))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    public void goPreferences() {
        EditTextPreference distancePref = findPreference("app_autodist");
        if (distancePref != null) {
            distancePref.setDialogTitle(getString(R.string.dist) + " (" + Aplicacion.instance.settings.distanceUnit + ")");
        }
        Preference distanceToRemovePoints = findPreference("op_graphh");
        if (distanceToRemovePoints != null)
            distanceToRemovePoints.setOnPreferenceClickListener(preference -> {
                new DialogWrapper.DialogBuilder(getContext())
                        .setTheme(3)
                        .setMessage(R.string.warn_grapp_off)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
                return true;
            });
        Preference removeDupl = findPreference("rem_dupl_tk");
        if (removeDupl != null)
            removeDupl.setOnPreferenceClickListener(preference -> {
                View view = View.inflate(getContext(), R.layout.rem_dupl, null);
                CheckBox ck = view.findViewById(R.id.cb_sic);
                // The checkbox state is read when OK is pressed and handed to removeDuplicates on
                // the worker pool; Cancel does nothing.
                new DialogFactory.Builder(getContext())
                        .setCustomView(view)
                        .setTitleRes(R.string.remove_dupl)
                        .setConfirmButtonRes(R.string.ok, (dialog, which) -> Aplicacion.instance.getWorkerPool().execute(() -> TrackDbUtils.removeDuplicates(ck.isChecked())))
                        .setCancelButtonRes(R.string.cancel, null)
                        .create()
                        .show();
                return true;
            });
        Preference restBkup = findPreference("rest_bkup");
        if (restBkup != null)
            restBkup.setOnPreferenceClickListener(preference -> {
                restoreBackup();
                return true;
            });
        // Offers only ONLINE, WMS and WMTS maps, plus a default entry at index 0. The list values
        // are map codes, while the profile key "_d_m_fsm" stores the matching timestamp from ids,
        // so the two are translated by array index; ids[0] = -1 stands for the default entry.
        MyListPreferenceX savedMap = findPreference("tr_tmb");
        if (savedMap != null) {
            // A missing key reads as -1, which equals ids[0], so selected stays 0 and the default
            // entry is shown.
            long _default = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getLong("_d_m_fsm", -1);
            ArrayList<MapSource> mapSources = Aplicacion.instance.logger.getMaps();
            ArrayList<MapSource> onlineMaps = new ArrayList<>();
            for (MapSource mapSource : mapSources) {
                if (mapSource.getMapType().equals(MapSource.MapType.ONLINE) ||
                        mapSource.getMapType().equals(MapSource.MapType.WMS) ||
                        mapSource.getMapType().equals(MapSource.MapType.WMTS)) {
                    onlineMaps.add(mapSource);
                }
            }
            if (!onlineMaps.isEmpty()) {
                String[] entries = new String[onlineMaps.size() + 1];
                entries[0] = getString(R.string.default_map);
                long[] ids = new long[onlineMaps.size() + 2];
                ids[0] = -1;
                int selected = 0;
                // Example: online maps with timestamps 100 and 200 and a stored 200 give entries
                // [default, code1, code2], ids starting [-1, 100, 200] and selected = 2.
                for (int i = 1; i < entries.length; i++) {
                    MapSource mapSource = onlineMaps.get(i - 1);
                    entries[i] = mapSource.getCode();
                    ids[i] = mapSource.getTimestamp();
                    if (_default == ids[i]) {
                        selected = i;
                    }
                }
                savedMap.setEntries(entries);
                // The values are the codes themselves, so if two maps share a code, the change
                // listener below resolves the choice to the first of them.
                savedMap.setEntryValues(entries);
                savedMap.setOnPreferenceChangeListener((preference, o) -> {
                    for (int i = 0; i < entries.length; i++) {
                        if (o.equals(entries[i])) {
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putLong("_d_m_fsm", ids[i]).apply();
                            TileLayerProvider.getInstance().reinit();
                            break;
                        }
                    }
                    // Returns true even without a match, so the list still persists the chosen
                    // value; the tile provider is reinitialised only after a matched id was saved.
                    return true;
                });
                // Sets the shown choice from the id in profile prefs, overriding whatever value
                // the list itself had persisted.
                savedMap.setValue(entries[selected]);
            } else {
                savedMap.setEnabled(false);
            }
        }
        Preference defFolder = findPreference("def_tk_fol");
        if (defFolder != null) {
            // The summary shows the name of the stored folder id, falling back to
            // WptFolders.validFolder("--@") when the key is absent.
            setSummary(defFolder, R.string.pref_def_tk_fold_sum, WptFolders.getFolderName(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("def_tk_fol_val", WptFolders.validFolder("--@"))));
            defFolder.setOnPreferenceClickListener(preference -> {
                final String[] mFolders = WptFolders.getFolderIds();
                final String[] mFoldersText = WptFolders.getFolderNames();
                String folS = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("def_tk_fol_val", WptFolders.validFolder("--@"));
                // Stays -1 when the stored id is not in the current folder list, so no item is
                // pre-checked.
                int selected = -1;
                if (folS != null) {
                    for (int i = 0; i < mFolders.length; i++) {
                        if (mFolders[i].equals(folS)) {
                            selected = i;
                            break;
                        }
                    }
                }
                new AlertDialogWrapper.Builder(getContext())
                        .setTitleRes(R.string.select_folder)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("def_tk_fol_val", "---").apply();
                            setSummary(defFolder, R.string.pref_def_tk_fold_sum, WptFolders.getFolderName("---"));
                        })
                        .setPositiveButton(R.string.ok, null)
                        .setItems(mFoldersText, (dialog, which) -> {
                            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("def_tk_fol_val", mFolders[which]).apply();
                            setSummary(defFolder, R.string.pref_def_tk_fold_sum, mFoldersText[which]);
                        })
                        .setCheckedItem(selected)
                        .create()
                        .styleAndShow();
                return true;
            });
        }
        if (getActivity().getIntent().getBooleanExtra("gh", false)) {
            goGH();
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A ListPreferenceMultiSelectX gets a custom dialog fragment keyed by the preference's
        // key, linked back to this fragment and shown under the tag "LOG". Any other type falls
        // back to the default preference dialog.
        ListPreferenceMultiSelectX.CustomDialog dialogFragment = null;
        if (preference instanceof ListPreferenceMultiSelectX) {
            dialogFragment = new ListPreferenceMultiSelectX.CustomDialog();
            Bundle bundle = new Bundle();
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "LOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

    }
}
