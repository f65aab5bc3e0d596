/*
 * Shows a place search dialog with a keyword field, a geocoder selector and a box to limit results
 * to a bounding box. The selector opens on the index saved under geoc_ix, or 3 when none is saved.
 * Its listener keeps the limit box usable only for indices 0 and 3. Pressing OK calls startSearch,
 * which saves the chosen index and starts ActivitySearch for a result, passing the coordinates,
 * box, keywords and flags as extras.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obdera.oruxmaps.actividades.ActivitySearch;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

public abstract class GeocoderSearchDialog {

	/**
	 * Only indices 0 and 3 allow limiting; choosing 1, for example, disables the box and also
	 * unticks it, so a stale tick is not sent as limit_bbox.
	 */
	public static void setLimitEnabled(CheckBox cbLimit, int selectedIndex) {
		if (selectedIndex == 3 || selectedIndex == 0) {
			cbLimit.setEnabled(true);
		} else {
			cbLimit.setEnabled(false);
			cbLimit.setChecked(false);
		}
	}

	public static void startSearch(SharedPreferences prefs,
							DropdownController geocoder,
							Activity activity,
							double lat, double lon, double[] bboxSearch,
							boolean isForPlace,
							CheckBox cbLimit,
							EditText etKeywords,
							@SuppressWarnings("unused") DialogInterface dialog,
							@SuppressWarnings("unused") int which) {
		// Saving first makes the next dialog open on this same geocoder.
		prefs.edit().putInt("geoc_ix", geocoder.getSelectedIndex()).apply();

		Intent i = new Intent(activity, ActivitySearch.class);
		i.putExtra("geocoder", geocoder.getSelectedIndex());
		i.putExtra("lat", lat);
		i.putExtra("lon", lon);
		i.putExtra("bbox", bboxSearch);
		i.putExtra("single", isForPlace);
		i.putExtra("limit_bbox", cbLimit.isChecked());
		i.putExtra("cadena", etKeywords.getText().toString());
		// Request code 70 tags this search when its result returns to the activity.
		activity.startActivityForResult(i, 70);
	}

	public static void showSearchDialog(Activity activity, double[] bboxSearch, double lat, double lon, boolean isForPlace) {
		View layoutForm = View.inflate(activity, R.layout.searchs_view, null);
		SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
		// With nothing saved the dialog starts on index 3, which leaves the limit box enabled.
		int geocoderIndex = prefs.getInt("geoc_ix", 3);

		EditText etKeywords = layoutForm.findViewById(R.id.et_keywords);

		ImageButton ibHelp = layoutForm.findViewById(R.id.ib_help);
		ibHelp.setVisibility(View.GONE);

		View geocoderView = layoutForm.findViewById(R.id.sp_geocoder);
		DropdownController geocoder = new DropdownController(
				(AmazingSpinner) geocoderView,
				activity.getResources().getStringArray(R.array.entries_list_geo_server),
				geocoderIndex);

		CheckBox cbLimit = layoutForm.findViewById(R.id.cb_limit);
		// At open time only the enabled state is set; after that, each selection change applies
		// the same 0-or-3 rule through setLimitEnabled.
		cbLimit.setEnabled(geocoderIndex == 3 || geocoderIndex == 0);

		geocoder.setListener(selectedIndex -> setLimitEnabled(cbLimit, selectedIndex));

		// The confirm lambda captures the views, so startSearch reads the keywords and the tick
		// state as they are when OK is pressed.
		new DialogFactory.Builder(activity)
				.setCustomView(layoutForm)
				.setConfirmButtonRes(R.string.ok, (dialog, which) -> startSearch(prefs, geocoder, activity, lat, lon, bboxSearch, isForPlace,
						cbLimit, etKeywords, dialog, which))
				.setCancelButtonRes(R.string.cancel, null)
				.create()
				.show();
	}
}
