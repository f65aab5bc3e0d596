/*
 * Lists the stored settings profiles and lets the user switch to, create, delete, export, import
 * or restore them. The names come from ProfileManager in setupContent, and the row at position 0
 * is treated as the default profile with a shorter option list. A row click stores selectedIndex,
 * which the option and delete dialogs read back later, and showOptionsDialog routes each dialog by
 * an integer selector. Imports and restores run on the worker pool behind a progress dialog.
 * Switching the active profile sets profilesChanged, and leaving with back then reloads the
 * session and restarts the app from its launcher activity.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.AlertBuilder;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.ListDialogBuilder;
import unnamed.MediaPathResolver;
import unnamed.ProfileManager;
import unnamed.ProfileUtils;
import unnamed.ShowcaseViews;

public class ActivityProfiles extends ActivityGenericList {

  /**
   * Theme text colour, resolved in onCreate, used for rows that are neither the first nor the
   * active profile.
   */
  public static int textColor;
  public final View.OnClickListener itemClickListener = this::onProfileClicked;
  /**
   * Set by loadProfile and by deleting the active profile; read only by onBackPressed to decide
   * whether to restart.
   */
  public boolean profilesChanged;
  /**
   * Raw list of profile name strings; index 0 is handled as the default profile.
   */
  public ArrayList profileNames;
  /**
   * Row last clicked; it must stay valid across the option and confirmation dialogs, so deletion
   * re-checks it against the list size.
   */
  public int selectedIndex;

  private void showOptionsDialog(int which) {
    // 999 comes from clicking any row but the first, 1999 from the first row, 99 from the
    // new-profile menu item and 54 from the delete option.
    if (which == 999) {
      new ListDialogBuilder().show(this, (dialog1, selectedOption) -> onProfileOptionSelected(dialog1, selectedOption), R.array.entries_list_perfil_opt, getString(R.string.options));
    } else if (which == 1999) {
      // Every choice in this list loads the default profile, because loadDefaultProfile ignores
      // which item was picked.
      new ListDialogBuilder().show(this, (dialog, selectedOption) -> loadDefaultProfile(dialog, selectedOption), R.array.entries_list_perfil_opt2, getString(R.string.options));
    } else if (which == 99) {
      View view = View.inflate(this, R.layout.dialog_crear_perfil, null);
      new DialogFactory.Builder(this)
          .setCustomView(view)
          .setConfirmButtonRes(R.string.aceptar, (dialog, which2) -> onNewProfileConfirmed(view, dialog, which2))
          .setTitleRes(R.string.new_profile)
          .setCancelButtonRes(R.string.cancel, null)
          .create()
          .show();
    } else if (which == 54 && selectedIndex > -1 && profileNames.size() > selectedIndex) {
      // Only reached when selectedIndex still points inside the list; otherwise the delete request
      // is dropped.
      String message = getString(R.string.perfiles) + ": " + profileNames.get(selectedIndex) + "\n\n" + getString(R.string.confirma_borrado);
      new AlertBuilder(this, 3)
          .setTitleText(getString(R.string.delete))
          .setContentText(message)
          .showCancelButton(true)
          .setCancelButton(getString(R.string.no), this::onDeleteCancelled)
          .setConfirmButton(getString(R.string.yes), this::onDeleteConfirmed)
          .show();
    }
  }

  public final void onNewProfileConfirmed(View view, DialogInterface dialog, int which) {
    EditText editTxt = view.findViewById(R.id.editText1);
    RadioButton radio2 = view.findViewById(R.id.radio2);
    RadioButton radio1 = view.findViewById(R.id.radio1);
    // The second radio copies the current profile, the first makes a blank one, and with neither
    // selected the built-in defaults are copied; createProfile tests them in that order.
    createProfile(editTxt.getText().toString(), radio2.isChecked(), radio1.isChecked());
  }

  private void onDeleteCancelled(AlertBuilder dialog) {
    dialog.dismissWithAnimation();
    refresh();
  }

  private void onDeleteConfirmed(AlertBuilder dialog) {
    dialog.dismissWithAnimation();
    // Bounds are checked again before deleting, as at dialog creation.
    if (selectedIndex > -1 && profileNames.size() > selectedIndex) {
      deleteProfile((String) profileNames.get(selectedIndex));
      refresh();
    }
  }

  private void showHelpShowcase() {
    uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
    sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
    String dismissLabel = getString(R.string.exit2);
    String nextLabel = getString(R.string.next);
    sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, findViewById(R.id.menu_new_prof), getString(R.string.h_profiles)));
    sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, findViewById(R.id.menu_new_prof), getString(R.string.h_profiles2)));
    sequence.addSequenceItem(findViewById(R.id.menu_new_prof), getString(R.string.h_new_prof), nextLabel, dismissLabel);
    sequence.addSequenceItem(findViewById(R.id.menu_refresh_prof), getString(R.string.h_refresh_prof), nextLabel, dismissLabel);
    sequence.start();
  }

  public final void createProfile(String name, boolean copyCurrent, boolean blankProfile) {
    // Empty names and names already listed (exact, case-sensitive match) are rejected with a toast
    // before anything is written.
    if (name == null || name.isEmpty()) {
      safeToast(R.string.error_falta_titulo, 3);
      return;
    }
    if (profileNames.contains(name)) {
      safeToast(R.string.perfil_existe, 3);
      return;
    }

    boolean created;
    if (copyCurrent) {
      // The first argument is the source profile: the current one, null for a blank profile, or
      // the default preferences.
      created = ProfileManager.createProfile(Aplicacion.instance.settings.profileName, name);
    } else if (blankProfile) {
      created = ProfileManager.createProfile(null, name);
    } else {
      created = ProfileManager.createProfile("om_default_preferences", name);
    }

    if (created) {
      refresh();
    } else {
      safeToast(R.string.perfil_creado_err, 3);
    }
  }

  public final void deleteProfile(String name) {
    if (ProfileManager.deleteProfile(name)) {
      safeToast(R.string.perfil_borrado, 1);
    } else {
      safeToast(R.string.perfil_borrado_ko, 3);
    }
    // Deleting the active profile switches to the default one through setProfile(null) and marks a
    // restart for back navigation.
    if (name.equals(Aplicacion.instance.settings.profileName)) {
      ProfileUtils.setProfile(null);
      profilesChanged = true;
    }
    refresh();
  }

  public final void showImportDialog() {
    new DialogWrapper.DialogBuilder(this)
        .setTheme(3)
        .setMessage(R.string.import_profile)
        .setPositiveButton(R.string.ok, (dialog, which) -> onImportFromFilePicked(dialog, which))
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
  }

  public final void showImportOptions(final Uri profileUri) {
    new DialogWrapper.DialogBuilder(this)
        .setTheme(3)
        .setMessage(getString(R.string.import_profile2, Aplicacion.instance.settings.profileName))
        .setPositiveButton(R.string.create, (dialog, which) -> onImportCreateSelected(profileUri, dialog, which))
        .setNegativeButton(R.string.add, (dialog, which) -> onImportAddSelected(profileUri, dialog, which))
        .create()
        .show();
  }

  public final void importProfileAsync(final Uri profileUri, final boolean addMissingOnly) {
    // importProfile dismisses this dialog once the import call returns.
    displayProgressDialog(getString(R.string.proceso_largo), null, false);
    Aplicacion.instance.getWorkerPool().execute(() -> importProfile(profileUri, addMissingOnly));
  }

  public final void onImportFromFilePicked(DialogInterface dialog, int which) {
    openFilePicker();
  }

  public final void onImportCreateSelected(Uri profileUri, DialogInterface dialog, int which) {
    importProfileAsync(profileUri, false);
  }

  public final void onImportAddSelected(Uri profileUri, DialogInterface dialog, int which) {
    importProfileAsync(profileUri, true);
  }

  public final void importProfile(final Uri profileUri, final boolean addMissingOnly) {
    // addMissingOnly is true from the Add button and false from Create in showImportOptions.
    ProfileUtils.importProfileAsync(profileUri, null, addMissingOnly);
    dismissProgressDialog();
    safeToast(R.string.import_ok, 1);
    // This runs on the worker pool, so the list refresh is posted to the UI thread.
    runOnUiThread(this::refresh);
  }

  public final void onProfileClicked(View view) {
    // The tag is the position set in bindItem.
    selectedIndex = (int) view.getTag();
    // the first entry is the default profile
    if (selectedIndex == 0) {
      showOptionsDialog(1999);
    } else {
      showOptionsDialog(999);
    }
  }

  public final void onProfileOptionSelected(DialogInterface dialog, int selectedOption) {
    // Options by index: 0 loads the profile, 1 asks to delete it, and any other index exports it.
    if (selectedOption == 0) {
      loadProfile((String) profileNames.get(selectedIndex));
    } else if (selectedOption == 1) {
      showOptionsDialog(54);
    } else {
      exportProfile((String) profileNames.get(selectedIndex));
    }
  }

  @Override
  public void bindItem(int position, View convertView, GenericViewHolder holder) {
    String name = (String) profileNames.get(position);
    // Both internal default names are shown as the localized default-profile label.
    if ("default".equals(name) || "om_default_preferences".equals(name)) {
      name = Aplicacion.instance.getString(R.string.deff_prof);
    }
    TextView tv_tipo = convertView.findViewById(R.id.Tv_tipo);
    // Colour precedence: the first row is red whatever it holds, then green for the active
    // profile, else the theme colour.
    if (position == 0) {
      tv_tipo.setTextColor(Color.RED);
    } else if (name.equals(Aplicacion.instance.settings.profileName)) {
      tv_tipo.setTextColor(Color.GREEN);
    } else {
      tv_tipo.setTextColor(textColor);
    }
    tv_tipo.setText(name);
    convertView.setTag(position);
    convertView.setOnClickListener(itemClickListener);
  }

  @Override
  public int getDataCount() {
    return profileNames.size();
  }

  public final void exportProfile(String name) {
    ProfileUtils.exportProfileAsync(ProfileUtils.getProfilePrefs(name), name);
  }

  @Override
  public void removeItem(int position) {
    // Out-of-range positions are ignored; in range, the profile is deleted straight away, without
    // the confirmation the option menu shows.
    if (position >= 0 && position < profileNames.size()) {
      deleteProfile((String) profileNames.get(position));
    }
  }

  @Override
  public void setupContent(Bundle savedInstanceState) {
    profileNames = ProfileManager.getProfileNames();
  }

  @Override
  public int getItemLayoutId() {
    return R.layout.generic_tv_list;
  }

  @Override
  public String getActionBarTitle() {
    return getString(R.string.perfiles);
  }

  public final void loadDefaultProfile(DialogInterface dialog, int which) {
    loadProfile(null);
  }

  public final void refreshProfilesAsync() {
    displayProgressDialog(getString(R.string.proceso_largo), null, false);
    // restorePreferences runs on the worker pool.
    Aplicacion.instance.getWorkerPool().submit(this::restorePreferences);
  }

  public final void restorePreferences() {
    // Backup runs whether or not the import succeeded, but the list is redrawn only on success.
    boolean ok = ProfileManager.importProfiles(false);
    ProfileManager.backupProfiles();
    dismissProgressDialog();
    if (ok) {
      safeToast(R.string.pref_restored_ok, 1);
      runOnUiThread(() -> refreshList());
    } else {
      safeToast(R.string.pref_restored_ko, 3);
    }
  }

  public final void refreshList() {
    // Keeps the posted refresh from running after the activity is gone.
    if (!destroyed && !isFinishing()) {
      refresh();
    }
  }

  public final void loadProfile(String name) {
    // When the chosen profile is already active, nothing happens, not even the toast;
    // loadDefaultProfile passes null here.
    if (ProfileUtils.isDifferentProfile(name)) {
      ProfileUtils.setProfile(name);
      safeToast(R.string.perfil_cargado, 1);
      refresh();
      profilesChanged = true;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inf = getMenuInflater();
    inf.inflate(R.menu.perfiles_l, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (profileNames != null) {
      profileNames.clear();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // Home goes through onBackPressed so a changed profile still triggers the restart.
      onBackPressed();
      return true;
    }
    if (itemId == R.id.menu_help) {
      showHelpShowcase();
    } else if (itemId == R.id.menu_new_prof) {
      showOptionsDialog(99);
    } else if (itemId == R.id.menu_refresh_prof) {
      refreshProfilesAsync();
    } else if (itemId == R.id.menu_import_prof) {
      showImportDialog();
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public final void openFilePicker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Single document of any MIME type; the .profile check happens in onActivityResult.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    intent.setType("*/*");
    intent.putExtra("android.content.extra.SHOW_ADVANCED", false);
    try {
      startActivityForResult(intent, 888);
    } catch (Exception e) {
      // When no app can handle the picker intent, a generic error toast is shown.
      safeToast(R.string.error);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick or an empty result does nothing.
    if (resultCode != RESULT_OK || data == null) {
      return;
    }

    Uri profileUri;
    ClipData clipData = data.getClipData();
    if (clipData != null) {
      profileUri = null;
      // When clip data is present, the URI of its last item is kept.
      for (int i = 0; i < clipData.getItemCount(); i++) {
        profileUri = clipData.getItemAt(i).getUri();
      }
    } else {
      profileUri = data.getData();
    }

    if (profileUri == null) {
      return;
    }

    String name = MediaPathResolver.getFileName(this, profileUri);
    // Only names ending exactly in ".profile" (case-sensitive) go on to the import options;
    // anything else is dropped without a message.
    if (name == null || !name.endsWith(".profile")) {
      return;
    }

    showImportOptions(profileUri);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // super has already finished the activity; when a profile changed, the session is reloaded and
    // the launcher activity is started in a fresh task that replaces the old one.
    if (profilesChanged) {
      // relaunch the app so the changed profile is applied
      Aplicacion.instance.reloadSession(true);
      Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
      if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    } else {
      setResult(RESULT_CANCELED);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = getTheme();
    // resourceId is used, so myTextColor must point to a colour resource; an inline colour value
    // leaves it 0 and getColor then throws.
    theme.resolveAttribute(R.attr.myTextColor, typedValue, true);
    int colorRes = typedValue.resourceId;
    textColor = getResources().getColor(colorRes);
  }
}
