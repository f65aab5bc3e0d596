/*
 * Lists the stored custom waypoint forms and lets the user add, edit or delete them, persisting
 * the list to customforms.txt. setupContent loads the list from FormManager. Tapping a row stores
 * its index in cls and offers edit or delete; edit and the add button both launch
 * ActivityFormBuilder with request code 999. onActivityResult replaces the entry at cls, if any,
 * with a new WaypointIcon that holds the returned JSON as its remote URL. Changes set modified,
 * which makes onPause save, and the home button saves on a worker thread before finishing.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertBuilder;
import unnamed.CustomWptReader;
import unnamed.IconUtil;
import unnamed.ListDialogBuilder;
import unnamed.MessageDialogFragment;
import unnamed.WaypointIcon;

public class ActivityFormListManager extends ActivityGenericList {
	public final ArrayList forms = new ArrayList();
	/**
	 * Index in forms of the row last tapped, or -1 for none. onActivityResult replaces this entry,
	 * so it must be reset before a new form is created.
	 */
	public int cls = -1;
	/**
	 * nextId stays one above the largest iconIndex seen, so each added form gets an unused id.
	 */
	public int savedId, nextId;
	public boolean editing, modified;
	public String formType;
	public final View.OnClickListener itemClickListener = v -> ActivityFormListManager.this.onItemClick(v);

	public ActivityFormListManager() {
	}

	/**
	 * Saving runs on the worker pool behind a progress dialog. Dismissing the dialog and finishing
	 * are posted back to the UI thread.
	 */
	private void saveInBackground() {
		this.displayProgressDialog(this.getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerPool().execute(() -> this.saveFormsAndFinish());
	}

	private void onItemClick(View v) {
		cls = (Integer) v.getTag();
		this.showOptionsDialog(98);
	}

	public static void dismissDialog(AlertBuilder dialog) {
		dialog.dismissAlert();
	}

	/**
	 * Type 98 offers edit or delete for the selected row, and type 99 asks to confirm the delete.
	 */
	private void showOptionsDialog(int dialogType) {
		if (dialogType == 98) {
			WaypointIcon item = (WaypointIcon) this.forms.get(cls);
			String[] arrayTipos = new String[]{
					getString(R.string.edit_form),
					getString(R.string.delete)
			};

			new ListDialogBuilder()
					.showList(this,
							(dialog, which) -> onOptionChosen(item, dialog, which),
							arrayTipos, getString(R.string.options));
		} else if (dialogType == 99) {
			AlertBuilder b3 = (new AlertBuilder(this, 3)).setTitleText(this.getString(R.string.delete)).setContentText(this.getString(R.string.confirma_borrado)).showCancelButton(true).setCancelButton(this.getString(R.string.no), (d) -> dismissDialog(d)).setConfirmButton(this.getString(R.string.yes), (d) -> deleteSelected(d));

			b3.show();
		}

	}

	private void showHelp() {
		MessageDialogFragment dialog = MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.info_forms, false);
		dialog.showDialog(this.getSupportFragmentManager(), "creator", true);
	}

	public final void finishAfterSave() {
		this.dismissProgressDialog();
		this.finish();
	}

	public final void saveFormsAndFinish() {
		this.saveForms();
		this.runOnUiThread(() -> finishAfterSave());
	}

	public final void onOptionChosen(WaypointIcon item, DialogInterface dialog, int whichButton) {
		if (whichButton == 0) {
			this.modified = true;
			this.openFormBuilder(item);
		} else if (whichButton == 1) {
			this.showOptionsDialog(99);
		}
	}

	public final void deleteSelected(AlertBuilder d) {
		d.dismissAlert();
		// The bounds check guards against cls being -1 or out of range after the list changed.
		if (this.cls >= 0 && this.cls < this.forms.size()) {
			this.modified = true;
			this.forms.remove(this.cls);
			this.refresh();
		}
	}

	public final void openFormBuilder(WaypointIcon item) {
		Intent intent = new Intent(this, ActivityFormBuilder.class);
		if (item != null) {
			intent.putExtra("tipoWpt", item.name);
			// The stored form JSON, kept in the icon's remote URL field, goes to the builder as
			// "form", which puts the builder in editing mode.
			intent.putExtra("form", item.getRemoteUrl());
		} else {
			intent.putExtra("tipoWpt", "");
		}

		this.startActivityForResult(intent, 999);
	}

	/**
	 * Writes the whole list to customforms.txt in the app directory, then resets FormManager.
	 */
	public final void saveForms() {
		(new CustomWptReader()).save(new File(Aplicacion.instance.settings.appDir + "customforms.txt"), forms);
		FormManager.reset();
	}

	@Override
	public void removeItem(int index) {
		if (index >= 0 && index < this.forms.size()) {
			this.modified = true;
			this.forms.remove(index);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 999) {
			// -1 is RESULT_OK. A form of 3 characters or fewer, such as the "[]" Gson writes for
			// an empty list, is ignored. Otherwise the edited entry is removed and a new one is
			// appended at the end with the next free id.
			if (resultCode == -1 && data != null) {
				String form = data.getStringExtra("form");
				if (form != null && form.length() > 3) {
					String tipo = data.getStringExtra("tipoWpt");
					if (cls >= 0) {
						this.removeItem(cls);
					}

					WaypointIcon item = new WaypointIcon(nextId, 0, tipo, null, null, 0.5f);
					nextId++;
					forms.add(item);
					item.setRemoteUrl(form);
					modified = true;
					this.refresh();
				}

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_help, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(2);
		menu.add(0, R.id.menu_new_tipo, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(2);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed without action, so the action bar home button, which saves
		// first, is the way out.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int option = item.getItemId();

		if (option == android.R.id.home) {
			saveInBackground();
		} else if (option == R.id.menu_new_tipo) {
			// a new form must not replace the last selected one
			this.cls = -1;
			this.openFormBuilder(null);
		} else if (option == R.id.menu_help) {
			this.showHelp();
		}

		return true;
	}

	@Override
	public void onPause() {
		if (this.modified) {
			this.saveForms();
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("tipo", formType);
		savedInstanceState.putBoolean("edit", this.editing);
		savedInstanceState.putInt("id", savedId);
	}

	@Override
	public void bindItem(int position, View view, ActivityGenericList.GenericViewHolder holder) {
		// The row position goes into the tag so onItemClick can read it back as cls.
		WaypointIcon curretn = (WaypointIcon) this.forms.get(position);
		TextView texto = view.findViewById(R.id.Tv_tipo);
		texto.setText(curretn.name);
		view.setTag(position);
		view.setOnClickListener(itemClickListener);
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		List<WaypointIcon> lf = FormManager.getFormsAsWptType();
		for (WaypointIcon f : lf) {
			forms.add(f);
			// Tracks the largest iconIndex so that new forms never reuse an existing id.
			if(f.iconIndex >= nextId){
				nextId = f.iconIndex +1;
			}
		}

		if (savedInstanceState != null) {
			this.savedId = savedInstanceState.getInt("id");
			this.editing = savedInstanceState.getBoolean("edit");
			this.formType = savedInstanceState.getString("tipo");
		}

	}

	@Override
	public String getActionBarTitle() {
		return this.getString(R.string.form_mng);
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.generic_tv_list;
	}

	@Override
	public int getDataCount() {
		return this.forms.size();
	}
}
