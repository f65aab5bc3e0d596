/*
 * Lets the user define a custom map grid in one of three modes and saves it as one string under
 * the profile preference "cust_grid". The value is "EPSG:<n>" for an EPSG code,
 * "PROJ4,<parameters>" for a PROJ4 definition, or nine semicolon-separated fields (datum,
 * projection, origin lat, origin lon, two standard parallels, scale factor, false easting, false
 * northing) for the custom form. onCreate reads the saved string back into the checkboxes,
 * spinners and fields. The two dialogs validate codes through proj4j and store them in the value
 * fields. The accept menu item writes the string for the active mode.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

import unnamed.DialogFactory;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.IconUtil;
import unnamed.ProfileUtils;

public class ActivityCustomGrid extends MiSherlockFragmentActivity {
	/**
	 * Holds "EPSG:<n>" once a code passes validation, or null after a failed attempt.
	 */
	public String epsgCodeValue;
	/**
	 * Holds "PROJ4," plus the parameter string rebuilt by proj4j, not the raw user input.
	 */
	public String proj4Value;
	public boolean epsgMode;
	public boolean customMode;
	public boolean proj4Mode;
	/**
	 * Spinner positions follow this order, and the custom string saves the name itself, so
	 * renaming an entry stops saved grids from reselecting it.
	 */
	public static final String[] projectionNames={
		"Flat Earth",
		"Mercator",
		"(IG) Irish Grid",
		"Rijksdriehoeksmeting",
		"LambertConformalConic",
		"Transverse Mercator",
		"American Polyconic",
		"Equirectangular",
		"(A)Lambert Azimuthual Equal Area",
		"France Lambert I",
		"France Lambert II",
		"France Lambert III",
		"France Lambert IV",
		"Swedish Grid", 
		"British National Grid",
		"Victoria Australia VICGRID94",
		"Victoria Australia (AMG)",
		"Montana State Plane Zone",
		"Italy Grid Zone 1",
		"Italy Grid Zone 2",
		"Victoria Australia (ISG)",
		"New Zealand Map Grid"
	};

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops here when finishIfAppNotStarted reports true, so no views or listeners are set up.
		if (finishIfAppNotStarted()) return;
		setContentView(R.layout.main_custom_grid);
		setActionBar();
		CheckBox cb_epsg = findViewById(R.id.cb_epsg);
		CheckBox cb_proj4 = findViewById(R.id.cb_proj4);
		CheckBox cb_custom = findViewById(R.id.cb_custom);		
		Datum[] datums = DatumRegistry.getDatums();
		String[] datumList = new String[datums.length];
		for (int i=0; i<datums.length;i++) {
			// Each entry is "name:description"; the custom string saves this whole text, and
			// onCreate matches it again when reloading.
			datumList[i] = datums[i].name + ":" +datums[i].description;
		}
		ArrayAdapter<String> adapterTracks = new ArrayAdapter<String>(this, R.layout.myspinnertextview, datumList);
		adapterTracks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		Spinner spinnerTracks = (Spinner) findViewById(R.id.sp_datum);		
		spinnerTracks.setAdapter(adapterTracks);
		spinnerTracks.setSelection(0);
		// Reuses the same variable for the projection adapter and spinner.
		adapterTracks = new ArrayAdapter<String>(this, R.layout.myspinnertextview, projectionNames);
		adapterTracks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		spinnerTracks = (Spinner) findViewById(R.id.sp_proj);		
		spinnerTracks.setAdapter(adapterTracks);
		spinnerTracks.setSelection(0);		
		// Only one of the three modes can be checked at a time
		CompoundButton.OnCheckedChangeListener stateChanged = (buttonView, isChecked) -> {			
			buttonView.setChecked(isChecked);
			findViewById(R.id.ll_epsg).setVisibility(cb_epsg.isChecked() ? View.VISIBLE : View.GONE);
			findViewById(R.id.ll_custom).setVisibility(cb_custom.isChecked() ? View.VISIBLE : View.GONE);
			findViewById(R.id.ll_proj4).setVisibility(cb_proj4.isChecked() ? View.VISIBLE : View.GONE);
			findViewById(R.id.tv_epsg).setVisibility(cb_epsg.isChecked() ? View.VISIBLE : View.GONE);
			findViewById(R.id.tv_proj4).setVisibility(cb_proj4.isChecked() ? View.VISIBLE : View.GONE);
			// The clicked box takes its own state; checking a box clears the other modes, while
			// unchecking one leaves them alone. Example: checking PROJ4 while EPSG is on sets
			// proj4Mode true and epsgMode false. The setChecked(false) below then fires this
			// listener for EPSG, which leaves proj4Mode true.
			epsgMode = buttonView == cb_epsg ? isChecked : (!isChecked && epsgMode);
			proj4Mode = buttonView == cb_proj4 ? isChecked : (!isChecked && proj4Mode);
			customMode = buttonView == cb_custom ? isChecked : (!isChecked && customMode);
			// Unchecking the other boxes re-enters this listener with isChecked false, which hides
			// their panels.
			if (isChecked && buttonView != cb_epsg && cb_epsg.isChecked()) cb_epsg.setChecked(false);
			if (isChecked && buttonView != cb_proj4 && cb_proj4.isChecked()) cb_proj4.setChecked(false);			
			if (isChecked && buttonView != cb_custom && cb_custom.isChecked()) cb_custom.setChecked(false);			
		};	
		cb_epsg.setOnCheckedChangeListener(stateChanged);
		cb_proj4.setOnCheckedChangeListener(stateChanged);
		cb_custom.setOnCheckedChangeListener(stateChanged);
		final String cGrid = ProfileUtils.getProfilePrefs(aplicacion.instance.settings.profileName).getString("cust_grid", null);
		// EPSG is the starting mode. A saved PROJ4 or custom value clears it when its checkbox
		// fires the listener.
		epsgMode = true;
		if (cGrid != null && !cGrid.isEmpty()) {
			if (cGrid.startsWith("EPSG:")) {
				cb_epsg.setChecked(true);
				epsgCodeValue = cGrid;
				((TextView) findViewById(R.id.tv_epsg)).setText(epsgCodeValue);
			} else if (cGrid.startsWith("PROJ4,")) {
				proj4Mode = true;
				cb_proj4.setChecked(true);
				proj4Value = cGrid;
				((TextView) findViewById(R.id.tv_proj4)).setText(proj4Value);
			} else { //Custom mode
				customMode = true;
				cb_custom.setChecked(true);
				final String[] cptrack= cGrid.split(";");
				Datum cDatum = DatumRegistry.parseDatum(cptrack[0]);
				// If the datum cannot be parsed or fewer than nine fields exist, both spinners
				// stay at index 0 and the fields stay empty.
				if (cDatum == null || cptrack.length < 9) return;
				int i;
				// Leaves the spinner at index 0 when no entry matches the saved text exactly.
				for (i=0;i<datumList.length;i++) if (datumList[i].equals(cptrack[0])) { ((Spinner) findViewById(R.id.sp_datum)).setSelection(i); break;}  
				for (i=0; i<projectionNames.length;i++) if (projectionNames[i].equals(cptrack[1])) { ((Spinner) findViewById(R.id.sp_proj)).setSelection(i); break;}  
				((EditText) findViewById(R.id.et_origin_lat)).setText(cptrack[2]);
				((EditText) findViewById(R.id.et_origin_lon)).setText(cptrack[3]);
				((EditText) findViewById(R.id.et_std_par1)).setText(cptrack[4]);
				((EditText) findViewById(R.id.et_std_par2)).setText(cptrack[5]);
				((EditText) findViewById(R.id.et_k_factor)).setText(cptrack[6]);
				((EditText) findViewById(R.id.et_false_x)).setText(cptrack[7]);
				((EditText) findViewById(R.id.et_false_y)).setText(cptrack[8]);				
			}			
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {				
		// Item id 1 is cancel and id 0 is accept. onOptionsItemSelected only saves for id 0.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.cancel).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ko, aplicacion.instance.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.aceptar).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.instance.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==0) {
			StringBuilder cb = new StringBuilder();			
			// Custom mode wins over PROJ4, and PROJ4 wins over EPSG, if more than one flag is set.
			if (customMode) {
				String datum = (String)((Spinner) findViewById(R.id.sp_datum)).getSelectedItem();
				String proj = (String)((Spinner) findViewById(R.id.sp_proj)).getSelectedItem();
				String ori_lat = textOrDefault(R.id.et_origin_lat, "0");
				String ori_lon = textOrDefault(R.id.et_origin_lon, "0");
				String std_par1 = textOrDefault(R.id.et_std_par1, "0");
				String std_par2 = textOrDefault(R.id.et_std_par2, "0");
				String k_factor = textOrDefault(R.id.et_k_factor, "1");
				String false_x = textOrDefault(R.id.et_false_x, "0");
				String false_y = textOrDefault(R.id.et_false_y, "0");
				// With every field blank this gives "<datum entry>;<projection>;0;0;0;0;1;0;0",
				// because the scale factor defaults to 1.
				cb.append(datum).append(";").append(proj).append(";").append(ori_lat).append(";").append(ori_lon).append(";")
					.append(std_par1).append(";").append(std_par2).append(";").append(k_factor).append(";")
					.append(false_x).append(";").append(false_y);
			} else if (proj4Mode) {
				if (proj4Value != null) cb.append(proj4Value);
			} else if (epsgMode) {
				if (epsgCodeValue != null) cb.append(epsgCodeValue);
			}
			// With no active mode, or a null value, an empty string is saved. onCreate treats that
			// the same as having no saved grid.
			ProfileUtils.getProfilePrefs(aplicacion.instance.settings.profileName).edit().putString("cust_grid", cb.toString()).apply();
		}
		// Any menu item, including cancel, closes the screen.
		finish();
		return true;
	}
	public final String textOrDefault(int id, String def) {
		String tmp = ((EditText) findViewById(id)).getText().toString();
		// Only an empty string falls back to the default; whitespace is returned as typed.
		return tmp.isEmpty() ? def : tmp;
	}
	/**
	 * Opens the EPSG input dialog. Only confirming it runs applyEpsgCode; cancelling leaves
	 * epsgCodeValue unchanged.
	 */
	public void epsgCode(View v) {
		final View msgPreviewDataView = View.inflate(this, R.layout.epsg_proj4, null);			
		new DialogFactory.Builder(this)
		.setCustomView(msgPreviewDataView)
		.setConfirmButtonRes(R.string.ok, (DialogInterface dialog1, int id) -> applyEpsgCode(msgPreviewDataView, dialog1, id) )
		.setCancelButtonRes(R.string.cancel, null)
		.create().show();						
	}
	/**
	 * Opens the PROJ4 input dialog. Only confirming it runs applyProj4Code.
	 */
	public void proj4Code(View v) {
		final View msgPreviewDataView = View.inflate(this, R.layout.epsg_proj42, null);			
		new DialogFactory.Builder(this)
		.setCustomView(msgPreviewDataView)
		.setConfirmButtonRes(R.string.ok, (DialogInterface dialog1, int id) -> applyProj4Code(msgPreviewDataView, dialog1, id) )
		.setCancelButtonRes(R.string.cancel, null)
		.create().show();				
	}
	public final void applyEpsgCode(View msgPreviewDataView, DialogInterface dialog1, int id) {
		EditText et_code = msgPreviewDataView.findViewById(R.id.et_code);
		try {
			// Parsing as an integer normalises the input: "04326" becomes "EPSG:4326". Non-numeric
			// text throws and lands in the catch.
			String code = "EPSG:"+Integer.parseInt(et_code.getText().toString());
			CRSFactory cf = new CRSFactory();
			CoordinateReferenceSystem crs = cf.createFromName(code);
			// Any failure, whether a null result or an exception from the factory, clears the
			// value and shows the error toast.
			if (crs != null) {
				epsgCodeValue = code;
			} else {
				epsgCodeValue = null;
				safeToast(R.string.wrong_epsg, 3);
			}
		} catch (Exception e) {
			epsgCodeValue = null;
			safeToast(R.string.wrong_epsg, 3);
		}
		((TextView) findViewById(R.id.tv_epsg)).setText(epsgCodeValue == null ? "" : epsgCodeValue);
	}
	public final void applyProj4Code(View msgPreviewDataView, DialogInterface dialog1, int id) {
		EditText et_code = msgPreviewDataView.findViewById(R.id.et_code);
		try {			
			String code = et_code.getText().toString();
			CRSFactory cf = new CRSFactory();
			// The typed text is handed straight to proj4j as PROJ4 parameters under a placeholder
			// name.
			CoordinateReferenceSystem crs = cf.createFromParameters("noname", code);
			if (crs != null) {
				// Adds the "PROJ4," prefix that onCreate checks for when reloading.
				proj4Value = "PROJ4,"+crs.getParameterString();
			} else {
				proj4Value = null;
				safeToast(R.string.wrong_proj4, 3);
			}
		} catch (Exception e) {
			proj4Value = null;
			safeToast(R.string.wrong_proj4, 3);
		}
		((TextView) findViewById(R.id.tv_proj4)).setText(proj4Value == null ? "" : proj4Value);
	}
}
