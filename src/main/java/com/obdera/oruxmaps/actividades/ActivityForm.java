/*
 * Shows a form built from a text definition passed in the intent, prefilled from the "data" extra,
 * and returns the entered values. h0 parses the definition, fills one value per item and adds them
 * all to one titled section. The OK item checks the input and returns it both as text and as a
 * bundle; in test mode it only closes with RESULT_CANCELED.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.github.dkharrat.nexusdialog.FormActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmaps.modelo.form.ItemToForm;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewUnbinder;
import unnamed.FormSection;
import unnamed.IconUtil;

public class ActivityForm extends FormActivity {
	public String formData;
	public String formDefinition;
	public String formTitle;
	public boolean testMode;

	@Override
	public void h0() {
		// Without a definition there is nothing to build, so the activity closes.
		if (formDefinition == null) {
			finish();
			return;
		}
		// create form
		List<Item<?>> items = FormPrinter.fromString(formDefinition);
		// fillData puts one value per item, and the loop below reads values by the same index as
		// items.
		List<String> values = new ArrayList<>(items.size());
		FormPrinter.fillData(items, formData, values);
		final FormSection section1 = new FormSection(this, formTitle);
		for (int i = 0; i < items.size(); i++) {
			section1.addElement(ItemToForm.translate(this, items.get(i), values.get(i)));
		}
		g0().addSection(section1);
	}

	private boolean finishIfAppNotStarted() {
		if (!Aplicacion.instance.isStarted()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views it creates use it.
		setTheme(Aplicacion.instance.settings.theme);

		formData = getIntent().getStringExtra("data");
		formDefinition = getIntent().getStringExtra("form");
		formTitle = getIntent().getStringExtra("title");
		testMode = getIntent().getBooleanExtra("test", false);
		super.onCreate(savedInstanceState);
		// If the application is not started the activity closes before the action bar is set up.
		if (finishIfAppNotStarted())
			return;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.fill_form));
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Test mode has no cancel item; its OK item cancels instead.
		if (!testMode) {
			// Menu back
			menu.add(Menu.NONE, android.R.id.home, Menu.NONE, R.string.cancel)
					.setIcon(IconUtil.getIcon(R.drawable.botones_ko, Aplicacion.instance.settings.iconColor))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Menu ok
		menu.add(Menu.NONE, 100, Menu.NONE, R.string.aceptar)
				.setIcon(IconUtil.getIcon(R.drawable.botones_ok, Aplicacion.instance.settings.iconColor))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy() {
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 100: // done
				if (testMode) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					// Errors are shown each time; the result is returned only when the input is
					// valid, otherwise the form stays open.
					g0().showValidationErrors();
					// The result is returned only when g0().isValidInput() is true. Otherwise the activity
					// stays open.
					if (g0().isValidInput()) {
						Intent data = new Intent();
						// The same values are returned twice: as text under "data" and as a bundle
						// under "bundle".
						data.putExtra("data", FormPrinter.print(g0()));
						data.putExtra("bundle", FormPrinter.printAsBundle(g0()));
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
				return true;
			case android.R.id.home:
				// Reached through the cancel item, which uses the home id.
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
