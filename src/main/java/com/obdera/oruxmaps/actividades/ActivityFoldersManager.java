/*
 * Lets the user order, add, rename and remove waypoint folders and re-sync them from the track
 * database. The keys and titles are loaded from WptFolders into two parallel lists and shown as a
 * draggable list whose rows open a name dialog. Changes to order and membership set changed and
 * are written back in onPause, while renames and deletions are also sent to the database on the
 * worker pool. Keys starting with "--" are special folders, and those starting with "---" cannot
 * be deleted.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.ProfileUtils;
import unnamed.WptFolders;
import unnamed.TrackDbOps;
import unnamed.StringUtils2;
import unnamed.ArrayUtils;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;

public class ActivityFoldersManager extends ActivityGenericList {

	/**
	 * Parallel to folderTitles: index i in both lists is the same folder, so every add, remove or
	 * swap must touch both.
	 */
	public final ArrayList<String> folderKeys = new ArrayList<>();
	public final ArrayList<String> folderTitles = new ArrayList<>();
	public boolean changed = false;
	public Menu menu;

	/**
	 * Deletion stores the marker "---" as the key's value; both helpers are run on the worker
	 * pool.
	 */
	public static void deleteFolder(String key) {
		TrackDbOps.saveKeyValue(key, "---");
	}

	public static void renameFolder(String key, String name) {
		TrackDbOps.saveKeyValue(key, name);
	}

	/**
	 * Saves the current keys, resets the folder ids, reloads both lists from WptFolders and clears
	 * changed, since nothing is left unsaved.
	 */
	public final void addDefaultFolders() {
		menu.findItem(3).setVisible(false);
		WptFolders.saveFolders(folderKeys.toArray(new String[0]));
		WptFolders.resetFolderIds();
		setupContent(null);
		refresh();
		changed = false;
	}

	public final void confirmAddDefaults() {
		MessageDialogFragment f = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.add_def_folders, true);
		f.setAcceptListener(this::addDefaultFolders);
		f.showDialog(getSupportFragmentManager(), "confirm_fol", true);
	}

	private void confirmRefresh() {
		MessageDialogFragment f = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.refresca_folders, true);
		f.setAcceptListener(this::startSync);
		f.showDialog(getSupportFragmentManager(), "confirm_del", true);
	}

	@Override
	public int getDragFlags() {
		return 3;
	}

	@Override
	public void onItemMoved(int from, int to) {
		// Row 0 is pinned: any move from or to it is ignored.
		if (from == 0 || to == 0)
			return;
		// Adjacent swaps shift the rows in between by one. From 1 to 3, swaps (1,2) then (2,3) put
		// the moved folder at 3 and the old rows 2 and 3 at 1 and 2.
		if (from < to) {
			for (int i = from; i < to; i++) {
				Collections.swap(folderKeys, i, i + 1);
				Collections.swap(folderTitles, i, i + 1);
			}
		} else {
			for (int i = from; i > to; i--) {
				Collections.swap(folderKeys, i, i - 1);
				Collections.swap(folderTitles, i, i - 1);
			}
		}
		moveItem(from, to);
		changed = true;
	}

	public final void editFolder(View view) {
		// The tag is the row position set in bindItem.
		final int pos = (int) view.getTag();
		showFolderNameDialog(folderTitles.get(pos), folderKeys.get(pos));
	}

	public final void saveFolderName(EditText et, String originTitle,
			String originKey, DialogInterface dialog, int id) {
		final String folderName = et.getText().toString().trim();
		// Empty or unchanged names close the dialog with no effect.
		if (folderName.isEmpty() || folderName.equals(originTitle))
			return;

		// Special folders keep their key and are renamed through WptFolders, then the lists are
		// reloaded.
		if (originKey != null && originKey.startsWith("--")) {
			// this is a special folder
			WptFolders.setSpecialFolderName(originKey, folderName);
			WptFolders.saveFolders(folderKeys.toArray(new String[0]));
			setupContent(null);
			refresh();
		} else {
			// Regular folders use the name as their key, so a name that already exists is
			// rejected.
			if (folderTitles.contains(folderName)) {
				safeToast(R.string.alr_exists_folder, 3);
				return;
			}
			changed = true;
			if (originTitle != null) {
				// was already an existing folder
				folderKeys.add(folderName);
				folderTitles.add(folderName);
				folderTitles.remove(originTitle);
				folderKeys.remove(originKey);
				aplicacion.getWorkerPool().submit(() -> renameFolder(originKey, folderName));
			} else {
				folderKeys.add(folderName);
				folderTitles.add(folderName);
			}
			refresh();
		}
	}

	public final void onSyncFinished(String[] folders) {
		// The sync result arrives from a worker, possibly after the activity is closed, so it is
		// dropped in that case.
		if (destroyed || isFinishing())
			return;
		dismissProgressDialog();
		WptFolders.saveFolders(folders);
		folderKeys.clear();
		folderKeys.addAll(ArrayUtils.toList(WptFolders.getFolderIds()));
		folderTitles.clear();
		folderTitles.addAll(ArrayUtils.toList(WptFolders.getFolderNames()));

		safeToast(R.string.sync_ok, 1);
		refresh();
	}

	public final void syncFolders() {
		// Runs on the worker pool so the database read stays off the UI thread; the result is
		// posted back to it.
		final String[] names = TrackDbOps.getTrackFolderNames();
		runOnUiThread(() -> onSyncFinished(names));
	}

	/**
	 * Show a popup to create/rename the folder
	 * if no "originTitle" means a new folder will be added
	 */
	public final void showFolderNameDialog(String originTitle, String originKey) {
		final View view = View.inflate(this, R.layout.et_name, null);
		final EditText et = (EditText) view.findViewById(R.id.et_value);
		et.setFilters(new InputFilter[] { StringUtils2.nameFilter() });
		if (originTitle != null) {
			et.setText(originTitle);
		}
		((TextInputLayout) view.findViewById(R.id.ti)).setHint(R.string.nombre);

		new DialogFactory.Builder(this)
				.setCustomView(view)
				.setTitleRes(R.string.new_folder_name)
				.setConfirmButtonRes(R.string.ok,
						(dialog, id) -> saveFolderName(et, originTitle, originKey, dialog, id))
				.setCancelButtonRes(R.string.cancel, null)
				.create().show();
	}

	public final void startSync() {
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerPool().submit(this::syncFolders);
	}

	@Override
	public void removeItem(int position) {
		if (position < 0 || position >= folderKeys.size())
			return;
		final String key = folderKeys.get(position);
		// Checked before the "--" test below, since "---" keys also start with "--".
		if (key.startsWith("---")) {
			safeToast(R.string.err_no_def_folder, 3);
			return;
		}
		changed = true;
		folderKeys.remove(position);
		folderTitles.remove(position);
		if (key.startsWith("--")) {
			// one of the default folders
			ProfileUtils.getDefaultEditor().putBoolean("de_f_add", true).apply();
			menu.findItem(3).setVisible(true);
		}
		aplicacion.getWorkerPool().submit(() -> deleteFolder(key));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Item ids 0 to 3 are the cases in onOptionsItemSelected; item 3 shows only while no
		// special folders exist.
		menu.add(Menu.NONE, 3, Menu.NONE, null).setVisible(!WptFolders.hasSpecialFolders()).setIcon(IconUtil.getIcon(R.drawable.botones_edit, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 1, Menu.NONE, null).setIcon(IconUtil.getIcon(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.sync_proc)).setIcon(IconUtil.getIcon(R.drawable.botones_refresh, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.qa_orux_help)).setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		folderKeys.clear();
		folderTitles.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case 0: // help
				new DialogWrapper.DialogBuilder(this)
						.setTheme(2)
						.setMessage(R.string.help_folders)
						.setPositiveButton(R.string.ok, null)
						.create().show();
				return true;
			case 1: // Add
				showFolderNameDialog(null, null);
				return true;
			case 2: // Refresh
				confirmRefresh();
				return true;
			case 3: // add more
				confirmAddDefaults();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Order and membership are saved only if something changed since loading or the last
		// default reset.
		if (changed)
			WptFolders.saveFolders(folderKeys.toArray(new String[0]));
		super.onPause();
	}

	@Override
	public void bindItem(int position, View target, GenericViewHolder holder) {
		TextView title = (TextView) target.findViewById(R.id.Tv_tipo);
		title.setText(folderTitles.get(position));
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.botones_arrastrar, 0, 0, 0);

		target.setTag(position);
		target.setOnClickListener(this::editFolder);
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.generic_tv_list;
	}

	@Override
	public int getDataCount() {
		return folderKeys.size();
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		// Also called with null from addDefaultFolders and saveFolderName to reload both lists
		// after WptFolders changes.
		folderKeys.clear();
		folderTitles.clear();
		folderKeys.addAll(Arrays.asList(WptFolders.getFolderIds()));
		folderTitles.addAll(Arrays.asList(WptFolders.getFolderNames()));
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.wpt_folders_mng);
	}
}
