/*
 * Shows a dialog that shares a location either as plain text or through an entry chosen from the
 * registered IntentEntry list, then starts the resulting activity. showDialog builds the views,
 * restores the last choices from the default preferences and wires the buttons; confirming calls
 * shareLocation, which builds the intent and saves the choices again. While the dialog is open a
 * compass listener updates scale, which is passed to the chosen intent builder, and it is removed
 * when the dialog is dismissed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityIntentsManager;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

public class ShareMapDialog {
	public CompassTracker.OrientationListener listener;
	public float scale;

	public ShareMapDialog() {
	}

	public void showDialog(final Activity activity, final String name, final String desc, final Location gpsInfoWpt, final Location gpsInfo, final double[] mapInfo, final int currentMapId) {
		View dialogContent = View.inflate(activity, R.layout.dialog_share_map, null);
		// Visibility 8 is View.GONE: the addon section is removed when either the setting or the
		// build flag hides addons.
		if (Aplicacion.instance.settings.hideAddonsPanel || BuildFlags.addonsHidden) {
			dialogContent.findViewById(R.id.ll_addon).setVisibility(8);
		}

		// Without a GPS fix the main section is hidden and the GPS option disabled, so sharing
		// falls back to the waypoint.
		if (gpsInfo == null) {
			dialogContent.findViewById(R.id.ll_main).setVisibility(8);
		}

		final RadioButton rbGps = (RadioButton)dialogContent.findViewById(R.id.rb_gps);
		rbGps.setEnabled(gpsInfo != null);
		final RadioButton rbTxt = (RadioButton)dialogContent.findViewById(R.id.rb_txt);
		RadioButton rbIntent = (RadioButton)dialogContent.findViewById(R.id.rb_intent);
		final Spinner spinnerIntent = (Spinner)dialogContent.findViewById(R.id.spinner5);
		// The intent spinner is usable only while its radio button is checked.
		rbIntent.setOnCheckedChangeListener((buttonView, isChecked) -> spinnerIntent.setEnabled(isChecked));
		final IntentEntry[] intents = (IntentEntry[])IntentRegistry.getIntents().toArray(new IntentEntry[0]);
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(activity, R.layout.myspinnertextview, intents);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerIntent.setAdapter(spinnerArrayAdapter);
		final SharedPreferences sharedPrefs = ProfileUtils.getDefaultPrefs();
		int savedPos = sharedPrefs.getInt("int_pos", 0);
		// A stored position beyond the current list is ignored, so the spinner keeps its default
		// selection.
		if (savedPos < intents.length) {
			spinnerIntent.setSelection(savedPos);
		}

		rbTxt.setChecked(sharedPrefs.getBoolean("sp_cg_tx", false));
		ImageButton btMore = (ImageButton)dialogContent.findViewById(R.id.bt_mas);
		// Only the first compass value is kept; the lambda is stored so the dismiss listener
		// removes this same instance.
		this.listener = (s, z, x) -> setScale(s, z, x);
		CompassTracker.getInstance().addListener(this.listener);
		ViewGroup dialogLayout = (ViewGroup)View.inflate(activity, R.layout.dialog_container4, null);
		dialogLayout.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
		ViewGroup contentHolder = (ViewGroup)dialogLayout.findViewById(R.id.container);
		contentHolder.addView(dialogContent);
		Button cancelButton = (Button)dialogLayout.findViewById(R.id.cancel_button);
		cancelButton.setVisibility(0);
		int dialogTheme = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
		AlertDialog.Builder builder = (new AlertDialog.Builder(activity, dialogTheme)).setView((View)dialogLayout);
		builder.setOnDismissListener(dialogInterface -> CompassTracker.getInstance().removeListener(ShareMapDialog.this.listener));
		final AlertDialog dialog = builder.create();
		// Touches outside do not close the dialog, so the buttons are the usual way out.
		dialog.setCanceledOnTouchOutside(false);

		cancelButton.setOnClickListener(view->dialog.dismiss());

		View confirmButton = dialogLayout.findViewById(R.id.confirm_button);

		confirmButton.setOnClickListener(view -> shareLocation(rbGps,gpsInfo,gpsInfoWpt,rbTxt,name,desc,spinnerIntent,sharedPrefs,intents,mapInfo,currentMapId,activity,dialog,view));

		btMore.setOnClickListener(view -> {
			// Dismissing first also unregisters the compass listener before the intents manager
			// opens for a result.
			dialog.dismiss();
			Intent intent = new Intent(activity, ActivityIntentsManager.class);
			activity.startActivityForResult(intent, 96);
		});
		dialog.show();
	}

	public final void setScale(float s, float z, float x) {
		this.scale = s;
	}

	public final void shareLocation(RadioButton rbGps, Location gpsInfo, Location gpsInfoWpt, RadioButton rbTxt, String name, String desc, Spinner spinnerIntent, SharedPreferences sharedPrefs, IntentEntry[] intents, double[] mapInfo, int currentMapId, Activity activity, AlertDialog dialog, View v) {
		Location locToShare;
		double alt;
		String coordsStr;
		// The GPS fix is used only when it exists and its option is checked; otherwise the
		// waypoint is shared, with altitude looked up from the elevation provider rather than
		// taken from the location.
		if (rbGps.isChecked() && gpsInfo != null) {
			// Locale.US forces a dot as decimal separator with seven decimals, e.g.
			// "1.5000000,2.2500000", whatever the device locale.
			coordsStr = String.format(Locale.US, "%.7f,%.7f", gpsInfo.getLatitude(), gpsInfo.getLongitude());
			alt = gpsInfo.getAltitude();
			locToShare = gpsInfo;
		} else {
			coordsStr = String.format(Locale.US, "%.7f,%.7f", gpsInfoWpt.getLatitude(), gpsInfoWpt.getLongitude());
			alt = CompositeElevationProvider.getDefault().getElevation(gpsInfoWpt.getLatitude(), gpsInfoWpt.getLongitude());
			locToShare = gpsInfoWpt;
		}

		Intent intent;
		if (rbTxt.isChecked()) {
			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			String headerStr = Aplicacion.instance.getString(R.string.share_pos, Aplicacion.instance.getString(R.string.app_name));
			// A non-null name is added even when empty, whereas the description needs text.
			if (name != null) {
				headerStr = headerStr + "\n\n" + Aplicacion.instance.getString(R.string.share_pos_name, name);
			}

			if (desc != null && !desc.isEmpty()) {
				headerStr = headerStr + "\n\n" + Aplicacion.instance.getString(R.string.share_pos_desc, desc);
			}

			// The text holds the header, a geo URI with altitude to two decimals, and two web
			// links built from the same coordinate pair.
			intent.putExtra("android.intent.extra.TEXT", String.format(Locale.US, "%s\n\ngeo:%s,%.2f\nhttps://maps.google.com/maps?q=%s\nhttps://position-share.example/position?q=%s", headerStr, coordsStr, alt, coordsStr, coordsStr));
		} else {
			int indexIntent = spinnerIntent.getSelectedItemPosition();
			// The spinner position is saved only when the intent route is used.
			sharedPrefs.edit().putInt("int_pos", indexIntent).apply();
			intent = intents[indexIntent].buildIntent(locToShare, mapInfo, currentMapId, this.scale, alt);
		}

		sharedPrefs.edit().putBoolean("sp_cg_tx", rbTxt.isChecked()).apply();
		// buildIntent may yield null, in which case nothing starts but the dialog still closes.
		if (intent != null) {
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				Aplicacion.instance.showToastResourceOnMain(R.string.err_no_found, 0, 3);
			}
		}

		dialog.dismiss();
	}
}
