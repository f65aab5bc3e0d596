/*
 * Shows a waypoint filter dialog and turns its choices into an SQL selection over the poi columns,
 * or into the markers "--back--" or empty. showFilterDialog builds the views, fills the type and
 * track selections from the two strings saved in the profile, and keeps the check boxes consistent
 * through syncFilterChecks. On confirm, buildAndApplyFilter chains one " AND (...)" clause per
 * ticked condition, saves the button texts, appends the result to the caller's StringBuilder and
 * runs the caller's Runnable. showListFilterDialog reuses this with a runner that applies the
 * selection to an in-memory list through applyListFilter.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWaypointsBase;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Calendar;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class WptFilterDialogs {

	/**
	 * The reference point comes from the activity's intent extras "lat" and "lon", defaulting to
	 * 0. When both are exactly 0, the distance row is hidden and addDistanceClause would add
	 * nothing anyway.
	 */
	public static void showFilterDialog(MiSherlockFragmentActivity activity, LongSparseArray<Object> vNodeKeys, StringBuilder query, Runnable queryRunner, boolean showFolder) {
		double lat = activity.getIntent().getDoubleExtra("lat", 0);
		double lon = activity.getIntent().getDoubleExtra("lon", 0);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View fvalues = inflater.inflate(R.layout.select_wpt2, null);
		Button tracksButton = (Button) fvalues.findViewById(R.id.SpinnerTrack);
		Button tiposButton = (Button) fvalues.findViewById(R.id.SpinnerTipo);
		CheckBox cbTrack = (CheckBox) fvalues.findViewById(R.id.CheckBoxTrack);
		CheckBox cbTipo = (CheckBox) fvalues.findViewById(R.id.CheckBoxTipo);
		CheckBox cbFecha = (CheckBox) fvalues.findViewById(R.id.CheckBoxFecha);
		CheckBox cbDist = (CheckBox) fvalues.findViewById(R.id.CheckBoxDistancia);
		CheckBox cbChecked = (CheckBox) fvalues.findViewById(R.id.CheckBoxChecked);
		CheckBox resetFilter = fvalues.findViewById(R.id.CheckResetFilter);
		CheckBox cbNotFolder = fvalues.findViewById(R.id.Cb_not_folder);
		cbNotFolder.setVisibility(showFolder ? View.VISIBLE : View.INVISIBLE);
		EditText metros = (EditText) fvalues.findViewById(R.id.EditTextHastaDist);
		metros.setOnFocusChangeListener((v, hasFocus) -> enableDistanceOnInput(metros, cbDist, v, hasFocus));
		if (lat == 0 && lon == 0) {
			View layout2 = fvalues.findViewById(R.id.ll_dist);
			layout2.setVisibility(View.GONE);
		}
		// tSelect, tIds and tNombres are parallel by position in vNodeKeys, so index i of the
		// selection maps back to the key tIds[i] when the query is built.
		boolean[] tSelect = new boolean[vNodeKeys.size()];
		final long[] tIds = new long[vNodeKeys.size()];
		final String[] tNombres = new String[vNodeKeys.size()];
		for (int i = 0; i < vNodeKeys.size(); i++) {
			long id = vNodeKeys.keyAt(i);
			String name = (String) vNodeKeys.get(id);
			tIds[i] = id;
			tNombres[i] = name;
		}
		// Index 0 holds the saved type names and index 1 the saved track names, each
		// newline-joined as the buttons show them.
		String[] seleccionGuardada = loadSavedSelection();

		selectNamesFromText(tSelect, tNombres, seleccionGuardada[1]);
		// tiposSelect is indexed like this list, and buildAndApplyFilter reads iconIndex from the
		// same positions.
		ArrayList<WaypointIcon> tiposIds = Waypoint.getTypeRegistry().getTypes();
		boolean[] tiposSelect = new boolean[tiposIds.size()];

		selectTracksByName(tiposSelect, tiposIds, seleccionGuardada[0]);
		metros.setHint(metros.getHint() + " (" + Aplicacion.instance.settings.distanceUnit + ")");
		tracksButton.setText(seleccionGuardada[1]);
		tiposButton.setText(seleccionGuardada[0]);
		tracksButton.setOnClickListener(new SelectionClickListener(activity, tNombres, tSelect, tracksButton, cbTrack));
		tiposButton.setOnClickListener(v -> showTrackPicker(activity, tiposSelect, tiposIds, tiposButton, cbTipo, v));
		// One shared listener for every box, so syncFilterChecks can tell by identity which box
		// changed.
		CompoundButton.OnCheckedChangeListener changeListener = (buttonView, isChecked) -> syncFilterChecks(
				resetFilter, cbChecked, cbTrack, cbTipo, cbFecha, cbDist, cbNotFolder, buttonView, isChecked);
		cbTrack.setOnCheckedChangeListener(changeListener);
		cbTipo.setOnCheckedChangeListener(changeListener);
		cbFecha.setOnCheckedChangeListener(changeListener);
		cbDist.setOnCheckedChangeListener(changeListener);
		cbChecked.setOnCheckedChangeListener(changeListener);
		resetFilter.setOnCheckedChangeListener(changeListener);
		cbNotFolder.setOnCheckedChangeListener(changeListener);
		final ViewGroup container = (ViewGroup) View.inflate(activity, R.layout.dialog_container4, null);
		int background = Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark;
		container.setBackgroundResource(background);
		ViewGroup containerInternal = container.findViewById(R.id.container);
		containerInternal.addView(fvalues);
		Button cancel = container.findViewById(R.id.cancel_button);
		cancel.setVisibility(View.VISIBLE);
		int theme = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
		final AlertDialog alertDialog = new AlertDialog.Builder(activity, theme).setView(container).create();
		cancel.setOnClickListener(v -> dismissDialog(alertDialog, v));
		View ok = container.findViewById(R.id.confirm_button);
		// The argument order matters: resetFilter fills the cbChecked parameter, cbChecked fills
		// killChecked and cbTrack fills toEnable. So reset yields an empty query and the "checked"
		// box yields "--back--".
		ok.setOnClickListener(v -> applyFilter(resetFilter, cbChecked, cbTrack, tSelect, tIds, cbTipo, tiposSelect, tiposIds, cbDist, metros,
				activity, lat, lon, cbFecha, fvalues, cbNotFolder, tiposButton, tracksButton,
				query, queryRunner, alertDialog, v));
		// Touches outside are ignored, but back still cancels; a cancel leaves query untouched and
		// never runs queryRunner.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(true);
		alertDialog.show();
	}

	/**
	 * The same dialog for a list held in memory: its conditions are run against the stored
	 * waypoints, and shown is refilled with the entries of all (in the folder, unless it is "---")
	 * that match. "--back--" keeps the selected entries; no condition keeps every entry.
	 */
	public static void showListFilterDialog(MiSherlockFragmentActivity activity, LongSparseArray<Object> vNodeKeys, String folder, List all, List shown, Runnable done, List tracks, boolean showFolder) {
		// The builder is shared: buildAndApplyFilter appends to it and the lambda reads it only
		// when run, after the dialog is confirmed.
		StringBuilder query = new StringBuilder();
		showFilterDialog(activity, vNodeKeys, query, () -> applyListFilter(activity, query.toString().trim(), folder, all, shown, done), showFolder);
	}

	/**
	 * A null ids set means "no SQL condition", so every entry passes that test. Only a non-empty
	 * query other than "--back--" runs the database query.
	 */
	public static void applyListFilter(MiSherlockFragmentActivity activity, String query, String folder, List all, List shown, Runnable done) {
		HashSet<Long> ids = null;
		if (!query.isEmpty() && !"--back--".equals(query)) {
			ids = new HashSet<>();
			// Clauses are built with a leading " AND "; after the caller's trim, e.g. "AND
			// (poitipo='3')" becomes "(poitipo='3')" so it can stand alone as a selection.
			String selection = query.startsWith("AND ") ? query.substring(4) : query;
			try (Cursor c = MapsDbHelper.getInstance(activity).queryPois(selection, null, null)) {
				while (c.moveToNext()) ids.add(c.getLong(0));
			} catch (Exception e) {
				// On any query failure the method returns before touching shown, so the current
				// list stays as it was and done is not run.
				activity.safeToast(R.string.error, 3);
				return;
			}
		}
		List result = new ArrayList();
		for (Object o : all) {
			ActivityWaypointsBase.WaypointItem item = (ActivityWaypointsBase.WaypointItem) o;
			// "--back--" ignores the folder and keeps exactly the items whose selected flag is
			// set.
			if ("--back--".equals(query)) {
				if (item.selected) result.add(item);
				continue;
			}
			// A null folder or "---" lets items from every folder through.
			if (folder != null && !"---".equals(folder) && !folder.equals(item.waypoint.folder)) continue;
			if (ids == null || ids.contains(item.waypoint.id)) result.add(item);
		}
		// shown is cleared only after result is complete, and done runs last so it sees the
		// refilled list.
		shown.clear();
		shown.addAll(result);
		done.run();
	}

	public static boolean isSelectedAt(boolean[] selected, int index) {
		return selected[index];
	}

	public static String stringAt(String[] items, int index) {
		return items[index];
	}

	/**
	 * Joins the selected strings with "\n", the same separator selectNamesFromText splits on, so
	 * the button text can be saved and restored. Ticking the box makes the choice take effect
	 * without a second tap.
	 */
	public static void updateStringSelection(boolean[] selected, String[] items, Button button, CheckBox checkBox, final String[] p3, boolean[] p4) {
		String joined = IntStream.range(0, selected.length)
				.filter(index -> isSelectedAt(selected, index))
				.mapToObj(index -> stringAt(items, index))
				.collect(Collectors.joining("\n"));
		button.setText(joined);
		checkBox.setChecked(true);
	}

	public static String itemName(ArrayList<WaypointIcon> vNodeKeys, int index) {
		return vNodeKeys.get(index).name;
	}

	public static boolean isChosenAt(boolean[] selected, int index) {
		return selected[index];
	}

	/**
	 * Same as updateStringSelection but takes the names from the icon list, by the same index as
	 * selected.
	 */
	public static void showSelectedNames(ArrayList<WaypointIcon> vNodeKeys, Button button, CheckBox checkBox, String[] p3, boolean[] selected) {
		String joined = IntStream.range(0, selected.length)
				.filter(i -> isChosenAt(selected, i))
				.mapToObj(i -> itemName(vNodeKeys, i))
				.collect(Collectors.joining("\n"));
		button.setText(joined);
		checkBox.setChecked(true);
	}

	/**
	 * For each newline-separated name, marks the first icon with that exact name; names with no
	 * match are ignored and existing true flags are never cleared.
	 */
	public static void selectTracksByName(boolean[] selected, ArrayList<WaypointIcon> vNodeKeys, String text) {
		String[] seleccionado = text.split("\n");
		for (String value : seleccionado) {
			for (int i = 0; i < selected.length; i++) {
				if (value.equals(vNodeKeys.get(i).name)) {
					selected[i] = true;
					break;
				}
			}
		}
	}

	/**
	 * Marks the first entry equal to each newline-separated value; an entry can be matched only by
	 * exact text, so a renamed entry is not restored.
	 */
	public static void selectNamesFromText(boolean[] selected, String[] values, String text) {
		String[] seleccionado = text.split("\n");
		for (String value : seleccionado) {
			for (int i = 0; i < selected.length; i++) {
				if (value.equals(values[i])) {
					selected[i] = true;
					break;
				}
			}
		}
	}

	/**
	 * Writes under the keys loadSavedSelection reads, in the current profile; apply() stores
	 * asynchronously.
	 */
	public static void saveFilterSelection(String tipos, String tracks) {
		SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
		editor.putString("wpts_tipos2", tipos);
		editor.putString("wpts_tracks2", tracks);
		editor.apply();
	}

	public static void dismissDialog(AlertDialog alertDialog, View v) {
		alertDialog.dismiss();
	}

	/**
	 * Only a box becoming checked has an effect. Reset and "checked" each clear every condition
	 * box and each other; any condition box clears both of them. The nested setChecked(false)
	 * calls re-enter this listener with isChecked false, so they stop there.
	 */
	public static void syncFilterChecks(CheckBox resetFilter, final CheckBox cbChecked, CheckBox cbTrack, CheckBox cbTipo, CheckBox cbFecha, CheckBox cbDist, CheckBox cbNotFolder, CompoundButton buttonView, boolean isChecked) {
		if (isChecked == true) {
			if (buttonView == resetFilter || buttonView == cbChecked) {
				cbTrack.setChecked(false);
				cbTipo.setChecked(false);
				cbFecha.setChecked(false);
				cbDist.setChecked(false);
				cbNotFolder.setChecked(false);
				if (buttonView == resetFilter) {
					cbChecked.setChecked(false);
				}
				if (buttonView == cbChecked) {
					resetFilter.setChecked(false);
				}
			} else {
				resetFilter.setChecked(false);
				cbChecked.setChecked(false);
			}
		}
	}

	/**
	 * Runs on both focus gain and loss; any non-empty text ticks the distance box, and clearing
	 * the text never unticks it.
	 */
	public static void enableDistanceOnInput(EditText metros, CheckBox distanceCheckBox, View v, boolean hasFocus) {
		Editable editable = metros.getText();
		CharSequence charSequence = editable;
		if (charSequence.length() > 0) {
			distanceCheckBox.setChecked(true);
		}
	}

	public static void showStringPicker(MiSherlockFragmentActivity activity, String[] values, boolean[] selected, Button button, CheckBox checkBox, View v) {
		CheckListDialogs.showCheckListDialog(activity, null, values, selected, true, true,
				(p1, p2) -> updateStringSelection(selected, values, button, checkBox, p1, p2)
		);
	}

	/**
	 * The dialog lists getTypeNames() while the result is read through tiposIds by position, so
	 * both lists are taken to be in the same order.
	 */
	public static void showTrackPicker(MiSherlockFragmentActivity activity, boolean[] selected, final ArrayList<WaypointIcon> tiposIds, Button button, CheckBox checkBox, View v) {
		CheckListDialogs.showCheckListDialog(activity, null, Waypoint.getTypeRegistry().getTypeNames(), selected, true, true,
				(p1, p2) -> showSelectedNames(tiposIds, button, checkBox, p1, p2)
		);
	}

	public static void showTypePicker(MiSherlockFragmentActivity activity, String[] values, boolean[] selected, Button button, CheckBox checkBox, View v) {
		showStringPicker(activity, values, selected, button, checkBox, v);
	}

	/**
	 * Missing keys give empty strings, which split into no matching name.
	 */
	public static String[] loadSavedSelection() {
		String[] selection = new String[2];
		SharedPreferences ff = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
		selection[0] = ff.getString("wpts_tipos2", "");
		selection[1] = ff.getString("wpts_tracks2", "");
		return selection;
	}

	public static void applyFilter(CheckBox cbChecked, CheckBox killChecked, CheckBox toEnable, boolean[] tSelect, long[] tIds, CheckBox cbTipo, boolean[] selectTiposIds, final ArrayList<WaypointIcon> tiposIds, CheckBox cbDist, EditText metros,
									MiSherlockFragmentActivity activity, double lat, double lon, CheckBox cbFecha, View fvalues, CheckBox notFolder, Button tiposButton, Button tracksButton,
									StringBuilder query, Runnable queryRunner, AlertDialog alertDialog, View view) {
		buildAndApplyFilter(cbChecked, killChecked, toEnable, tSelect, tIds, cbTipo, selectTiposIds, tiposIds, cbDist, metros,
				activity, lat, lon, cbFecha, fvalues, notFolder, tiposButton, tracksButton,
				query, queryRunner, alertDialog, view);
	}

	/**
	 * The first box gives an empty query and the second "--back--"; only the else branch builds
	 * clauses and saves the button texts. Each clause starts with " AND ", so any subset can be
	 * combined in any order.
	 */
	public static void buildAndApplyFilter(CheckBox cbChecked, CheckBox killChecked, CheckBox toEnable, boolean[] tSelect, long[] tIds, CheckBox cbTipo, boolean[] selectTiposIds, final ArrayList<WaypointIcon> tiposIds, CheckBox cbDist, EditText metros,
											MiSherlockFragmentActivity activity, double lat, double lon, CheckBox cbFecha, View fvalues, CheckBox notFolder, Button tiposButton, Button tracksButton,
											StringBuilder query, Runnable queryRunner, AlertDialog alertDialog, View view) {
		String query2 = "";
		if (cbChecked.isChecked()) {
		} else if (killChecked.isChecked()) {
			query2 = "--back--";
		} else {
			if (toEnable.isChecked()) {
				// busqueda por tracks
				ArrayList<Long> vKeys = new ArrayList<Long>();
				for (int pos = 0; pos < tSelect.length; pos++) {
					if (tSelect[pos]) {
						vKeys.add(tIds[pos]);
					}
				}
				// If the box is ticked but no track is selected, addTrackClause leaves the query
				// unchanged.
				query2 = addTrackClause(vKeys, query2);
			}
			if (cbTipo.isChecked()) {
				// busqueda por tipos
				ArrayList<Integer> vTipos = new ArrayList<Integer>();
				for (int pos = 0; pos < selectTiposIds.length; pos++) {
					if (selectTiposIds[pos]) {
						vTipos.add(tiposIds.get(pos).iconIndex);
					}
				}
				query2 = addTypeClause(vTipos, query2);
			}
			if (cbDist.isChecked()) {
				try {
					// The typed value is divided by distanceFactor to turn the display unit into
					// the unit addDistanceClause expects. Text that does not parse skips only this
					// clause.
					double d = Double.parseDouble(metros.getText().toString()) / Aplicacion.instance.settings.distanceFactor;
					query2 = addDistanceClause(activity, d, query2, lat, lon);
				} catch (Exception ex) {
					// ignore
				}
			}
			if (cbFecha.isChecked()) {
				DatePicker dpDesde = (DatePicker) fvalues.findViewById(R.id.DatePickerDesde);
				DatePicker dpHasta = (DatePicker) fvalues.findViewById(R.id.DatePickerHasta);
				Calendar desde = Calendar.getInstance();
				// clear() zeroes the time fields, so each bound is midnight of its day.
				desde.clear();
				desde.set(dpDesde.getYear(), dpDesde.getMonth(), dpDesde.getDayOfMonth());
				Calendar hasta = Calendar.getInstance();
				hasta.clear();
				// Adding one day makes the exclusive upper bound cover the whole end day; Calendar
				// is lenient by default, so 31 January plus one becomes 1 February.
				hasta.set(dpHasta.getYear(), dpHasta.getMonth(), dpHasta.getDayOfMonth() + 1);
				query2 = addDateClause(desde, hasta, query2);
			}
			if (notFolder.isChecked()) {
				query2 += " AND poifolder='---' ";
			}
			saveFilterSelection(tiposButton.getText().toString(), tracksButton.getText().toString());
		}
		// The query is appended, not replaced, so it relies on the builder being empty when the
		// dialog opens, as in showListFilterDialog.
		query.append(query2);
		queryRunner.run();
		alertDialog.dismiss();
	}

	/**
	 * Bounds are epoch milliseconds, inclusive at the lower end and exclusive at the upper end,
	 * written as quoted literals.
	 */
	public static String addDateClause(Calendar desde, Calendar hasta, String query2) {
		query2 += " AND (" + "poitime" + ">='"
				+ desde.getTimeInMillis() + "' AND " + "poitime" + "<'" + hasta.getTimeInMillis() + "')";
		return query2;
	}

	/**
	 * Builds a latitude/longitude box around the reference point rather than a true circle. Its
	 * half-height is the latitude change of the point d away to the north, and its half-width the
	 * longitude change of the point d away to the east.
	 */
	public static String addDistanceClause(MiSherlockFragmentActivity activity, double d, String query2, double lat, double lon) {
		if (lat != 0 || lon != 0) {
			// lat lon de referencia
			StringBuilder sb = new StringBuilder(query2);
			sb.append(" AND (");
			double deltalat = Math.abs(lat - GeoMath.destinationPoint(lat, lon, 0, d)[0]);
			double lonpos = GeoMath.destinationPoint(lat, lon, 90, d)[1];
			// normalize to 360
			double lonref = lon;
			// Both longitudes are moved into 0..360 before subtracting, so a box near ±180 keeps a
			// small width. If lon is 179.9 and the eastward point comes back as -179.9, it becomes
			// 180.1 and deltalon is 0.2; a difference above 180 is folded back.
			if (lonref < 0) lonref += 360;
			if (lonpos < 0) lonpos += 360;
			double deltalon = Math.abs(lonpos - lonref);
			if (deltalon > 180) deltalon = 360 - deltalon;

			sb.append("poilat" + ">'");
			sb.append(lat - deltalat);
			sb.append("' ");
			sb.append(" AND ");
			sb.append("poilat" + "<'");
			sb.append(lat + deltalat);
			sb.append("' ");
			sb.append(" AND ");
			sb.append("poilon" + ">'");
			sb.append(lon - deltalon);
			sb.append("' ");
			sb.append(" AND ");
			sb.append("poilon" + "<'");
			sb.append(lon + deltalon);
			sb.append("' ");
			sb.append(")");
			query2 = sb.toString();
		}
		return query2;
	}

	/**
	 * Builds one OR group and then drops the trailing " OR " (four characters). For [2, 5] it adds
	 * " AND (poitipo='2' OR poitipo='5')"; an empty list adds nothing.
	 */
	public static String addTypeClause(ArrayList<Integer> vTipos, String query2) {
		if (!vTipos.isEmpty()) {
			// hay algun tipo seleccioando
			StringBuilder sb = new StringBuilder(query2);
			sb.append(" AND (");
			for (int tipo : vTipos) {
				sb.append("poitipo");
				sb.append("='");
				sb.append(tipo);
				sb.append("' OR ");
			}
			int length = sb.length();
			sb.delete(length - 4, length);
			sb.append(")");
			query2 = sb.toString();
		}
		return query2;
	}

	/**
	 * Same construction as addTypeClause over poitrack. For keys [7] it adds " AND
	 * (poitrack='7')"; an empty list leaves query2 as it was.
	 */
	public static String addTrackClause(ArrayList<Long> vKeys, String query2) {
		if (!vKeys.isEmpty()) {
			// alguna ruta seleccionada
			StringBuilder sb = new StringBuilder(query2);
			sb.append(" AND (");
			for (long key : vKeys) {
				sb.append("poitrack");
				sb.append("='");
				sb.append(key);
				sb.append("' OR ");
			}
			int length = sb.length();
			sb.delete(length - 4, length);
			sb.append(")");
			query2 = sb.toString();
		}
		return query2;
	}
}
