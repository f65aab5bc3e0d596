/*
 * Manages the user-defined waypoint types, meaning registry entries whose type field is 2.
 * setupContent copies them into tipos and sets nextId above the highest iconIndex in use; bindItem
 * draws each row, and tapping a row opens an options list to edit, attach a form or delete.
 * Additions and edits change only the in-memory list and set dirty, while deletions also call
 * deleteTipo on the worker pool right away. Choosing an image leaves the editor dialog, keeps its
 * pending values in fields that survive instance-state saving, and reopens the dialog from
 * onActivityResult. Leaving through the home button writes the list to customwpts.txt on a worker
 * thread, but only when dirty is set.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AlertBuilder;
import unnamed.AppConstants;
import unnamed.BitmapUtils;
import unnamed.CustomWptReader;
import unnamed.DialogFactory;
import unnamed.ListDialogBuilder;
import unnamed.MediaPathResolver;
import unnamed.ShowcaseViews;
import unnamed.StorageUris;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.WaypointIcon;

public class ActivityWptTiposManager extends ActivityGenericList {
    /**
     * Set by every add, edit, delete or form change; saveAndExit writes the file only when it is
     * true.
     */
    public boolean dirty;

    public final ArrayList tipos = new ArrayList();
    /**
     * Smallest id given to a new type. setupContent raises it past any existing user type, and
     * each new type increments it.
     */
    public int nextId = 50000;
    /**
     * Index into tipos of the last tapped row, read from the row's view tag. The options, delete
     * and form-result paths all act on it.
     */
    public int selectedPos;
    public final android.view.View.OnClickListener itemClickListener = this::onItemClick;
    /**
     * tipoName through tipoId hold the editor dialog's contents while an image picker is open, so
     * the dialog can be rebuilt with them afterwards.
     */
    public String tipoName;
    public String tipoMsg;
    public String imageUrl;
    public boolean editMode;
    public int tipoId;

    /**
     * With changes pending, the file is written on a worker thread behind a progress dialog, and
     * finishSave closes the screen on the UI thread; otherwise the screen closes at once.
     */
    private void saveAndExit() {
        if (this.dirty) {
            displayProgressDialog(this.getString(R.string.proceso_largo), null, false);
            this.aplicacion.getWorkerPool().execute(this::saveInBackground);
        } else {
            finish();
        }
    }

    /**
     * Removes a type by its iconIndex.
     */
    public static void deleteTipo(WaypointIcon tipo) {
        TrackRepository.removeAt(tipo.iconIndex);
    }

    private void finishSave() {
        dismissProgressDialog();
        finish();
    }

    /**
     * The tag is the row position set in bindItem.
     */
    private void onItemClick(View v) {
        this.selectedPos = ((Integer)v.getTag()).intValue();
        showItemOptions(98);
    }

    /**
     * The bounds check guards against a stale selectedPos. Removal from the repository runs in the
     * background while the list and screen update at once.
     */
    private void confirmDelete(AlertBuilder dialog) {
        dialog.close();
        if (selectedPos >= 0 && selectedPos < tipos.size()) {
            WaypointIcon tipo = (WaypointIcon) tipos.get(selectedPos);
            Aplicacion.instance.getWorkerPool().submit(() -> {
                deleteTipo(tipo);
            });
            this.dirty = true;
            tipos.remove(selectedPos);
            this.refresh();
        }
    }

    /**
     * 98 shows the options for the selected type; 99 asks to confirm deleting it.
     */
    private void showItemOptions(int type) {
        if (type == 98) {
            final WaypointIcon tipo = (WaypointIcon) tipos.get(selectedPos);
            String[] options = getResources().getStringArray(this.aplicacion.settings.liteUi ? R.array.opts_wpt_tipo_lite : R.array.opts_wpt_tipo);
            // When the type already has a form, the second option's label changes to the edit-form
            // text.
            if (!this.aplicacion.settings.liteUi && tipo.getRemoteUrl() != null) {
                options[1] = getString(R.string.edit_form);
            }

            new ListDialogBuilder()
                    .show(this, (dialog, which) -> onOptionSelected(tipo, dialog, which), options, this.getString(R.string.options));
        } else {
            if (type == 99) {
                (new AlertBuilder(this, 3)).setTitleText(getString(R.string.delete)).setContentText(getString(R.string.confirma_borrado))
                        .showCancelButton(true).setCancelButton(getString(R.string.no), AlertBuilder::close).setConfirmButton(getString(R.string.yes), this::confirmDelete).show();
            }
        }
    }

    private void showHelpTour() {
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
        String exit = getString(R.string.exit2);
        String next = getString(R.string.next);
        sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, this.findViewById((R.id.menu_new_tipo)), getString(R.string.h_wpt_tipos)));
        sequence.addSequenceItem(this.findViewById(R.id.menu_new_tipo), this.getString(R.string.h_new_tipo), next, exit);
        sequence.start();
    }

    /**
     * Writes the whole tipos list to baseDir plus "customwpts.txt", then refreshes the type
     * registry so the saved types are reloaded.
     */
    private void saveTiposFile() {
        (new CustomWptReader()).save(new File(Aplicacion.instance.settings.baseDir + "customwpts.txt"), tipos);
        Waypoint.getTypeRegistry().refresh();
    }

    /**
     * Runs on the worker pool; the UI thread is only used for dismissing the dialog and finishing.
     */
    public final void saveInBackground() {
        saveTiposFile();
        runOnUiThread(this::finishSave);
    }

    /**
     * The lite list has no form entry, so a lite choice at index 1 is shifted to 2. For example,
     * lite "which 1" becomes 2 and opens the delete confirmation.
     */
    public final void onOptionSelected(final WaypointIcon tipo, DialogInterface dialog, int which) {
        if (aplicacion.settings.liteUi && which == 1) {
            ++which;
        }

        switch(which) {
            case 0:
                showTipoDialog(true, tipo.iconIndex, tipo.name, tipo.label, tipo.getFilePath());
                break;
            case 1:
                // The form builder returns its result under request code 999, which
                // onActivityResult stores on the selected type.
                Intent intent = new Intent(this, ActivityFormBuilder.class);
                intent.putExtra("tipoWpt", tipo.name);
                intent.putExtra("form", tipo.getRemoteUrl());
                this.startActivityForResult(intent, 999);
                break;
            case 2:
                showItemOptions(99);
        }

    }

    /**
     * An empty name only shows an error toast. Otherwise a new type-2 icon is built from the
     * dialog text and the current imageUrl. When editing, it takes the place of the entry with the
     * same iconIndex and keeps that entry's form URL; if no entry matches, nothing changes. For a
     * new type the id passed in is nextId, which is then incremented: with nextId 50003 the type
     * gets 50003 and nextId becomes 50004.
     */
    public final void saveTipoFromDialog(EditText typedName, int id, EditText typedMsg, boolean isEdit, DialogInterface dialog, int whichButton) {
        String name = typedName.getText().toString();
        if (name.length() > 0) {
            WaypointIcon tipo = new WaypointIcon(id, 2, name, typedMsg.getText().toString(), this.imageUrl, 0.5F);
            if (isEdit) {
                WaypointIcon find = null;
                Iterator iterator = tipos.iterator();

                while(iterator.hasNext()) {
                    WaypointIcon cur = (WaypointIcon)iterator.next();
                    if (cur.iconIndex == id) {
                        find = cur;
                        break;
                    }
                }

                if (find != null) {
                    int pos = tipos.indexOf(find);
                    tipo.setRemoteUrl(find.getRemoteUrl());
                    tipos.add(pos, tipo);
                    tipos.remove(find);
                }
            } else {
                ++this.nextId;
                tipos.add(tipo);
            }

            this.dirty = true;
            this.refresh();
        }else {
            safeToast(R.string.err_type_w, 3);
        }
    }

    /**
     * The dialog is dismissed, so its current text, mode and id are stored in fields first. When
     * storage migration is needed, the system document picker opens at baseDir (request 12);
     * otherwise the file chooser opens, limited to png, jpg and svg files in any letter case
     * (request 11).
     */
    public final void pickImage(DialogFactory dialog, EditText typedName, EditText typedMsg, boolean isEdit, int id, View v) {
        dialog.dismiss();
        this.tipoName = typedName.getText().toString();
        this.tipoMsg = typedMsg.getText().toString();
        this.editMode = isEdit;
        this.tipoId = id;
        if (aplicacion.isStorageMigrationNeeded()) {
            Uri uri = Uri.parse(StorageUris.getDocumentUri(aplicacion.settings.baseDir, AppConstants.storageRoot));
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            intent.setType("*/*");
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            startActivityForResult(intent, 12);
        } else {
            Intent intent1 = new Intent(this, MiFileChooserActivity.class);
            intent1.putExtra(FileChooserActivity._FilterMode, group.pals.android.lib.ui.filechooser.services.IFileProvider.FilterMode.FilesOnly);
            intent1.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.baseDir));
            intent1.putExtra("regex_filename_filter", "(?si).*\\.(png|jpg|svg)$");
            this.startActivityForResult(intent1, 11);
        }

    }

    /**
     * Also used to rebuild the dialog after an image pick, with the saved name, message and new
     * url. imageUrl is reset to url first, so saveTipoFromDialog uses the image shown here.
     */
    public final void showTipoDialog(boolean isEdit, int id, String name, String msg, String url) {
        this.imageUrl = url;
        View v = View.inflate(this, R.layout.wpt_tipos_creator, null);
        final EditText typedName = (EditText)v.findViewById(R.id.Tv_tipo);
        if (name != null) {
            typedName.setText(name);
        }

        final EditText typedMsg = (EditText)v.findViewById(R.id.Tv_msg);
        if (msg != null) {
            typedMsg.setText(msg);
        }

        ImageView imageView = (ImageView)v.findViewById(R.id.IV_1);
        if (url != null) {
            String selectedPath;
            // A content URI is turned into a file path when the resolver can; otherwise the URI
            // itself is kept and read through the content resolver below.
            if (this.imageUrl.startsWith("content://")) {
                selectedPath = MediaPathResolver.getPath(this.getBaseContext(), Uri.parse(this.imageUrl));
                if (selectedPath != null) {
                    this.imageUrl = selectedPath;
                }
            }

            if (imageView != null && this.imageUrl != null) {
                Bitmap img = null;

                // Any read or decode error is swallowed and leaves img null, so the dialog still
                // opens, just without that preview.
                try {
                    boolean isSvg = this.imageUrl.toLowerCase().endsWith(".svg");
                    if (this.imageUrl.startsWith("content://")) {
                        try (InputStream in = this.getContentResolver().openInputStream(Uri.parse(this.imageUrl))) {
                            img = this.aplicacion.getHelper().decodeImage(in, isSvg);
                        }
                    } else {
                        try (FileInputStream in = new FileInputStream(this.imageUrl)) {
                            img = this.aplicacion.getHelper().decodeImage(in, isSvg);
                        }
                    }
                } catch (Exception e) {
                }

                Bitmap scaled = BitmapUtils.scaleToFit(img, Waypoint.iconWidth, Waypoint.iconHeight);
                if (scaled != null) {
                    imageView.setImageBitmap(scaled);
                }
            }
        }else {
            // With no image given, the preview shows the bitmap of type id 1.
            imageView.setImageBitmap(Waypoint.getTypeRegistry().getTypeById(1).getBitmap());
        }

        DialogFactory dialog = new DialogFactory.Builder(this)
                .setCustomView(v).setConfirmButtonRes(R.string.aceptar, (dialogInterface, which) -> {
                    this.saveTipoFromDialog(typedName, id, typedMsg,isEdit,dialogInterface,which);
                }).setCancelButtonRes(R.string.cancel, null).create();
        dialog.show();
        // Tapping the preview starts the image pick, which closes this dialog.
        if (imageView != null) {
            imageView.setOnClickListener((v2)-> {
                pickImage(dialog, typedName,typedMsg,isEdit,id,v2 );
            });
        }

    }

    /**
     * Behaves like confirmDelete, without the refresh call.
     */
    @Override
    public void removeItem(int pos) {
        if (pos < 0 || pos >= tipos.size()) return;
        WaypointIcon tipo = (WaypointIcon) tipos.get(pos);
        Aplicacion.instance.getWorkerPool().submit(() -> {
            deleteTipo(tipo);
        });
        this.dirty = true;
        tipos.remove(pos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String selectedPath;
        // -1 is Activity.RESULT_OK. For 11 only the first chosen file is used; for 12 every
        // returned URI is collected but only the first reopens the dialog; for 999 a form URL
        // shorter than 3 characters is stored as null, which removes the form.
        switch(requestCode) {
            case 11:
                if (resultCode == -1) {
                    List filesList = (List)data.getSerializableExtra("results");
                    if (filesList != null && !filesList.isEmpty()) {
                        LocalFile file = (LocalFile)filesList.get(0);
                        selectedPath = file.getAbsolutePath();
                    } else {
                        selectedPath = null;
                    }
                } else {
                    selectedPath = null;
                }

                if (selectedPath != null) {
                    showTipoDialog(this.editMode, this.tipoId, this.tipoName, this.tipoMsg, selectedPath);
                }
                break;
            case 12:
                if (resultCode == -1) {
                    ClipData clipData = data.getClipData();
                    ArrayList uris = new ArrayList();
                    if (clipData != null) {
                        for(int i = 0; i < clipData.getItemCount(); ++i) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            uris.add(uri.toString());
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData().toString());
                    }

                    if (!uris.isEmpty()) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        showTipoDialog(this.editMode, this.tipoId, this.tipoName, this.tipoMsg, (String)uris.get(0));
                    }
                }
                break;
            case 999:
                if (resultCode == -1 && data != null) {
                    String url = data.getStringExtra("form");
                    if (this.selectedPos > -1 && this.selectedPos < tipos.size()) {
                        if (url == null || url.length() < 3) {
                            url = null;
                        }

                        ((WaypointIcon)tipos.get(this.selectedPos)).setRemoteUrl(url);
                        this.dirty = true;
                        this.refresh();
                    }
                }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.wpt_tipos_l, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The back key is consumed and does nothing, so leaving goes through the home button and
     * saveAndExit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.saveAndExit();
        } else if (itemId == R.id.menu_new_tipo) {
            this.showTipoDialog(false, this.nextId, null, null, null);
        } else if (itemId == R.id.menu_help) {
            this.showHelpTour();
        }

        return true;
    }

    /**
     * Keeps the pending dialog values across recreation; setupContent reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tipo", this.tipoName);
        outState.putString("msg", this.tipoMsg);
        outState.putString("imagenUrl", this.imageUrl);
        outState.putBoolean("edit", this.editMode);
        outState.putInt("id", this.tipoId);
    }

    /**
     * Rows whose type has a form get the form text appended to the name. The position is stored as
     * the tag for onItemClick.
     */
    @Override
    public void bindItem(int position, View itemView, ActivityGenericList.GenericViewHolder holder) {
        WaypointIcon tipo = (WaypointIcon) tipos.get(position);
        TextView typedName = (TextView)itemView.findViewById(R.id.Tv_tipo);
        TextView typedMsg = (TextView)itemView.findViewById(R.id.Tv_msg);
        ImageView imageView = (ImageView)itemView.findViewById(R.id.IV_1);
        typedName.setText(String.format("%s%s", tipo.name, tipo.getRemoteUrl() == null ? "" : getString(R.string.form)));
        if (tipo.label != null) {
            typedMsg.setText(tipo.label);
        }

        imageView.setImageBitmap(tipo.getBitmap());
        itemView.setTag(Integer.valueOf(position));
        itemView.setOnClickListener(itemClickListener);
    }

    /**
     * Restores the pending dialog values, then loads the user types from the registry.
     */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.tipoName = savedInstanceState.getString("tipo");
            this.tipoMsg = savedInstanceState.getString("msg");
            this.imageUrl = savedInstanceState.getString("imagenUrl");
            this.editMode = savedInstanceState.getBoolean("edit");
            this.tipoId = savedInstanceState.getInt("id");
        }
        // carga los tipos de waypoints
        Iterator iterator = Waypoint.getTypeRegistry().getTypes().iterator();

        while(iterator.hasNext()) {
            WaypointIcon tipo = (WaypointIcon)iterator.next();
            // Only type-2 entries are user types and editable here. nextId ends above the largest
            // of their iconIndex values: for example, entries 50000 and 50007 give 50008.
            if (tipo.type == 2) {
                tipos.add(tipo);
                if (tipo.iconIndex >= nextId) {
                    nextId = tipo.iconIndex + 1;
                }
            }
        }

    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.wpt_tipos_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.wpt_tipos_list;
    }

    @Override
    public int getDataCount() {
        return tipos.size();
    }
}
