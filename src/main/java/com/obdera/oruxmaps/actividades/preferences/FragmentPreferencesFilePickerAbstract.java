/*
 * Base for preference screens whose entries hold folder paths and are edited through pickers
 * instead of text dialogs. Subclasses supply the XML and attach changeFolderListener (directory
 * chooser starting at the current value) or changeFolderListener2 (pick a storage volume, then
 * optionally a subfolder) to their entries. The clicked key is kept in tipo, which is saved across
 * recreation because results come back later through onActivityResult. That method writes the
 * chosen path into the matching EditTextPreference, refuses bare volume roots, requests
 * document-tree access when the folder is not writable, and reports the change through the
 * onFileSelected hook.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiFileChooserActivity;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.List;

import unnamed.AlertDialogWrapper;
import unnamed.DialogWrapper;
import unnamed.SafFileHelper;

import static unnamed.AppConstants.*;

public abstract class FragmentPreferencesFilePickerAbstract extends FragmentPreferencesAbstract
{
    /**
     * Request code whose OK result only marks hayCambios.
     */
    final static int ACTIVITY_CHANGES = 434;
    /**
     * Key of the preference that started the latest pick; onActivityResult and the volume dialog
     * use it to find the preference to update.
     */
    String tipo;



    /**
     * Both listeners are held in fields so onDisplayPreferenceDialog can recognise them by
     * identity.
     */
    final Preference.OnPreferenceClickListener changeFolderListener = preference -> launchIntent(preference);


    final Preference.OnPreferenceClickListener changeFolderListener2 = preference -> selectIntExt(preference);


    public abstract int getXmlResource();

    public abstract void goPreferences();

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tipo", tipo);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        if (savedInstanceState != null) {
            // tipo is restored before the XML is loaded so a result arriving after recreation
            // still finds its preference.
            tipo = savedInstanceState.getString("tipo");
        }
        this.setPreferencesFromResource(this.getXmlResource(),rootKey);
        // Runs after the XML is loaded, so subclasses can find preferences and attach listeners
        // there.
        goPreferences();
    }





    /**
     * Hook called after a folder value is written, with the key, new path and previous text; the
     * default does nothing, and every call shown passes false for changed.
     */
    public void onFileSelected(String key, String newValue, String oldValue, boolean changed) {
    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // An EditTextPreference would otherwise open its text-edit dialog on click; entries driven
        // by a folder listener skip it so only the picker appears.
        if (preference.getOnPreferenceClickListener()==changeFolderListener
        ||preference.getOnPreferenceClickListener()==changeFolderListener2 )
            return; // just a trick to avoid going inside the dialog
        else
            super.onDisplayPreferenceDialog(preference);
    }

    private boolean launchIntent(Preference preference){

        Intent intent = new Intent(getActivity(), MiFileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode,
                IFileProvider.FilterMode.DirectoriesOnly);
        this.tipo= preference.getKey();
        try {
            String p = null;
            // Any exception, including a ClassCastException when the preference is not an
            // EditTextPreference, makes the chooser start at the app's storage directory instead.
            p = ((EditTextPreference) preference).getText();
            intent.putExtra("rootpath", (Parcelable) new LocalFile(p));
        } catch (Exception e) {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getStorageDir()));
        }
        // Request code 0 is handled like 49 in onActivityResult.
        this.startActivityForResult(intent, 0);
        return true;
    }

    private boolean notAllowed(String path) {

        // Each external files path is cut at "/Android/" to its volume root and compared with the
        // chosen path; File normalisation drops a trailing separator, so "/storage/emulated/0/"
        // matches the root taken from "/storage/emulated/0/Android/data/x/files".
        String pathToTest = new File(path).getAbsolutePath();
        for (String s : SafFileHelper.getExternalFilesDirPaths(Aplicacion.instance)) {
            int pos = s.indexOf("/Android/");
            if (pos > -1) {
                s = s.substring(0, pos);
            }
            if (pathToTest.equals(s))
                return true;
        }
        return false;
    }


    private boolean selectIntExt(Preference preference) {
        String items[] = SafFileHelper.getExternalFilesDirPaths(Aplicacion.instance);
        this.tipo= preference.getKey();
        // With several volumes the user picks one and the value is written at once before the
        // subfolder offer; with one volume nothing is written until a subfolder is chosen.
        if (items.length > 1) {

            new AlertDialogWrapper.Builder(getActivity())
                    .setItems(items,
                            (dialog, which) -> {

                                // The default folder suffix is appended directly with no separator
                                // added; unknown keys add nothing.
                                String newDir = items[which]+getDefaultFolder(this.tipo);
                                EditTextPreference dirPref = (EditTextPreference) getPreferenceScreen().findPreference(tipo);
                                if (dirPref!=null) {
                                    String old = dirPref.getText();
                                    dirPref.setText(newDir);
                                    onFileSelected(tipo, newDir, old, false);
                                    selectSubfolder(newDir);
                                }
                            })
                    .setTitle(getString(R.string.selec_dev))
                    .create().styleAndShow();


        } else {
            selectSubfolder(items[0]+getDefaultFolder(this.tipo));
        }
        return true;
    }


    private void selectSubfolder(String newDir) {
        new DialogWrapper.DialogBuilder(getActivity())
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                    Intent intent2 = new Intent(getActivity(), MiFileChooserActivity.class);
                    intent2.putExtra(FileChooserActivity._FilterMode,
                            IFileProvider.FilterMode.DirectoriesOnly);
                    // Root browsing is allowed only when no storage migration is pending.
                    intent2.putExtra("allow_root", !Aplicacion.instance.isStorageMigrationNeeded());
                    try {
                        intent2.putExtra("rootpath", (Parcelable) new LocalFile(newDir));
                    } catch (Exception e) {
                        intent2.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getStorageDir()));
                    }
                    // Request code 49 routes the chosen subfolder through the same result handling
                    // as the plain chooser.
                    startActivityForResult(intent2, 49);

                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(getString(R.string.selec_dev))
                .setMessage(getString(R.string.sel_subf, newDir))
                .create().show();
    }

    private void showAuth(){
        new DialogWrapper.DialogBuilder(getActivity())
                .setTheme(1)
                .setMessage(getString(R.string.auth_sd) + " " + getString(R.string.auth_sd3))
                .setPositiveButton(getString(R.string.auth), (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The persistable grant flag allows onActivityResult to keep the tree
                    // permission across restarts.
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(intent, 42);
                    } catch (Exception e) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.no_activity, Toast.LENGTH_LONG, 3);
                    }
                }).setNegativeButton(getString(R.string.no), null).create().show();
    }

    private String getDefaultFolder(String key) {
        switch (key) {
            case "dir_routes":
                return ROUTES_FOLDER;
            case "dir_cursor":
                return CURSOR_FOLDER;
            case "dir_styles":
                return STYLES_FOLDER;
            case "dir_calibration":
                return CALIBRATION_FOLDER;
            case "dir_over":
                return OVER_FOLDER;
            case "dir_r_pa":
                return R_PA_FOLDER;
            case "dir_customwpts":
                return CUSTOMWPTS_FOLDER;
            case "dir_dem":
                return DEM_FOLDER;
            case "dir_fotos":
                return PHOTOS_FOLDER;
            case "dir_caches":
                return CACHES_FOLDER;
            case "dir_calibration2":
                // Both calibration keys share one default folder.
                return CALIBRATION_FOLDER;
            default:
                return "";

        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result leaves every preference untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 42:{
            Uri treeUri = data.getData();

            try {
                // Persist access permissions.
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Read and write access to the granted tree is persisted; failure only shows a
                // toast.
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            } catch (Exception e) {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_permission, Toast.LENGTH_LONG, 3);
            }
        }
            break;
            case 0:
            case 49:
            {
             /* file chooser*/
                List<?> files = (List<?>) data
                        .getSerializableExtra("results");
                String values[] = null;
                if (files != null) {
                    values = new String[files.size()];
                    int i = 0;
                    for (Object o : files) {
                        values[i++] = ((File) o).getAbsolutePath();
                        // Only the first chosen file is used; the rest of the array stays null,
                        // and only index 0 is read.
                        break; // just get first
                    }
                }
                if (values != null && values.length > 0 && this.tipo != null)
                {
                    String newDir = values[0];
                    // A trailing separator is appended so stored folder values end with a
                    // separator.
                    newDir = newDir + File.separator;
                    EditTextPreference dirPref = (EditTextPreference) getPreferenceScreen().findPreference(tipo);
                    if (dirPref != null) {

                        if (notAllowed(newDir)) {
                            Aplicacion.instance.showToastResourceOnMain(R.string.err_no_writable3, Toast.LENGTH_LONG, 3);
                            // A volume root is refused before anything is written, so the previous
                            // value stays.
                            break;
                        }

                        String old = dirPref.getText();
                        dirPref.setText(newDir);
                        // The path is saved even when not writable; the user is then asked to
                        // grant document-tree access for it.
                        if (!SafFileHelper.canCreateIn(Aplicacion.instance, new File(newDir))) {
                            showAuth();
                        }

                        onFileSelected(tipo, newDir, old, false);
                    }
                }
            }
            break;
            case ACTIVITY_CHANGES:
                // Only flags that something changed; no preference is touched here.
                this.hayCambios = true;
                break;
        }
    }


}
