/*
 * Lets the user view, add, edit, delete, reorder and import intent entries, working on an
 * in-memory copy of IntentRegistry's list. setupContent fills intents, bindItem tags each row with
 * its entry, and a click resolves that entry back to selectedIndex for the edit and delete
 * dialogs. Drag moves keep each entry's order field in step with its slot, and every list change
 * sets modified so that onPause writes the whole list back through IntentRegistry.storeIntents. An
 * import runs on the worker pool, and then the list is reloaded from the registry on the UI
 * thread.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlertBuilder;
import unnamed.AppConstants;
import unnamed.DialogFactory;
import unnamed.IconUtil;
import unnamed.IntentEntry;
import unnamed.IntentRegistry;
import unnamed.ListDialogBuilder;
import unnamed.MessageDialogFragment;
import unnamed.StorageUris;

/**
 * Gestiona Intents
 */
public class ActivityIntentsManager extends ActivityGenericList {

    /**
     * Working copy that the list adapter shows. onIntentClick matches entries by reference, so
     * each row must carry the same instance that sits here.
     */
    public final ArrayList<IntentEntry> intents = new ArrayList<>();
    /**
     * Position picked by the last row click. The edit option reads it, and so does deleteSelected,
     * which rechecks it against the current size.
     */
    public int selectedIndex;
    /**
     * Set by edits, deletes, moves and swipe removals; when true, onPause stores the whole list.
     */
    public boolean modified;

    public final View.OnClickListener itemClickListener = this::onIntentClick;

    private void onIntentClick(final View view) {
        // The tag is the IntentEntry set in bindItem, and the loop compares references. Entries
        // that merely look equal never match, and a row whose entry is no longer in the list opens
        // no dialog.
        IntentEntry intEntry = (IntentEntry) view.getTag();
        for (int i = 0; i < intents.size(); i++) {
            if (intEntry == intents.get(i)) {
                selectedIndex = i;
                showOptionsDialog(88);
                break;
            }
        }
    }

    /**
     * Negative-button handler for the delete confirmation; it only closes the dialog and leaves
     * the list untouched.
     */
    private static void dismissDialog(AlertBuilder alertDialog) {
        alertDialog.close();
    }

    // 88: edit/delete options, 99: delete confirmation
    private void showOptionsDialog(int option) {
        // With a single intent only Edit is listed, so position 1 (delete) can be chosen only
        // while at least two entries exist. The chosen position goes to onOptionSelected.
        if (option == 88) {
            String[] items = new String[intents.size() > 1 ? 2 : 1];
            items[0] = getString(R.string.edit_intent);
            if (intents.size() > 1) {
                items[1] = getString(R.string.delete);
            }
            new ListDialogBuilder()
                    .show(this, this::onOptionSelected, items, getString(R.string.options));
        } else if (option == 99) {
            // Yes runs deleteSelected on selectedIndex; No only closes the dialog.
            new AlertBuilder(this, 3)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado))
                    .setShowCancel(true)
                    .setNegativeButton(getString(R.string.no), ActivityIntentsManager::dismissDialog)
                    .setPositiveButton(getString(R.string.yes), this::deleteSelected)
                    .show();
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moves the entry one slot at a time, swapping order fields and list slots together, so
        // the sequence of order values by position never changes. Example: A0,B1,C2,D3 moved from
        // 1 to 3 goes through swaps (1,2) and (2,3) and becomes A0,C1,D2,B3.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                swapPositions(i, i + 1);
                Collections.swap(intents, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                swapPositions(i, i - 1);
                Collections.swap(intents, i, i - 1);
            }
        }
        // Called only after the backing list already holds the new arrangement, with the original
        // from/to pair.
        moveItem(fromPosition, toPosition);
        modified = true;
    }

    public final void importFileAsync(final String path) {
        // The progress dialog stays up until reloadList dismisses it on the UI thread.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> importInBackground(path));
    }

    public final void reloadList() {
        // The import can finish after the activity is closing; in that case no views are touched.
        if (destroyed || isFinishing())
            return;
        dismissProgressDialog();
        // Replaces the working copy with whatever the registry holds after the import; modified
        // keeps its current value.
        intents.clear();
        intents.addAll(IntentRegistry.getIntents());
        refresh();
    }

    public final void importInBackground(final String path) {
        // Blocks the worker thread until the import returns. The reload is posted to the UI thread
        // because it touches views, and it is skipped if the activity is already closing.
        IntentRegistry.importIntents(path, true);
        if (!destroyed && !isFinishing())
            runOnUiThread(this::reloadList);
    }

    public final void launchFilePicker() {
        // Chooses between two pickers with different request codes. The system document picker
        // (12) returns content URIs, and the in-app chooser (11) returns LocalFile objects limited
        // to .txt names; onActivityResult decodes each kind.
        if (aplicacion.isStorageMigrationNeeded()) {
            // The document picker opens at the document URI of the app directory.
            Uri initialUri = Uri.parse(StorageUris.getDocumentUri(aplicacion.settings.appDir, AppConstants.DOCUMENT_ROOT));
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.setType("*/*");
            // Extra that asks the document UI to show advanced storage locations.
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            startActivityForResult(intent, 12);
        } else {
            Intent intent = new Intent(this, MiFileChooserActivity.class);
            intent.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.appDir));
            // Case-insensitive match on a .txt suffix, so names such as LIST.TXT are offered too.
            intent.putExtra("regex_filename_filter", "(?si).*\\.(txt)$");
            intent.putExtra("multi_selection", false);
            startActivityForResult(intent, 11);
        }
    }

    public final void onOptionSelected(final DialogInterface dialogInterface, final int option) {
        // Positions match the items built for dialog 88: 0 is edit and 1 is delete. Choosing edit
        // sets modified at once, before the edit dialog is confirmed.
        switch (option) {
            case 0:
                modified = true;
                showEditDialog(selectedIndex);
                break;
            case 1:
                showOptionsDialog(99);
                break;
        }
    }

    public final void deleteSelected(final AlertBuilder alertDialog) {
        alertDialog.close();
        // The index is checked against the current size; if it is out of range, the dialog closes
        // and nothing changes.
        if (selectedIndex < intents.size()) {
            modified = true;
            intents.remove(selectedIndex);
            refresh();
        }
    }

    public final void saveIntent(IntentEntry selected,
                            int index,
                            View view,
                            DialogInterface dialogInterface,
                            int which) {
        index = selected == null ? intents.size() : index;
        // An edited entry keeps its order; a new one goes after the highest order in use.
        int order = selected != null ? selected.order : 0;
        // Example: existing orders 0, 3 and 5 give 6, and an empty list gives 0.
        if (selected == null)
            for (IntentEntry e : intents)
                order = Math.max(order, e.order + 1);
        String strName = ((EditText) view.findViewById(R.id.et_name)).getText().toString().trim();
        String strPackage = ((EditText) view.findViewById(R.id.et_pckg)).getText().toString().trim();
        String strUri = ((EditText) view.findViewById(R.id.et_uri)).getText().toString().trim();
        // The spinner's label is read as shown and mapped to a full action name below.
        String strAction = ((Spinner) view.findViewById(R.id.sp)).getSelectedItem().toString();
        // The package may be empty, but name and URI are required. When either is missing, nothing
        // is stored and modified keeps its value.
        if (strName.isEmpty() || strUri.isEmpty()) {
            safeToast(R.string.err_null);
            return;
        }
        modified = true;
        // Example: ACTION_VIEW becomes android.intent.action.VIEW; a label without that prefix
        // passes unchanged.
        strAction = strAction.replace("ACTION_", "android.intent.action.");
        IntentEntry intEntry = new IntentEntry(order, strName, strPackage, strUri, strAction);
        // An edit puts a new object into the slot, so the old instance matches no row tag once
        // refresh rebinds the rows.
        if (selected != null)
            intents.set(index, intEntry);
        else
            intents.add(intEntry);
        refresh();
    }

    // index < 0 creates a new intent
    public final void showEditDialog(final int index) {
        // Any index of 0 or more must be a valid position, because intents.get throws otherwise.
        IntentEntry selected = index >= 0 ? intents.get(index) : null;
        View view = View.inflate(this, R.layout.edit_intent, null);

        // Fields are prefilled only for an edit. The spinner is set from the position of the
        // stored action in IntentRegistry's list.
        if (selected != null) {
            ((EditText) view.findViewById(R.id.et_name)).setText(selected.name);
            ((EditText) view.findViewById(R.id.et_pckg)).setText(selected.packageName);
            ((EditText) view.findViewById(R.id.et_uri)).setText(selected.uri);
            ((Spinner) view.findViewById(R.id.sp)).setSelection(IntentRegistry.indexOfIntent(selected.action));
        }
        // The confirm lambda captures selected and index from this call, so saveIntent knows
        // whether to replace or append. The title is new_intent in both modes.
        new DialogFactory.Builder(this)
                .setCustomView(view)
                .setConfirmButtonRes(R.string.aceptar, (dialogInterface, i) -> saveIntent(selected, index, view, dialogInterface, i))
                .setTitleRes(R.string.new_intent)
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public int getDragFlags() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    }

    /**
     * Exchanges only the order fields. The list slots are swapped separately by the caller.
     */
    public final void swapPositions(final int posIni, final int posEnd) {
        // Both indices must be in range, because intents.get throws otherwise.
        IntentEntry iniIntent = intents.get(posIni);
        IntentEntry endIntent = intents.get(posEnd);
        int tmpIndex = iniIntent.order;
        iniIntent.order = endIntent.order;
        endIntent.order = tmpIndex;
    }

    @Override
    public void removeItem(final int position) {
        // Out-of-range positions are ignored and do not mark the list modified. Unlike the delete
        // dialog, this path has no two-entry check, so it can empty the list.
        if (position >= 0 && position < intents.size()) {
            modified = true;
            intents.remove(position);
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the in-app chooser, and results is a serialized list of LocalFile. Only
        // the first path is imported, even if several come back.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
                String[] paths = new String[files == null ? 0 : files.size()];
                for (int f = 0; f < paths.length; f++)
                    paths[f] = files.get(f).getAbsolutePath();
                if (paths.length > 0) {
                    // Both branches show the long-process toast before starting the import.
                    Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                    importFileAsync(paths[0]);
                }
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                // Request 12 is the document picker. A ClipData with items is read first, and
                // otherwise the single data URI is used. The URI string, not a file path, is
                // passed to the import.
                ClipData clipdata = data.getClipData();
                List<String> paths = new ArrayList<>();
                if (clipdata != null) {
                    for (int i = 0; i < clipdata.getItemCount(); i++) {
                        paths.add(clipdata.getItemAt(i).getUri().toString());
                    }
                } else if (data.getData() != null) {
                    paths.add(data.getData().toString());
                }
                if (!paths.isEmpty()) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                    importFileAsync(paths.get(0));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These item ids are the ones onOptionsItemSelected routes: 2 is help, 3 is export, 4 is
        // import and 1 is a new intent. Each icon is tinted with the configured icon color and
        // always shown in the bar.
        menu.add(0, 2, 0, null).setIcon(IconUtil.getTinted(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 0, null).setIcon(IconUtil.getTinted(R.drawable.botones_bar_guardar_xhdpi, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 4, 0, null).setIcon(IconUtil.getTinted(R.drawable.botones_restore_m, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, null).setIcon(IconUtil.getTinted(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the working copy on teardown; onPause has already run by this point and stored the
        // list if it was modified.
        intents.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only Home returns true; the other handled ids fall through to false.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == 1) {
            showEditDialog(-1);
        } else if (id == 4) {
            // Import and export each ask for confirmation first. The accept listener then starts
            // the picker or IntentRegistry.exportIntentsAsync.
            MessageDialogFragment msg = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.import_file, true);
            msg.setAcceptListener(this::launchFilePicker);
            msg.showDialog(getSupportFragmentManager(), "info", true);
        } else if (id == 3) {
            MessageDialogFragment msg = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.save_file, true);
            msg.setAcceptListener(IntentRegistry::exportIntentsAsync);
            msg.showDialog(getSupportFragmentManager(), "info", true);
        } else if (id == 2) {
            MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.info_int, false).showDialog(getSupportFragmentManager(), "info", true);
        }
        return false;
    }

    @Override
    public void onPause() {
        // The list is stored before the superclass pause. modified is not reset, so each later
        // pause stores the list again.
        if (modified)
            IntentRegistry.storeIntents(intents);
        super.onPause();
    }

    @Override
    public void bindItem(int position, final View v, final GenericViewHolder holder) {
        IntentEntry intent = intents.get(position);
        TextView tvTitle = v.findViewById(com.mapbox.maps.R.id.text);
        TextView tvDesc = v.findViewById(R.id.desc);
        // The checkbox in the shared draggable row layout is hidden; the title shows the entry's
        // name and the description shows its URI.
        v.findViewById(R.id.cb_visible).setVisibility(View.GONE);
        IntentEntry item = intents.get(position);
        tvTitle.setText(item.name);
        tvDesc.setText(item.uri);
        // Tagging the row with the entry object itself lets onIntentClick find its current index
        // after moves.
        v.setTag(intent);
        v.setOnClickListener(itemClickListener);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // Fills the list once from the registry; later reloads go through reloadList.
        intents.addAll(IntentRegistry.getIntents());
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.intents_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public int getDataCount() {
        return intents.size();
    }


    @Override
    public int getSwipeFlags() {
        return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }
}
