/*
 * Shows the statistics screen for one track or route. The track is loaded off the UI thread, then
 * labelled text rows are filled with totals and per-sensor summaries and an optional map
 * thumbnail. The user can pick a segment, draw up to two chart series, open a per-distance splits
 * table, and export, share or open related screens. onCreate reads preferences and the track
 * source, builds views in initViews, then loadStats hands the track to muestra, which stores it in
 * the track field that every later action reads. Checkbox, axis and split-distance choices are
 * read from preferences at start and written back in onPause.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;
import java.util.List;

import unnamed.Providers;
import android.graphics.BitmapFactory;
import unnamed.BuildFlags;
import unnamed.ListDialogBuilder;
import unnamed.Disposable;
import unnamed.Track;
import unnamed.DialogWrapper;
import unnamed.TileLayerProvider;
import unnamed.FormatUtils;
import unnamed.RouteTracker;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;
import unnamed.TrackPath;
import unnamed.TrackSpeedCalculator;
import unnamed.PreferenceUtils;
import unnamed.VoiceControl;
import unnamed.ProfileUtils;
import unnamed.TrackHtmlExporter;
import unnamed.AndroidSchedulers;
import unnamed.DialogFactory;
import unnamed.TrackDbOps;
import unnamed.HeartRateZones;
import unnamed.DisposableContainer;
import unnamed.IconUtil;
import unnamed.LoadTask;
import unnamed.MessageDialogFragment;
import unnamed.StatsChartBuilder;

public class ActivityStats extends MiSherlockFragmentActivity {
	/**
	 * Each value view (tv_hrm_min, tv_calories, tv_steps and so on) has a numbered label view
	 * beside it; edit7 shows or hides label and value together, so a section with no data
	 * disappears instead of showing an empty value.
	 */
	public TextView tv_trackname, tv_hini, tv_hfin, tv_timemov, tv_avgspeed, tv_maxspeed, tv_maxalt, tv_minalt, tv_speedup, tv_speeddown,
			tv_pup, tv_pdown, tv_timeup, tv_timedown, tv_distUp, tv_distDown, tv_dist, tv_avgSpeedmov, tv_avgPace, tv_maxPace,
			tv_018, tv_hrm_min, tv_019, tv_hrm_max, tv_020, tv_hrm_med, tv_027, tv_calories, tv_030, tv_steps, tv_037, tv_steps_dist, 
			tv_040, tv_cad_avg, tv_047, tv_cad_max, tv_050, tv_power_avg, tv_057, tv_power_max, tv_060, tv_temp_avg, tv_067, tv_temp_max;
	/**
	 * One checkbox per chart series; onGraphCheckChanged limits how many can be on at once, and
	 * updateSensorChecks disables those whose sensor channel has no data in the track.
	 */
	public CheckBox ele_ch, hr_ch, v1_ch, inc_ch, cad_ch, temp_ch, v2_ch, wat_ch, net_ch;
	
	/**
	 * X-axis choice for charts: rbd plots against distance, rbt against time; rbt is disabled
	 * while incline is checked in the new incline mode.
	 */
	public RadioButton rbd, rbt;
	/**
	 * Kept so muestra can update the segment-related items when the track arrives after the menu
	 * was already built.
	 */
	public Menu menu;
	/**
	 * True while the splits table is visible; toggleSplits flips it and showElapsedDistanceDialog
	 * sets it after rebuilding the table.
	 */
	public boolean collapsed;
	/**
	 * Null until loading finishes; set by muestra and cleared in onDestroy, so menu actions check
	 * it before use.
	 */
	public Track track;
	/**
	 * Profile temperature offset, always held in Celsius degrees (onCreate divides it by 1.8 for a
	 * Fahrenheit profile) so it can be added before any display conversion.
	 */
	public float tempCorrection;
	public boolean fahrenheit;
	public ImageView im_map;
	/**
	 * When false, incline takes two chart slots, allows only the distance axis and sets a
	 * different flag bit in callGraphThread.
	 */
	public boolean oldIncline;
	/**
	 * Set when a new map thumbnail is requested; the home action then returns result code 444.
	 */
	public boolean statsChanged = false;
	/**
	 * When set, both volume keys start voice recognition and are consumed by onKeyDown.
	 */
	public boolean volumeVoice;
	/**
	 * Holds thumbnail subscriptions so onDestroy can dispose them.
	 */
	public final DisposableContainer subscriptions = new DisposableContainer();
	/**
	 * Passed to the chart builder and the HTML export; onSegmentSelected changes it.
	 */
	public int selectedSegment = -1; // -1 = all segments
	/**
	 * Split length in the display distance unit from getUnitInfo; the dialog only accepts values
	 * above 0.1.
	 */
	public double elapsedDistance = 1.0;

	/**
	 * One shared listener for all nine graph checkboxes, so every toggle runs the same slot-limit
	 * check.
	 */
	public final CompoundButton.OnCheckedChangeListener checkListener = this::onGraphCheckChanged;
	
	/**
	 * Display unit for splits: scale is metres per unit and unitLabel starts with a space so it
	 * can follow a number directly.
	 */
	public static class UnitInfo {
		public String unitLabel;
		public double scale;
	}

	/**
	 * Error and completion callbacks of the thumbnail subscription in loadThumbnail; they take no
	 * action, so the image view keeps whatever it showed before.
	 */
	public static void onBitmapError(Throwable thr) {
	}

	public static void onBitmapComplete() {
	}

	/**
	 * Tapping the thumbnail asks whether to regenerate it.
	 */
	private void onMapClick(View v) {
		confirmRefreshThumbnail();
	}

	/**
	 * Wraps the inflated layout in a ScrollView, binds every view, restores checkbox and axis
	 * state from the default preferences and wires click handlers. It must run before loadStats
	 * delivers, because muestra and the stats methods write straight into these fields.
	 */
	private void initViews() {
		ScrollView scView = new ScrollView(this);
		ViewGroup inflatedView = (ViewGroup) getLayoutInflater().inflate(R.layout.informe_track_ruta, null);
		scView.addView(inflatedView);
		setContentView(scView);
		tv_trackname = (TextView) findViewById(R.id.Tv_nombre);
		tv_hini = (TextView) findViewById(R.id.Tv_hora_ini);
		tv_hfin = (TextView) findViewById(R.id.Tv_hora_fin);
		tv_dist = (TextView) findViewById(R.id.Tv_dist);
		tv_avgspeed = (TextView) findViewById(R.id.Tv_avgspeed);
		tv_maxspeed = (TextView) findViewById(R.id.Tv_maxspeed);
		tv_avgPace = (TextView) findViewById(R.id.Tv_avgpace);
		tv_maxPace = (TextView) findViewById(R.id.Tv_maxpace);
		tv_maxalt = (TextView) findViewById(R.id.Tv_maxalt);
		tv_minalt = (TextView) findViewById(R.id.Tv_minalt);
		tv_speedup = (TextView) findViewById(R.id.Tv_speedup);
		tv_speeddown = (TextView) findViewById(R.id.Tv_speeddown);
		tv_pup = (TextView) findViewById(R.id.Tv_upalt);
		tv_pdown = (TextView) findViewById(R.id.Tv_downalt);
		tv_timeup = (TextView) findViewById(R.id.Tv_timeup);
		tv_timedown = (TextView) findViewById(R.id.Tv_timedown);
		tv_avgSpeedmov = (TextView) findViewById(R.id.Tv_avgspeedMov);
		tv_timemov = (TextView) findViewById(R.id.Tv_timeMov);
		tv_hrm_min = (TextView) findViewById(R.id.Tv_min_hrm);
		tv_hrm_max = (TextView) findViewById(R.id.Tv_max_hrm);
		tv_hrm_med = (TextView) findViewById(R.id.Tv_med_hrm);
		tv_calories = (TextView) findViewById(R.id.Tv_calories);
		tv_steps = (TextView) findViewById(R.id.Tv_steps);
		tv_steps_dist = (TextView) findViewById(R.id.Tv_steps_dist);
		tv_cad_avg = (TextView) findViewById(R.id.Tv_cad_avg);
		tv_cad_max = (TextView) findViewById(R.id.Tv_cad_max);
		tv_power_avg = (TextView) findViewById(R.id.Tv_power_avg);
		tv_power_max = (TextView) findViewById(R.id.Tv_power_max);
		tv_temp_avg = (TextView) findViewById(R.id.Tv_temp_avg);
		tv_temp_max = (TextView) findViewById(R.id.Tv_temp_max);
		tv_distUp = (TextView) findViewById(R.id.Tv_dist_up);
		tv_distDown = (TextView) findViewById(R.id.Tv_dist_down);
		
		// textos hrm, cad, temp
		tv_018 = (TextView) findViewById(R.id.Tv_018);
		tv_019 = (TextView) findViewById(R.id.Tv_019);
		tv_020 = (TextView) findViewById(R.id.Tv_020);
		tv_027 = (TextView) findViewById(R.id.Tv_027);
		tv_030 = (TextView) findViewById(R.id.Tv_030);
		tv_037 = (TextView) findViewById(R.id.Tv_037);
		
		tv_040 = (TextView) findViewById(R.id.Tv_040);
		tv_047 = (TextView) findViewById(R.id.Tv_047);
		tv_050 = (TextView) findViewById(R.id.Tv_050);
		tv_057 = (TextView) findViewById(R.id.Tv_057);
		tv_060 = (TextView) findViewById(R.id.Tv_060);
		tv_067 = (TextView) findViewById(R.id.Tv_067);
		
		// The splits header shows or hides the per-distance table.
		inflatedView.findViewById(R.id.Tv_16_1).setOnClickListener(this::onSplitsButtonClick);
		Button bt2 = (Button) findViewById(R.id.Tv_16_8);
		SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
		elapsedDistance = prefs.getFloat("elapsed_dist", 1f);
		volumeVoice = prefs.getBoolean("vol_voice", false);
		// The button caption shows the current split distance with the unit label;
		// showElapsedDistanceDialog rewrites it when a new value is accepted.
		bt2.setText(String.format(Aplicacion.fallbackLocale, "%s (%,.2f %s)", getString(R.string.elapse_dist), elapsedDistance, getUnitInfo().unitLabel));

		bt2.setOnClickListener(this::onElapsedDistanceClick);
		
		hr_ch = (CheckBox) findViewById(R.id.Rb_hea);
		ele_ch = (CheckBox) findViewById(R.id.Rb_alt);
		v1_ch = (CheckBox) findViewById(R.id.Rb_vel);
		inc_ch = (CheckBox) findViewById(R.id.Rb_inc);
		cad_ch = (CheckBox) findViewById(R.id.Rb_cad);
		temp_ch = (CheckBox) findViewById(R.id.Rb_temp);
		v2_ch = (CheckBox) findViewById(R.id.Rb_vel2);
		// Appends a GPS marker to the second speed box's text to set it apart from the first.
		v2_ch.setText(String.format("%s (GPS)", v2_ch.getText()));
		wat_ch = (CheckBox) findViewById(R.id.Rb_wat);
		net_ch = (CheckBox) findViewById(R.id.Rb_net);
		
		Button btView = (Button) findViewById(R.id.Bt_view2);
		btView.setOnClickListener(v -> showGraph());
		
		// On a first run only elevation is checked.
		ele_ch.setChecked(prefs.getBoolean("rbalt", true));
		hr_ch.setChecked(prefs.getBoolean("rbhea", false));
		inc_ch.setChecked(prefs.getBoolean("rbinc", false));
		v1_ch.setChecked(prefs.getBoolean("rbvel", false));
		cad_ch.setChecked(prefs.getBoolean("rbcad", false));
		temp_ch.setChecked(prefs.getBoolean("rbtem", false));
		v2_ch.setChecked(prefs.getBoolean("rbvel2", false));
		wat_ch.setChecked(prefs.getBoolean("rbwat", false));
		net_ch.setChecked(prefs.getBoolean("rbnet", false));

		// Listeners are attached only after the saved states are applied, so restoring never
		// triggers onGraphCheckChanged.
		ele_ch.setOnCheckedChangeListener(checkListener);
		v1_ch.setOnCheckedChangeListener(checkListener);
		inc_ch.setOnCheckedChangeListener(checkListener);
		hr_ch.setOnCheckedChangeListener(checkListener);
		cad_ch.setOnCheckedChangeListener(checkListener);
		temp_ch.setOnCheckedChangeListener(checkListener);
		v2_ch.setOnCheckedChangeListener(checkListener);
		wat_ch.setOnCheckedChangeListener(checkListener);
		net_ch.setOnCheckedChangeListener(checkListener);
		
		// The time axis is restored only where it is allowed: in the new incline mode with incline
		// checked, the chart stays on distance.
		boolean tm = prefs.getBoolean("rb_t", false) && (oldIncline || !inc_ch.isChecked());
		rbd = (RadioButton) findViewById(R.id.Rb_dist2);
		rbd.setChecked(!tm);
		rbt = (RadioButton) findViewById(R.id.Rb_time2);
		rbt.setChecked(tm);
		rbt.setEnabled(oldIncline || !inc_ch.isChecked());
		im_map = (ImageView) findViewById(R.id.im_mapa);
		im_map.setOnClickListener(this::onMapClick);
		// The thumbnail title follows the same hide setting that muestra uses for the image.
		findViewById(R.id.tv_mapa).setVisibility(aplicacion.settings.hideMapThumbnail ? View.GONE : View.VISIBLE);
		
		// Step rows are hidden when none of the three build flags is set.
		if (!BuildFlags.pedometerEnabled && !BuildFlags.fitnessEnabled && !BuildFlags.sportsEnabled){
			findViewById(R.id.Tv_030).setVisibility(View.GONE);
			findViewById(R.id.Tv_037).setVisibility(View.GONE);
			findViewById(R.id.Tv_steps).setVisibility(View.GONE);
			findViewById(R.id.Tv_steps_dist).setVisibility(View.GONE);
		}
	}

	// enables only the graph options for which the track has sensor data
	public final void updateSensorChecks(){
		// getStats indices map to channels as used below: 0 heart rate, 1 cadence, 2 temperature,
		// 3 GPS speed, 4 power, 5 net. With no track or no zones object every flag stays false and
		// every sensor box is disabled.
		boolean hasHrm = false, hasCad = false, hasTemp = false, hasGpsSpeed = false, hasPower = false, hasNet = false;
		HeartRateZones tStats;
		if (track != null && (tStats = track.getHeartRateZones()) != null) {
			hasHrm = tStats.getStats(0).hasData();
			hasCad = tStats.getStats(1).hasData();
			hasTemp = tStats.getStats(2).hasData();
			hasGpsSpeed = tStats.getStats(3).hasData();
			hasPower = tStats.getStats(4).hasData();
			hasNet = tStats.getStats(5).hasData();
		}
		// Unchecking before disabling keeps a disabled box from staying checked and counting
		// toward the two-series limit; setChecked(false) on a checked box also fires
		// onGraphCheckChanged.
		if (!hasHrm) hr_ch.setChecked(false);
		hr_ch.setEnabled(hasHrm);
		if (!hasCad) cad_ch.setChecked(false);
		cad_ch.setEnabled(hasCad);
		if (!hasTemp) temp_ch.setChecked(false);
		temp_ch.setEnabled(hasTemp);
		if (!hasGpsSpeed) v2_ch.setChecked(false);
		v2_ch.setEnabled(hasGpsSpeed);
		if (!hasPower) wat_ch.setChecked(false);
		wat_ch.setEnabled(hasPower);
		if (!hasNet) net_ch.setChecked(false);
		net_ch.setEnabled(hasNet);
	}

	/**
	 * Builds the splits table with one row per split for each segment, from the rows returned by
	 * TrackSpeedCalculator.computeSegments. Each row shows cumulative distance, split time, two
	 * speed columns and two altitude columns.
	 */
	public final void reemps(){
		UnitInfo aadapt = getUnitInfo();
		// convD turns metres back into display units for the cumulative column; scale then becomes
		// the split length in metres.
		double convD = 1 / aadapt.scale;
		aadapt.scale = aadapt.scale * elapsedDistance;
		int convI;
		// Long tracks get coarser rows so the table stays short. Example: km with a split of 1
		// gives a scale of 1000; a 150 km track gives 150000 / 1000 = 150, over 100, so convI is
		// 10 and each row covers 10 km.
		if (track.totalDistance / aadapt.scale > 1000) convI = 100;
		else if (track.totalDistance / aadapt.scale > 100) convI = 10;
		else convI = 1;
		LinearLayout ly = (LinearLayout) findViewById(R.id.rl_parciales);
		ly.setVisibility(View.VISIBLE);
		// Six equal columns sized from the header's current width, so the table depends on layout
		// having happened; onConfigurationChanged hides it for this reason.
		int w = findViewById(R.id.Tv_16).getWidth() / 6;
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(w,
			LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout li1 = (LinearLayout) findViewById(R.id.include1);
		ImageView im1 = (ImageView) li1.findViewById(R.id.iv1);
		im1.setLayoutParams(pm);
		im1 = (ImageView) li1.findViewById(R.id.iv2);
		im1.setLayoutParams(pm);
		im1 = (ImageView) li1.findViewById(R.id.iv3);
		im1.setLayoutParams(pm);
		im1 = (ImageView) li1.findViewById(R.id.iv4);
		im1.setLayoutParams(pm);
		im1 = (ImageView) li1.findViewById(R.id.iv5);
		im1.setLayoutParams(pm);
		im1 = (ImageView) li1.findViewById(R.id.iv6);
		im1.setLayoutParams(pm);
		LinearLayout li2 = (LinearLayout) findViewById(R.id.include2);
		TextView tv1 = (TextView) li2.findViewById(R.id.textView1);
		tv1.setLayoutParams(pm);
		tv1.setText(aadapt.unitLabel);
		TextView tv2 = (TextView) li2.findViewById(R.id.textView2);
		tv2.setLayoutParams(pm);
		tv2.setText("mm:ss");
		TextView tv3 = (TextView) li2.findViewById(R.id.textView3);
		tv3.setLayoutParams(pm);
		tv3.setText(aplicacion.settings.speedUnit);
		TextView tv4 = (TextView) li2.findViewById(R.id.textView4);
		tv4.setLayoutParams(pm);
		tv4.setText(aplicacion.settings.speedUnit);
		TextView tv5 = (TextView) li2.findViewById(R.id.textView5);
		tv5.setLayoutParams(pm);
		tv5.setText(aplicacion.settings.altitudeUnit);
		TextView tv6 = (TextView) li2.findViewById(R.id.textView6);
		tv6.setLayoutParams(pm);
		tv6.setText(aplicacion.settings.altitudeUnit);

		LinearLayout sc = (LinearLayout) ly.findViewById(R.id.scrollView1);
		// Old rows are cleared so a rebuild after a new split distance does not append duplicates.
		sc.removeAllViews();
		for (TrackPath t : track.getSegments()) {
			// Cumulative distance restarts at zero for every segment.
			double kmStep = 0;
			List<double[]> msecs = TrackSpeedCalculator.computeSegments(t, aadapt.scale * convI);
			for (double[] line : msecs){
				LinearLayout li = (LinearLayout) View.inflate(this, R.layout.itemtabla, null);
				sc.addView(li);
				// line[0] is the row's distance in metres; the running sum times convD gives the
				// label, e.g. 1000 m rows in km read 1.00, 2.00, and so on.
				kmStep = kmStep + line[0]; 
				TextView text1 = (TextView) li.findViewById(R.id.textView1);
				text1.setText(String.format(Aplicacion.fallbackLocale, "%,.2f", kmStep * convD));
				text1.setLayoutParams(pm);
				TextView tex1 = (TextView) li.findViewById(R.id.textView2);
				// line[2] is milliseconds shown as mm:ss: 330000 ms gives 5 whole minutes and
				// (330000 − 300000) / 1000 = 30 s, so "05:30"; minutes are not wrapped into hours.
				tex1.setText(String.format(Aplicacion.fallbackLocale, "%02d:%02d", (int) line[2] / 60000, (int) (((long) line[2]) - ((long) line[2] / 60000) * 60000) / 1000));
				tex1.setLayoutParams(pm);
				TextView tex2 = (TextView) li.findViewById(R.id.textView3);
				// Average speed of the row, as metres over seconds, passed to the speed converter
				// for the user's unit.
				tex2.setText(aplicacion.settings.speedConverter.format(line[0] / (line[2] / 1000.0)));
				tex2.setLayoutParams(pm);
				tex2 = (TextView) li.findViewById(R.id.textView4);
				tex2.setText(aplicacion.settings.speedConverter.format(line[3]));
				tex2.setLayoutParams(pm);
				tex2 = (TextView) li.findViewById(R.id.textView5);
				tex2.setText(String.format(Aplicacion.fallbackLocale, "%,.2f", line[4]));
				tex2.setLayoutParams(pm);
				tex2 = (TextView) li.findViewById(R.id.textView6);
				tex2.setText(String.format(Aplicacion.fallbackLocale, "%,.2f", line[5]));
				tex2.setLayoutParams(pm);
			}
		}
	}

	/**
	 * Confirmation dialog; accepting runs onExportConfirmed, which exports the selected segment,
	 * or the whole track, in the background.
	 */
	public final void saveToFileMenu(){
		new DialogWrapper.DialogBuilder(this)
				.setTitle(R.string.options)
				.setMessage(R.string.exp_stats)
				.setPositiveButton(R.string.ok, this::onExportConfirmed)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	/**
	 * mode is 1 for a time x-axis and 0 for distance, as showGraph passes it; the chart covers the
	 * segment in selectedSegment.
	 */
	public final void callGraphThread(boolean cad, boolean temp, boolean hr, boolean ele, boolean velg,
		boolean inc, boolean gps, boolean wat, boolean net, int mode){
		// Packs the chosen series into one bit mask for the chart builder, one bit per series.
		// Example: elevation plus heart rate gives 0x8 | 0x1 = 0x9; incline sets one of two bits
		// depending on oldIncline.
		int v = 0;
		if (cad) v |= 0x00000002;
		if (temp) v |= 0x00000004;
		if (hr) v |= 0x00000001;
		if (ele) v |= 0x00000008;
		if (velg) v |= 0x00000010;
		if (inc) v |= oldIncline ? 0x00000020 : 0x00000200;
		if (gps) v |= 0x00000040;
		if (wat) v |= 0x00000080;
		if (net) v |= 0x00000100;
		
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		
		LineChart chart = new LineChart(this);
		new StatsChartBuilder().build(this, chart, track, selectedSegment, v, mode, null);
	}

	/**
	 * All imperial units (mi, ft, yd) map to miles and the metric ones to kilometres, so splits
	 * are never in feet or metres. A new object is made on every call, so reemps can change scale
	 * without affecting other callers.
	 */
	public final UnitInfo getUnitInfo() {
		UnitInfo aadapt = new UnitInfo();
		switch (aplicacion.settings.distanceUnit) {
			case "mi":
			case "ft":
			case "yd":
				aadapt.scale = 1609.344000614692;
				aadapt.unitLabel = " mi";
				break;
			case "NM":
				aadapt.scale = 1852.000001563088;
				aadapt.unitLabel = " NM";
				break;
			case "m":
			case "km":
				aadapt.scale = 1000;
				aadapt.unitLabel = " km";
				break;
		}
		return aadapt;
	}

	/**
	 * Loads the track on the worker pool and delivers it on the UI thread. Source order: the track
	 * passed in; otherwise the logger's current track, the route tracker's current route, or the
	 * stored track trackId. Cancelling the progress dialog cancels the task and closes the screen.
	 */
	public final void loadStats(final Track tk, final boolean mainTrack, final boolean mainRoute, final long trackId) {
		LoadTask loadTask = new LoadTask() {
			public final void deliver(Track loaded, Bitmap bitmap1) {
				dismissProgressDialog();
				// The load may have been cancelled, or the activity closed, while the task ran;
				// the result is then dropped.
				if (cancelled || destroyed || isFinishing()) return;
				muestra(loaded, bitmap1);
			}

			@Override
			public void run() {
				Track track1 = tk;
				if (track1 == null) {
					if (mainTrack)
						track1 = TrackLogger.getInstance().getCurrentTrack();
					else if (mainRoute)
						track1 = RouteTracker.getInstance().getCurrentRoute();
					else
						track1 = TrackDbOps.loadTrack(trackId, true, true, false);
				}
				Bitmap bitmap = null;
				// A stored thumbnail blob for trackId is decoded here; without one, a map image is
				// requested asynchronously and arrives later through showMapBitmap.
				if (!cancelled && track1 != null) {
					byte[] blob = TrackDbOps.loadTrackBlob(trackId);
					if (blob != null && blob.length != 0)
						bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					else if (!aplicacion.settings.hideMapThumbnail && !destroyed && !isFinishing())
						loadThumbnail(track1, false);
				}
				if (!cancelled) {
					Track track2 = track1;
					Bitmap bitmap2 = bitmap;
					// Copied into effectively final locals because the lambda cannot capture the
					// reassigned track1 and bitmap.
					runOnUiThread(() -> deliver(track2, bitmap2));
				}
			}
		};
		// The cancel hook is registered before the task is submitted, so the whole load can be
		// cancelled.
		displayProgressDialog(getString(R.string.proceso_largo), di -> onLoadCancelled(loadTask, di), false);
		aplicacion.getWorkerPool().submit(loadTask);
	}

	/**
	 * Receives the loaded track on the UI thread. A null track or one with no segments closes the
	 * screen with a toast. Otherwise the segment-dependent menu items are updated and the stats
	 * and thumbnail are filled. Any exception while filling closes the screen instead of leaving a
	 * half-filled view.
	 */
	public final void muestra(Track tr, Bitmap bmap){
		track = tr;
		if (tr == null || tr.getSegments().isEmpty()) {
			finish();
			safeToast(R.string.no_stats, 3);
		} else { 
			// The menu may not exist yet; onCreateOptionsMenu applies the same visibility rules
			// when it is built later.
			if (menu != null) {
				menu.findItem(499).setVisible(tr.getSegments().size() > 1);
				menu.findItem(69).setVisible(tr.hasStyledSegments());
			}
			try {
				showTrackStats();
				if (aplicacion.settings.hideMapThumbnail) im_map.setVisibility(View.GONE);
				else {
					// A null bitmap leaves the view as it is; a thumbnail requested by loadStats
					// shows up later through showMapBitmap.
					if (bmap != null) {
						im_map.setVisibility(View.VISIBLE);
						im_map.setImageBitmap(bmap);
					}
				}
			}
			catch (Exception e) { 
				try {
					finish();
				}
				catch (Exception ex) {}
			}
		}
	}

	public final void onExportConfirmed(DialogInterface dialog, int whichButton) {
		TrackHtmlExporter.exportInBackground(track, selectedSegment);
	}

	/**
	 * Bound to the progress dialog's cancel action in loadStats.
	 */
	public final void onLoadCancelled(LoadTask task, DialogInterface di) {
		task.cancel();
		finish();
	}

	/**
	 * Thumbnail callback, run on the main scheduler; it is ignored once the activity is finishing
	 * or destroyed.
	 */
	public final void showMapBitmap(Bitmap img) {
		if (!destroyed && !isFinishing()){
			im_map.setVisibility(View.VISIBLE);
			im_map.setImageBitmap(img);
		}
	}

	/**
	 * Enforces the limit of two chart series. Checking incline in the new mode while the time axis
	 * is selected switches to distance, since that mode is distance-only. Incline then counts as
	 * two series, so together with any other series the total exceeds two.
	 */
	public final void onGraphCheckChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == inc_ch && isChecked && rbt.isChecked() && !oldIncline) {
			Aplicacion.instance.showToastResourceOnMain(R.string.only_dist, Toast.LENGTH_SHORT, 2);
			rbd.setChecked(true);
			rbt.setChecked(false);
		}
		rbt.setEnabled(oldIncline || !inc_ch.isChecked());
		int enabledGraph = (ele_ch.isChecked() ? 1 : 0)
				+ (v1_ch.isChecked() ? 1 : 0)
				+ (inc_ch.isChecked() ? (oldIncline ? 1 : 2) : 0)
				+ (hr_ch.isChecked() ? 1 : 0)
				+ (cad_ch.isChecked() ? 1 : 0)
				+ (temp_ch.isChecked() ? 1 : 0)
				+ (v2_ch.isChecked() ? 1 : 0)
				+ (wat_ch.isChecked() ? 1 : 0)
				+ (net_ch.isChecked() ? 1 : 0);

		// at most two graphs at once; incline alone counts as two unless the old mode is on
		if (enabledGraph > 2) {
			// Over the limit, the first other checked box is cleared, in the order elevation,
			// heart rate, cadence, temperature, speed, GPS speed, power, net, incline; the box
			// just touched is kept. Example: with elevation and heart rate on, checking cadence
			// gives 3, so elevation is cleared. That uncheck re-enters this method with a total of
			// at most two, so nothing more happens.
			Aplicacion.instance.showToastResourceOnMain((!oldIncline && inc_ch.isChecked()) ? R.string.inc_stdln : R.string.no_mas_dos, Toast.LENGTH_LONG, 2);
			if (uncheckOthers(buttonView, ele_ch)) return;
			if (uncheckOthers(buttonView, hr_ch)) return;
			if (uncheckOthers(buttonView, cad_ch)) return;
			if (uncheckOthers(buttonView, temp_ch)) return;
			if (uncheckOthers(buttonView, v1_ch)) return;
			if (uncheckOthers(buttonView, v2_ch)) return;
			if (uncheckOthers(buttonView, wat_ch)) return;
			if (uncheckOthers(buttonView, net_ch)) return;
			uncheckOthers(buttonView, inc_ch);
		}
	}

	/**
	 * whichButton is the list position from selSegment, where 0 is the "all" entry, so position 2
	 * gives val 1, the second segment. A value of -1, or one past the last segment, shows
	 * whole-track stats.
	 */
	public final void onSegmentSelected(DialogInterface di, int whichButton){
		int val = whichButton - 1;   // -1 offset; -1 = all segments
		if (track != null){
			selectedSegment = val;
			if (val > -1 && (track.getSegments().size() > selectedSegment)) showSegmentStats(track.getSegments().get(selectedSegment));
			else showTrackStats();
		}
	}

	public final void onSplitsButtonClick(View v) {
		toggleSplits();
	}

	public final void onElapsedDistanceClick(View v) {
		showElapsedDistanceDialog((Button) v);
	}

	public final void onShareConfirmed(DialogInterface di, int w) {
		newParcial();
	}

	/**
	 * The track goes to the capture screen through the application's extras store rather than
	 * through the intent.
	 */
	private void newParcial(){
		Intent iParcial = new Intent(this, ActivityCaptureStats.class);
		aplicacion.putExtra("tk_stats", track);
		startActivity(iParcial);
	}

	/**
	 * Requests a map image for the track, passing bmp through to the provider, and observes the
	 * result on the main scheduler so showMapBitmap can touch views. The disposable goes to
	 * subscriptions.canSplit, and onDestroy disposes subscriptions. statsChanged makes the home
	 * action report result 444.
	 */
	public final void loadThumbnail(Track tk, boolean bmp) {
		Disposable d = TileLayerProvider.getInstance().getBitmapAsync(tk,  
			false, false, bmp)
			.observeOn(AndroidSchedulers.getMainScheduler())
			.subscribeOn(Providers.getView())
			.subscribe(
				given -> showMapBitmap(given),
				given -> onBitmapError(given),
				() -> onBitmapComplete()
		);
		statsChanged = true;
		subscriptions.canSplit(d);
	}

	/**
	 * Flips the mode and saves it under old_incl_g in the profile preferences, which onCreate
	 * reads with a default of true. Checkboxes and axis are not re-checked here; the new rules
	 * apply at the next checkbox change.
	 */
	public final void toggleOldIncline(MenuItem item) {
		item.setChecked(oldIncline = !item.isChecked());
		ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("old_incl_g", oldIncline).apply();
	}

	/**
	 * Asks for a new split distance in the display unit. A value above 0.1 is stored, rewrites the
	 * button caption, rebuilds the table and marks it shown; 0.1 or less shows an error toast;
	 * text that fails to parse is dropped silently. The value reaches preferences only in onPause.
	 */
	public final void showElapsedDistanceDialog(final Button bt) {
		final UnitInfo aadapt = getUnitInfo();

		View vi = View.inflate(this, R.layout.elaps_distance, null);
		final EditText t = (EditText) vi.findViewById(R.id.tv);
		t.setHint(aadapt.unitLabel);

		DialogFactory.Builder builder = new DialogFactory.Builder(this);
		DialogFactory dialog = builder
				.setCustomView(vi)
				.setConfirmButtonRes(R.string.aceptar, (dialog2, which) -> {
						try {
							double dist = Double.parseDouble(t.getText().toString());
							if (dist > 0.1) {
								elapsedDistance = dist;
								bt.setText(String.format(Aplicacion.fallbackLocale, "%s (%,.2f %s)", getString(R.string.elapse_dist), dist, aadapt.unitLabel));
								reemps();
								collapsed = true;
							} else
								aplicacion.showToastResourceOnMain(R.string.err_dist, Toast.LENGTH_LONG, 3);
						} catch (Exception e) {
						}
						})
				.setTitleRes(R.string.elapse_dist)
				.setCancelButtonRes(R.string.cancel, null).create();

		dialog.show();
	}

	/**
	 * Draws only if at least one series is checked; a checked rbt becomes mode 1, the time axis.
	 */
	public final void showGraph() {
		if (cad_ch.isChecked() || temp_ch.isChecked() || hr_ch.isChecked() || v2_ch.isChecked() || net_ch.isChecked() || wat_ch.isChecked() || ele_ch.isChecked() || v1_ch.isChecked() || inc_ch.isChecked()) {
			int checked = rbt.isChecked() ? 1 : 0;
			callGraphThread(cad_ch.isChecked(), temp_ch.isChecked(), hr_ch.isChecked(), ele_ch.isChecked(), v1_ch.isChecked(), inc_ch.isChecked(), v2_ch.isChecked(), wat_ch.isChecked(), net_ch.isChecked(), checked);
		}
	}

	/**
	 * Needs a loaded track; accepting regenerates the thumbnail with bmp set to true.
	 */
	public final void confirmRefreshThumbnail() {
		if (track == null) return;

		MessageDialogFragment zn = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.refresh_th, true);
		zn.setAcceptListener(() -> loadThumbnail(track, true));
		zn.showDialog(getSupportFragmentManager(), "", true);
	}

	/**
	 * A true collapsed means the table is showing, so the toggle hides it; otherwise the table is
	 * rebuilt from scratch with the current split distance.
	 */
	public final void toggleSplits() {
		if (collapsed) findViewById(R.id.rl_parciales).setVisibility(View.GONE);
		else reemps();
		collapsed = !collapsed;
	}

	/**
	 * The keys match those read in initViews, so checkbox, axis and split-distance choices survive
	 * leaving the screen.
	 */
	public final void savePreferences() {
		SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("rbalt", ele_ch.isChecked());
		editor.putBoolean("rbhea", hr_ch.isChecked());
		editor.putBoolean("rbinc", inc_ch.isChecked());
		editor.putBoolean("rbvel", v1_ch.isChecked());
		editor.putBoolean("rbcad", cad_ch.isChecked());
		editor.putBoolean("rbtem", temp_ch.isChecked());
		editor.putBoolean("rbvel2", v2_ch.isChecked());
		editor.putBoolean("rbwat", wat_ch.isChecked());
		editor.putBoolean("rbnet", net_ch.isChecked());
		editor.putBoolean("rb_t", rbt.isChecked());
		editor.putFloat("elapsed_dist", (float) elapsedDistance);
		editor.apply();
	}

	/**
	 * List entries: index 0 is "all", then one entry per segment, using the segment name or the
	 * segment string plus its 1-based number. Example: three unnamed segments give all, then the
	 * segment string with 1, 2 and 3.
	 */
	public final void selSegment(){
		int nsegs;
		String node;
		
		List tmp = track.getSegments();
		nsegs = (track == null) ? 0 : tmp.size();
		String[] lisn = new String[nsegs + 1];
		lisn[0] = getString(R.string.all);
		for (int i = 1; i <= nsegs; i++){
			if ((node = ((TrackPath) tmp.get(i - 1)).getName()) == null) lisn[i] = getString(R.string.segmento) + " " + i;
			else lisn[i] = node;
		}
		new ListDialogBuilder().show(this, this::onSegmentSelected, lisn, getString(R.string.select_seg));
	}

	/**
	 * Shows minimum, maximum and average heart rate, plus calories for mintime of moving time,
	 * computed by the zone calculator from the average rate and the track type. Without heart-rate
	 * data, calories are computed with a rate of 0 and shown alone (empty average text) only when
	 * positive; otherwise that pair is hidden too.
	 */
	public final void showHeartRate(HeartRateZones s, long mintime){
		// HRM
		if (s != null && s.getStats(0).hasData()){
			HeartRateZones.ChannelStats staa = s.getStats(0);
			String minc = String.valueOf((int) staa.min);
			String maxc = String.valueOf((int) staa.max);
			String medc = String.valueOf((int) staa.average);
			String calo = String.valueOf((int) aplicacion.settings.zoneState.calculate(mintime, staa.average, track.typeId));
			edit7(tv_018, tv_hrm_min, tv_019, tv_hrm_max, minc, maxc);
			edit7(tv_020, tv_hrm_med, tv_027, tv_calories, medc, calo);
		} else {
			edit7(tv_018, tv_hrm_min, tv_019, tv_hrm_max, null, null);
			double Kcal = (int) aplicacion.settings.zoneState.calculate(mintime, 0.0f, track.typeId);
			if (Kcal > 0) edit7(tv_020, tv_hrm_med, tv_027, tv_calories, "", String.valueOf((int) Kcal));
			else edit7(tv_020, tv_hrm_med, tv_027, tv_calories, null, null);
		}
	}

	/**
	 * The pair is shown only when the first value is above zero; showSensorStats passes the
	 * average there, so an average of 0 hides both fields. callW does the same for power.
	 */
	public final void callC(int minc, int maxc){
		if (minc > 0) edit7(tv_040, tv_cad_avg, tv_047, tv_cad_max, String.valueOf(minc), String.valueOf(maxc));
		else edit7(tv_040, tv_cad_avg, tv_047, tv_cad_max, null, null);
	}

	public final void callW(int minc, int maxc){
		if (minc > 0) edit7(tv_050, tv_power_avg, tv_057, tv_power_max, String.valueOf(minc), String.valueOf(maxc));
		else edit7(tv_050, tv_power_avg, tv_057, tv_power_max, null, null);
	}

	/**
	 * Fills the same views as showTrackStats, but for one segment. Sensor summaries are recomputed
	 * from this segment via accumulateTrack, while updateSensorChecks still enables chart boxes
	 * from the whole track's data.
	 */
	public final void showSegmentStats(TrackPath rpt) {
		updateSensorChecks();
		tv_trackname.setText((rpt.getName() != null) ? rpt.getName() : getString(R.string.receptor));
		tv_hini.setText(FormatUtils.formatDateTime(new Date(rpt.startTime)));
		tv_hfin.setText(FormatUtils.formatDateTime(new Date(rpt.startTime + rpt.pausedTime)));
		tv_dist.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s (%s)", rpt.length * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit,
			FormatUtils.formatHoursMinutesSecondsFromMillis(rpt.pausedTime)));

		tv_avgspeed.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(rpt.avgSpeed), aplicacion.settings.speedUnit));
		tv_avgSpeedmov.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(rpt.avgMovingSpeed), aplicacion.settings.speedUnit));
		tv_maxspeed.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(rpt.maxSpeed), aplicacion.settings.speedUnit));
		tv_avgPace.setText(String.format("%s %s", aplicacion.settings.paceFormatter.formatPace(rpt.avgSpeed), aplicacion.settings.paceUnit));
		tv_maxPace.setText(String.format("%s %s", aplicacion.settings.paceFormatter.formatPace(rpt.maxSpeed), aplicacion.settings.paceUnit));
		// Elevation extremes are written only when they differ from the Integer extremes;
		// otherwise the previous text stays.
		if (rpt.minElevation < Integer.MAX_VALUE) tv_minalt.setText((String.format(Aplicacion.fallbackLocale, "%d %s", 
			(int) (rpt.minElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit)));
		if (rpt.maxElevation > Integer.MIN_VALUE) tv_maxalt.setText((String.format(Aplicacion.fallbackLocale, "%d %s",
			(int) (rpt.maxElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit)));
		// Per-hour vertical speed is metres × 3600000 divided by milliseconds. Example: 300 m over
		// 900000 ms gives 1200 per hour before unit conversion.
		if (rpt.lastTime > 0 && rpt.maxTime > 0) tv_speedup.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h",
			rpt.ascent * aplicacion.settings.altitudeFactor * 3600000.0 / rpt.maxTime, aplicacion.settings.altitudeUnit));
		if (rpt.lastTime > 0 && rpt.maxTime > 0) tv_speeddown.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h",
			rpt.descent * aplicacion.settings.altitudeFactor * 3600000.0 / rpt.lastTime, aplicacion.settings.altitudeUnit));
		// Clamped to 0 so a negative difference never reaches the time formatter.
		long timeMove = rpt.pausedTime - rpt.movingTime;
		if (timeMove < 0) timeMove = 0;
		tv_timemov.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(timeMove));
		tv_pup.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
			(int) (rpt.ascent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		tv_pdown.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
			(int) (rpt.descent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		tv_timeup.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(rpt.maxTime));
		tv_timedown.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(rpt.lastTime));
		tv_distUp.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", rpt.upDistance * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
		tv_distDown.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", rpt.downDistance * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
		
		// A fresh accumulator, filled only from this segment's data.
		HeartRateZones st = new HeartRateZones();
		st.accumulateTrack(rpt);
		long timeNoMove = rpt.pausedTime - rpt.movingTime;
		if (timeNoMove < 0) timeNoMove = 0;
		showHeartRate(st, timeNoMove);
		showSteps(rpt.sampleCount, rpt.length);
		showSensorStats(st);
	}

	/**
	 * Channels 1, 4 and 2 of the summary feed cadence, power and temperature. Missing data passes
	 * 0 for cadence and power and -273.16 for temperature, which the display methods treat as
	 * "hide".
	 */
	public final void showSensorStats(HeartRateZones s) {
		// Cadencia
		if (s != null && s.getStats(1).hasData()){
			HeartRateZones.ChannelStats staa = s.getStats(1);
			int medC = (int) staa.average;
			int maxC = (int) staa.max;
			callC(medC, maxC);
		} else callC(0, 0);
		// Power
		if (s != null && s.getStats(4).hasData()){
			HeartRateZones.ChannelStats staa = s.getStats(4);
			int medC = (int) staa.average;
			int maxC = (int) staa.max;
			callW(medC, maxC);
		} else callW(0, 0);
		// Temperature
		if (s != null && s.getStats(2).hasData()){
			HeartRateZones.ChannelStats staa = s.getStats(2);
			showTemperature(staa.average, staa.max);
		} else showTemperature(-273.16f, 0f);
	}

	/**
	 * Step length is distance divided by steps, shown in the altitude unit with three decimals.
	 * Example: 1000 m and 1250 steps give 0.800 with an altitude factor of 1. Zero steps hides the
	 * pair before any division.
	 */
	public final void showSteps(int steps, double s) {
		if (steps > 0) edit7(tv_030, tv_steps, tv_037, tv_steps_dist, String.valueOf(steps),
					String.format(Aplicacion.fallbackLocale, "%.3f %s", aplicacion.settings.altitudeFactor * s / steps, aplicacion.settings.altitudeUnit));
		else edit7(tv_030, tv_steps, tv_037, tv_steps_dist, null, null);
	}

	/**
	 * Anything at or below -273.16 counts as no data. The correction is added in Celsius, then
	 * both values are converted if the unit is Fahrenheit. Example: a 3.6 °F correction is held as
	 * 2.0, so an average of 20.0 becomes 22.0 and then 22 × 1.8 + 32 = 71.6.
	 */
	public final void showTemperature(float tempmed, float tempmax) {
		if (tempmed > -273.16f) {
			float med = tempmed + tempCorrection;
			float max = tempCorrection + tempmax;
			if (fahrenheit) {
				med = med * 1.8f + 32f;
				max = max * 1.8f + 32f;
			}
			edit7(tv_060, tv_temp_avg, tv_067, tv_temp_max, String.format(Aplicacion.fallbackLocale, "%.1f", med), String.format(Aplicacion.fallbackLocale, "%.1f", max));
		} else edit7(tv_060, tv_temp_avg, tv_067, tv_temp_max, null, null);
	}

	/**
	 * Whole-track view. Start and end times come from the first and last points and keep their
	 * previous text when a point is missing. Moving time is total minus stopped time, clamped at
	 * zero, and also feeds the calorie estimate.
	 */
	public final void showTrackStats(){
		updateSensorChecks();
		tv_trackname.setText(track.getName());

		TrackPoint2 wp1 = track.getFirstPoint();
		if (wp1 != null) tv_hini.setText(FormatUtils.formatDateTime(new Date(wp1.time)));

		wp1 = track.getLastPoint();
		if (wp1 != null) tv_hfin.setText(FormatUtils.formatDateTime(new Date(wp1.time)));

		tv_dist.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s (%s)", track.totalDistance * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit, FormatUtils.formatHoursMinutesSecondsFromMillis(track.totalTime)));
		long oTime = track.totalTime - track.stoppedTime;
		if (oTime < 0) oTime = 0;
		tv_timemov.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(oTime));

		tv_avgspeed.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(track.avgSpeed), aplicacion.settings.speedUnit));
		tv_avgSpeedmov.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(track.avgMovingSpeed), aplicacion.settings.speedUnit));
		tv_maxspeed.setText(String.format("%s %s", aplicacion.settings.speedConverter.format(track.maxSpeed), aplicacion.settings.speedUnit));
		tv_avgPace.setText(String.format("%s %s", aplicacion.settings.paceFormatter.formatPace(track.avgSpeed), aplicacion.settings.paceUnit));
		tv_maxPace.setText(String.format("%s %s", aplicacion.settings.paceFormatter.formatPace(track.maxSpeed), aplicacion.settings.paceUnit));
		if (track.minElevation < Integer.MAX_VALUE) tv_minalt.setText(String.format(Aplicacion.fallbackLocale, "%d %s", 
			(int) (track.minElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		if (track.maxElevation > Integer.MIN_VALUE) tv_maxalt.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
			(int) (track.maxElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		// Descent × 3600000 divided by milliseconds gives a per-hour rate, e.g. 600 m over 1800000
		// ms is 1200 per hour; each rate is skipped when its time is 0.
		if (track.descentTime > 0) tv_speeddown.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h", 
			track.totalDescent * aplicacion.settings.altitudeFactor * 3600000.0 / track.descentTime, aplicacion.settings.altitudeUnit));
		if (track.ascentTime > 0) tv_speedup.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h",
			track.totalAscent * aplicacion.settings.altitudeFactor * 3600000.0 / track.ascentTime, aplicacion.settings.altitudeUnit));
		tv_pup.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (track.totalAscent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		tv_pdown.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (track.totalDescent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit));
		tv_timeup.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(track.ascentTime));
		tv_timedown.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(track.descentTime));
		tv_distDown.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.descentDistance * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
		tv_distUp.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s", track.ascentDistance * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));

		HeartRateZones st = track.getHeartRateZones();
		long mintime = track.totalTime - track.stoppedTime;
		if (mintime < 0) mintime = 0;
		showHeartRate(st, mintime);
		showSteps(track.stepCount, track.totalDistance);
		showSensorStats(st);
	}

	/**
	 * Shows or hides two label/value pairs as one unit. A null s1 hides all four views whatever s2
	 * is. A non-null s1, even an empty one, shows all four and writes both texts; showHeartRate
	 * relies on this to show calories without an average.
	 */
	public final void edit7(TextView v11, TextView v1, TextView v21, TextView v2, String s1, String s2){
		if (s1 != null){
			v11.setVisibility(View.VISIBLE);
			v21.setVisibility(View.VISIBLE);
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.VISIBLE);
			v1.setText(s1);
			v2.setText(s2);
		} else {
			v1.setVisibility(View.GONE);
			v2.setVisibility(View.GONE);
			v11.setVisibility(View.GONE);
			v21.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Recognized phrases for request 8781 go to VoiceControl; a non-OK result or missing
			// data is ignored.
			case 8781: {
				if (resultCode == RESULT_OK && null != data) {
					List<String> result = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					VoiceControl.processResults(ActivityStats.this, result);
				}
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The splits columns were sized from the old width, so an open table is hidden and
		// collapsed reset; reopening rebuilds it.
		if (collapsed) toggleSplits();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A track passed in through the application's extras takes priority; removeExtra consumes
		// it. Otherwise the intent extras choose the current track, the current route or a stored
		// id.
		if (finishIfAppNotStarted()) return;
		Track tk = null;
		long trackId = -1L;
		boolean m = false, r = false;
		Object obj = aplicacion.removeExtra("track_seg_stats");
		if (obj instanceof Track){
			tk = (Track) obj;
		} else {
			Intent iStats = getIntent();
			m = iStats.getBooleanExtra("mainTrack", false);
			r = iStats.getBooleanExtra("mainRoute", false);
			trackId = iStats.getLongExtra("track", -1L);
		}

		// The Fahrenheit check compares the unit string exactly.
		fahrenheit = (aplicacion.settings.temperatureUnit.equals("°F"));
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
		try {
			// A correction that cannot be parsed falls back to 0.
			tempCorrection = (float) PreferenceUtils.getDouble(prefs, "temp_corr", 0.0);
			if (fahrenheit) tempCorrection = tempCorrection / 1.8f;
		} catch (NumberFormatException e) {
			tempCorrection = 0f;
		}
		oldIncline = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getBoolean("old_incl_g", true);
	
		// Views must exist before loadStats starts, because its delivery writes into them.
		initViews();
		setActionBar(getString(R.string.estadisticas));
		
		loadStats(tk, m, r, trackId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m){
		menu = m;
		// These ids are the ones handled in onOptionsItemSelected. The segment picker and the
		// styled-segment item start hidden until the track has more than one segment or has styled
		// segments; muestra re-evaluates both.
		m.add(0, 499, 0, null).setIcon(IconUtil.tintIcon(R.drawable.botones_new_seg, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m.add(0, 30022, 0, null).setIcon(IconUtil.tintIcon(R.drawable.botones_share, aplicacion.settings.iconColor)).setTitle(R.string.share_track).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m.add(0, 30000, 0, null).setIcon(IconUtil.tintIcon(R.drawable.botones_bar_guardar_xhdpi, aplicacion.settings.iconColor)).setTitle(R.string.export_stats).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		m.add(0, 69, 0, null).setIcon(IconUtil.tintIcon(R.drawable.botones_state, aplicacion.settings.iconColor)).setTitle(R.string.seg_state).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		m.add(0, 323, 0, null).setIcon(IconUtil.tintIcon(R.drawable.botones_dshchar2, aplicacion.settings.iconColor)).setTitle(R.string.scalator_segments).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (aplicacion.settings.hideEscalator) m.findItem(323).setVisible(false);
		// The checkable item mirrors oldIncline; toggleOldIncline keeps the two in step.
		m.add(0, 565, 0, null).setCheckable(true).setChecked(oldIncline).setTitle(R.string.old_incl).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (track == null || track.getSegments().size() < 2) m.findItem(499).setVisible(false);
		if (track == null || !track.hasStyledSegments()) m.findItem(69).setVisible(false);
		return true;
	}

	@Override
	public void onDestroy(){
		// Disposing stops pending thumbnail deliveries once the views are going away.
		track = null;
		subscriptions.dispose();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// With voice control on, both volume keys start recognition and are consumed;
			// otherwise returning false leaves the keys unhandled here.
			if (volumeVoice) VoiceControl.startVoiceRecognition(ActivityStats.this, false);
				else return false;
			return true;
		} else 
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case 69:
				openSegmentStats();
				break;
			case 323:
				openEscalator();
				break;
			case 499:
				selSegment();
				break;
			case 565:
				toggleOldIncline(item);
				break;
			case 30000:
				saveToFileMenu();
				break;
			case 30022:
				shareStats();
				break;
			case android.R.id.home:
				// Tells the caller that a new thumbnail was requested during this visit.
				if (statsChanged) setResult(444);
				finish();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Saving on every pause keeps the chart choices even if the activity is later destroyed
		// without returning.
		savePreferences();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results for request 8788 are passed on to VoiceControl.
		if (requestCode == 8788) {
			VoiceControl.onPermissionResult(ActivityStats.this, requestCode, grantResults);
		}
	}

	/**
	 * Asks before opening the capture screen through onShareConfirmed; nothing happens before a
	 * track is loaded.
	 */
	public final void shareStats() {
		if (track == null) return;
		new DialogWrapper.DialogBuilder(this)
				.setTitle(R.string.options)
				.setMessage(R.string.share_stats)
				.setPositiveButton(R.string.ok, this::onShareConfirmed)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	/**
	 * The track goes through the application's extras store under this screen's own key; nothing
	 * happens before a track is loaded.
	 */
	public final void openEscalator() {
		if (track != null) {
			aplicacion.putExtra("escalator_tk", track);
			startActivity(new Intent(this, ActivityEscalatorSegments.class));
		}
	}

	/**
	 * Uses the same extras key that onCreate reads, handing the loaded track to the per-segment
	 * stats screen.
	 */
	public final void openSegmentStats() {
		if (track != null) {
			Intent iLis = new Intent(this, ActivityTrackSegStats.class);
			aplicacion.putExtra("track_seg_stats", track);
			startActivity(iLis);
		}
	}

	/**
	 * Clears box only when it is checked and is not the view that triggered the change, and
	 * returns whether it did, so the caller can stop after clearing exactly one box.
	 */
	public final boolean uncheckOthers(View currentView, Checkable box){
		if (currentView != box && box.isChecked()) {
			box.setChecked(false);
			return true;
		} else {
			return false;
		}
	}

}
