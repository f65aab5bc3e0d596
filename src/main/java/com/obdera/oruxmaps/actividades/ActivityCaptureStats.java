/*
 * Shows the statistics of one track beside a map and a line chart. setupController fills the
 * profile header and starts loadStats, whose background task takes the track from the application
 * object and builds chart data. It then hands off to the UI thread to style the chart, fill the
 * text views and fit the map to the track's bounds. The track, the running task and the
 * mapCentered flag are shared by these steps. The options menu toggles the map, the chart,
 * waypoints and distance marks, and can share a screenshot.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.Date;

import unnamed.BitmapUtils;
import unnamed.BuildFlags;
import unnamed.CancelableTask;
import unnamed.ChartUtils;
import unnamed.EntryDataSet;
import unnamed.FormatUtils;
import unnamed.HeartRateZones;
import unnamed.MapGeometry;
import unnamed.MapSource;
import unnamed.RideSummary;
import unnamed.ScreenshotUtils;
import unnamed.TelLinkMovementMethod;
import unnamed.TileInfo;
import unnamed.Track;
import unnamed.SingleTrackOverlay;
import unnamed.TrackPoint2;

public class ActivityCaptureStats extends ActivityAbstractMap {

	/**
	 * Null until the stats task fetches it and cleared again in onDestroy, so map callbacks check
	 * it before use.
	 */
	private Track track;

	/**
	 * Set while the stats task runs and reset to null when it ends, is cancelled or the activity
	 * is destroyed, so cancel calls never reach a finished task.
	 */
	private CancelableTask statsTask;
	
	/**
	 * Once true, refreshMapView stops triggering centerOnTrack, so the fit-to-track zoom is
	 * applied automatically only once.
	 */
	private boolean mapCentered;
	private boolean showWaypoints = true;
	private boolean showDistance = true;
	
	private final SingleTrackOverlay overlay = new SingleTrackOverlay();
	
	@Override
	public int getLayoutId() {
		return R.layout.informe_track_ruta_capture;
	}
	
	@Override
	public MapSource getCurrentMap() {
		MapSource source = findMapByName("");
		// If no map is found the activity is asked to finish, and the null is still handed back to
		// the caller.
		if (source == null){
			finish();
		}
		return source;
	}
	
	@Override
	public void refreshMapView() {
		// Centering waits until the view has been measured, the track is loaded and a map is
		// present, since the zoom search needs the view size and the track bounds.
		if (!mapCentered && viewWidth > 0 && track != null && mapController.hasMap()){
			centerOnTrack();
		}
	}
	
	private void centerOnTrack() {
		
		MapSource currentMap = mapController.getProvider(); 
		if (currentMap == null) return; 
			
		// Set before the span check, so a track with no latitude span is also marked as done and
		// is not retried from refreshMapView.
		mapCentered = true;
		
		// Indexes 0 and 1 of bounds are used as latitudes and 2 and 3 as longitudes, so a track
		// needs a positive latitude span to be fitted.
		if ( track.bounds[1] > track.bounds[0] && viewWidth > 0){
			float zoomFactor = mapController.getZoomFactor();
			// The fitting box is 92% of the view, divided by the zoom factor; for example a 1000
			// px wide view with factor 2 gives w = 460.
			int w = (int)( 0.92f * viewWidth/zoomFactor );  
			int h = (int)( 0.92f * viewHeight/zoomFactor); 
			
			int zoom = 0;
			int[] pixIZ = new int[]{0,0};
			int[] pixDE = new int[]{0,0};
			int[] pixIE = new int[]{0,0};
			
			// Each level projects three corners: the two on latitude bounds[1] give the track's
			// pixel width, and the two on longitude bounds[2] give its height. The loop stops at
			// the first level where either span reaches w or h, or runs off the end if every level
			// fits.
			for (zoom = 0; zoom < currentMap.tiles.length; zoom++){
				MapGeometry tmpMapGeometry = currentMap.tiles[zoom].getProjection();
				tmpMapGeometry.latLonToPixel(track.bounds[1], track.bounds[2],pixIZ ); 
				tmpMapGeometry.latLonToPixel(track.bounds[1], track.bounds[3], pixDE);
				tmpMapGeometry.latLonToPixel(track.bounds[0], track.bounds[2], pixIE);
				if (Math.abs(pixIZ[0] - pixDE[0]) < w && Math.abs(pixIZ[1] - pixIE[1])<h){
					continue;
				}
				break;
			}  
			// last zoom level at which the whole track still fits, never below the first one
			if (zoom > 0) zoom--;
			Location point = new Location("");
			point.setLatitude(( track.bounds[0] + track.bounds[1])/2); 
			point.setLongitude((track.bounds[2] + track.bounds[3])/2);
			// The map is switched to the chosen level at the track's midpoint, then recentred on
			// the same midpoint.
			mapController.switchMap(currentMap, zoom, 1f, true, true, point, false);
			mapController.centerAt( ( track.bounds[0] + track.bounds[1])/2, (track.bounds[2] + track.bounds[3])/2);
			mapController.zoomBy2(1f);
			
		}   

		
		overlay.setTrackLayer(track, true, true, false);
		overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
		updateScaleBar();
		// The scale bar is rebuilt after every map change the controller reports, not just after
		// this first fit.
		mapController.setFinishListener(() -> updateScaleBar());
		mapController.redraw();	
	}
	
	/**
	 * Called when the progress dialog is cancelled: it stops the task and closes the activity.
	 */
	private void onProgressCancelled(DialogInterface di) {
		if (statsTask != null) statsTask.cancel();
		finish();
		statsTask = null;
	}

	private void loadStats() {
		
		displayProgressDialog(getString(R.string.proceso_largo), this::onProgressCancelled, false);

		statsTask = new CancelableTask() {
			@Override
			public void run() {
				
				// An absent track or one with no points shows a message and closes the screen on
				// the UI thread instead of drawing empty stats.
				track = (Track) aplicacion.removeExtra("tk_stats");
				if (track == null || track.getPoints().isEmpty()) {
					safeToast(R.string.no_stats, 2);
					statsTask = null;
					runOnUiThread(this::finishIfActive);
					return;
				}

				// accumulate runs on the track before the chart data is built and before
				// refreshStatsViews reads its totals.
				track.accumulate();
				EntryDataSet gp = ChartUtils.buildLineData(track, null, -1,
					8,
					0, false, 0.0, 0.0f,
					aplicacion.settings.showPoints, aplicacion.settings.backgroundColor, Color.RED, false);

								
				// A cancel that arrives while the chart data is being built drops the result, so
				// nothing is posted to the UI.
				if (cancelled) return;
				runOnUiThread(() -> showChart(gp));
				statsTask = null;
				
			}
			
			private void showChart(EntryDataSet gp) {
				// The dialog is dismissed first so it never stays open, even when the activity is
				// already gone and the rest is skipped.
				dismissProgressDialog();

				if (cancelled || destroyed || isFinishing()) return; 
				
				LineChart lineChart = findViewById(R.id.lc);
				ChartUtils.styleChart(gp, lineChart, aplicacion.settings.backgroundColor, false, null, 10f);
				lineChart.setBackgroundColor(aplicacion.settings.backgroundColor);
				lineChart.getDescription().setText(" -- "+Aplicacion.instance.settings.distanceUnit+"-- ");
				// Any failure while filling the stats views closes the screen rather than leaving
				// it half filled.
				try {
					refreshStatsViews();
				} catch (Exception e) {
					try {
						finish();	
					} catch (Exception e1) {}
				}				
				
			}

			// Skips finish when the activity is already destroyed or finishing.
			private void finishIfActive() {				
				
				if (destroyed || isFinishing()) return; 
				finish();				   
			}
		};
		statsTask.start();
		
	}

	/**
	 * Rounds to one significant digit, half up. For 347, ten = 100 and ret = 300; 47 < 50 gives
	 * 300. For 372, 72 ≥ 50 gives 400.
	 */
	private int roundScaleLength(double value){ 
		int ten= (int) Math.pow(10, (int)Math.log10(value));
		int ret = ((int)(value / ten)) * ten;
		if ((value - ret) < (ten/2.0)) {
			return ret;
		}
		return ret + ten;
	}
	
	private void updateScaleBar(){
		TileInfo actualTile = mapController.getMapSource();
		float zoom = mapController.getZoom();
		if (actualTile != null){
			Location dd = mapController.getLocation();
			double diagonal = actualTile.computeDiagonal( dd.getLatitude(), dd.getLongitude());
			// diff is the distance, in the user's unit, that the bar's base width of 100 × density
			// pixels spans at the current zoom.
			double diff = aplicacion.settings.density * diagonal * 100 * aplicacion.settings.distanceFactor / zoom;
			String distUnits = aplicacion.settings.distanceUnit; //km, milla nautica...
			boolean drawMeters = false;
			// Below one unit the value is moved to a smaller unit so rounding does not collapse
			// it: km becomes metres; miles become feet, via metres (diff / factor) times
			// 3.2808399. Any other unit is scaled by 1000 and later printed back with three
			// decimals.
			if (diff < 1){
				if (aplicacion.settings.distanceFactor == 0.001){
					diff *= 1000;
					distUnits = " m";
				} else if (aplicacion.settings.distanceFactor == 0.000621371192){
					diff = diff * 3.2808399 / aplicacion.settings.distanceFactor; 
					distUnits = " ft";
				} else {
					diff *= 1000;
					drawMeters = true; // 1,342 mi
				}
			}
			//ajustamos la escala a un número redondo
			int scale = roundScaleLength(diff);

			ImageView im = findViewById(R.id.scaleView);	
			// The bar is resized so its length matches the rounded value. For example, diff = 347
			// gives scale = 300 and a width of 300 × 100 × density / 347 ≈ 86.5 × density pixels.
			im.getLayoutParams().width = (int)(scale * 100 * aplicacion.settings.density / diff);
			TextView tv = findViewById(R.id.TextViewScale);
			TextView tv2 = findViewById(R.id.map_website);
			if (drawMeters){
				// Divides the value that was scaled by 1000 back down, so 420 becomes "0.420"
				// followed by the unit.
				tv.setText(String.format(Aplicacion.fallbackLocale, "%.3f%s",  scale / 1000.0 , distUnits));			
			} else {
				tv.setText(String.format(Aplicacion.fallbackLocale, "%d%s",  scale , distUnits));
			}
			final MapSource mapSource = mapController.getProvider();
			if (mapSource != null) {
				// The map's display name is rendered as HTML, and the movement method makes its
				// links clickable.
				tv2.setText(Html.fromHtml(mapSource.getDisplayName()));
				tv2.setMovementMethod(TelLinkMovementMethod.getInstance());
			} else {
				tv2.setText("");
			}
		}
	}
	
	/**
	 * Fills every stat view from the track's totals, converting each with the user's distance,
	 * speed, pace and altitude settings, and then fits the map to the track if the view is ready.
	 */
	private void refreshStatsViews(){
		TextView name_i = findViewById(R.id.Tv_nombre);
		TextView inittime_i = findViewById(R.id.Tv_hora_ini);
		TextView endtime_i = findViewById(R.id.Tv_hora_fin);
		TextView distAscent_i = findViewById(R.id.Tv_dist);
		TextView avgspeed_i = findViewById(R.id.Tv_avgspeed);
		TextView maxspeed_i = findViewById(R.id.Tv_maxspeed);
		TextView avgpace_i = findViewById(R.id.Tv_avgpace);
		TextView maxpace_i = findViewById(R.id.Tv_maxpace);
		TextView maxalt_i = findViewById(R.id.Tv_maxalt);
		TextView minalt_i = findViewById(R.id.Tv_minalt);
		TextView speedup_i = findViewById(R.id.Tv_speedup);
		TextView speeddown_i = findViewById(R.id.Tv_speeddown);
		TextView upalt_i = findViewById(R.id.Tv_upalt);
		TextView downalt_i = findViewById(R.id.Tv_downalt);
		TextView upTime_i = findViewById(R.id.Tv_timeup);
		TextView downTime_i = findViewById(R.id.Tv_timedown);
		TextView avgspeedMov_i = findViewById(R.id.Tv_avgspeedMov);
		TextView timeMov_i = findViewById(R.id.Tv_timeMov);
		TextView mimhr_i = findViewById(R.id.Tv_min_hrm);
		TextView maxhr_i = findViewById(R.id.Tv_max_hrm);
		TextView medhr_i = findViewById(R.id.Tv_med_hrm);
		TextView cal_i = findViewById(R.id.Tv_calories);
		
		name_i.setText(track.getName());
		
		TrackPoint2 tpfirst = track.getFirstPoint();
		TrackPoint2 tplast = track.getLastPoint();
		if (tpfirst != null) {
			inittime_i.setText(FormatUtils.formatDateTime(new Date(tpfirst.time)));
		}
		if (tplast != null) {
			endtime_i.setText(FormatUtils.formatDateTime(new Date(tplast.time)));
		}
		
		distAscent_i.setText( 
				String.format(Aplicacion.fallbackLocale, 
						"%,.2f %s (%s)", 
					track.totalDistance * aplicacion.settings.distanceFactor, 
					aplicacion.settings.distanceUnit, 
					FormatUtils.formatHoursMinutesSecondsFromMillis(track.totalTime)));
		long timmov = track.totalTime - track.stoppedTime;
		// Clamped so a stopped time larger than the total time shows zero instead of a negative
		// duration.
		if (timmov < 0) timmov = 0;
		timeMov_i.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(timmov));
		avgspeed_i.setText(String.format(Aplicacion.fallbackLocale, "%s %s", 
				aplicacion.settings.speedConverter.format(track.avgSpeed), aplicacion.settings.speedUnit ));
		avgspeedMov_i.setText(String.format(Aplicacion.fallbackLocale, "%s %s", 
				aplicacion.settings.speedConverter.format(track.avgMovingSpeed), aplicacion.settings.speedUnit ));
		maxspeed_i.setText(String.format(Aplicacion.fallbackLocale, "%s %s", 
				aplicacion.settings.speedConverter.format(track.maxSpeed), aplicacion.settings.speedUnit ));
		
		avgpace_i.setText(String.format(Aplicacion.fallbackLocale, "%s %s",
		aplicacion.settings.paceFormatter.formatPace(track.avgSpeed),aplicacion.settings.paceUnit ));
		maxpace_i.setText(String.format(Aplicacion.fallbackLocale, "%s %s", 
				aplicacion.settings.paceFormatter.formatPace(track.maxSpeed),
				aplicacion.settings.paceUnit ));
		
		// Each elevation view is filled only when the value differs from the matching Integer
		// extreme; otherwise the view keeps its layout text.
		if ( track.minElevation < Integer.MAX_VALUE) {
			minalt_i.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
					(int)(track.minElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit ));
		}
		if ( track.maxElevation > Integer.MIN_VALUE) {
			maxalt_i.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
					(int)(track.maxElevation * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit ));
		}
		// Both times must be positive, because each one divides a rate. Times are in milliseconds,
		// so 3.6e6 converts to per hour: 300 m climbed in 1,800,000 ms gives 600 m/h.
		if ( track.descentTime > 0 && track.ascentTime > 0 ) {
			speedup_i.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h",
					track.totalAscent * aplicacion.settings.altitudeFactor * 3.6e6 / track.ascentTime,
					aplicacion.settings.altitudeUnit ));
			speeddown_i.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s/h",
					track.totalDescent * aplicacion.settings.altitudeFactor * 3.6e6 / track.descentTime,
					aplicacion.settings.altitudeUnit ));
		}
		upalt_i.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
				(int)( track.totalAscent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit ));
		downalt_i.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
				(int)( track.totalDescent * aplicacion.settings.altitudeFactor), aplicacion.settings.altitudeUnit ));
		upTime_i.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(track.ascentTime));
		downTime_i.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(track.descentTime));
		HeartRateZones hzs = track.getHeartRateZones();
		final long timeMoving = Math.max(0, track.totalTime - track.stoppedTime);
		// Heart rate figures come from channel 0. Calories are always computed from the moving
		// time and the track type, using the average heart rate when there is one and 0 otherwise.
		if (hzs != null && hzs.getStats(0).hasData() ) {
			HeartRateZones.ChannelStats zone = hzs.getStats(0);
			mimhr_i.setText(String.valueOf((int)zone.min));
			maxhr_i.setText(String.valueOf((int)zone.max));
			medhr_i.setText(String.valueOf((int)zone.average));
			cal_i.setText(String.valueOf((int)aplicacion.settings.zoneState.calculate(timeMoving, zone.average, track.typeId)));
		} else {
			mimhr_i.setText("");
			maxhr_i.setText("");
			medhr_i.setText("");
			cal_i.setText(String.valueOf((int)aplicacion.settings.zoneState.calculate(timeMoving, 0f, track.typeId)));

		}
		
       // Runs the centering again after the stats are shown, even when refreshMapView has already
       // done it.
       if (viewWidth > 0 && mapController.hasMap())
       	centerOnTrack();
	}

    /**
     * Reapplies the current waypoint and distance toggles to the overlay and redraws.
     */
    private void refreshOverlay(){
		this.overlay.setTrackLayer(track, showWaypoints, showDistance, false);
		mapController.redraw();
	}	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mapViewNew != null) {
			Rect drawableBounds = new Rect();
			mapViewNew.getGlobalVisibleRect(drawableBounds);

			// A touch inside the map's on-screen rectangle is shifted into map-local coordinates
			// and sent only to the map, then reported as consumed. All other touches go through
			// the normal dispatch.
			if (drawableBounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				ev.offsetLocation(-drawableBounds.left, -drawableBounds.top);
				mapViewNew.dispatchTouchEvent(ev);
			} else {
				return super.dispatchTouchEvent(ev);
			}
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_capture_d, menu);
		// All four toggles start checked, matching the initial true values of showWaypoints and
		// showDistance.
		menu.findItem(R.id.menu_map).setChecked(true);
		menu.findItem(R.id.menu_graph).setChecked(true);
		menu.findItem(R.id.menu_wpt).setChecked(true);
		menu.findItem(R.id.menu_dist).setChecked(true);
		return true;
	}

	@Override
	public void onDestroy() {
		track = null;
		// Cancels a running stats task so it does not post results to a destroyed activity.
		if (statsTask != null) statsTask.cancel();
		statsTask = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Menu de la action bar
		//noinspection SwitchStatementWithoutDefaultBranch
		switch (item.getItemId()) {
		case android.R.id.home: finish(); return true;
		case R.id.menu_share: 
			// The screenshot is told whether the map frame is currently shown.
			ScreenshotUtils.takeScreenshot(mapController.getMapHelper(), findViewById(R.id.capturable), findViewById(R.id.fl).getVisibility() == View.VISIBLE);
			return true;
		case R.id.menu_map:
			item.setChecked(!item.isChecked());
			findViewById(R.id.fl).setVisibility((item.isChecked())?View.VISIBLE:View.GONE);
			return true;
		case R.id.menu_graph: 
			item.setChecked(!item.isChecked());
			findViewById(R.id.lc).setVisibility((item.isChecked())?View.VISIBLE:View.GONE);
			return true;
		case R.id.menu_wpt: 
			item.setChecked(!item.isChecked());
			this.showWaypoints = item.isChecked();
			refreshOverlay();
			return true;
		case R.id.menu_dist: 
			item.setChecked(!item.isChecked());
			this.showDistance = item.isChecked();
			refreshOverlay();
			return true;
		case R.id.menu_map2: 
			// Unlike the other cases, this one breaks and falls through to return false.
			openMapSelector();
			break;
		}
		return false;
	}

	@Override
	public void setupController() {
		// Header setup is done before loadStats, which starts the background load last.
		this.autoCenter = true;
		setActionBar();
		if (BuildFlags.hideLogo)
			findViewById(R.id.logo).setVisibility(View.INVISIBLE);
		mapController.showItem(this.overlay);
		this.overlay.setDrawing(true);
		ImageView im2 = findViewById(R.id.Foto);
		TextView nick2 = findViewById(R.id.nick);
		RideSummary ride = aplicacion.getSession();
		nick2.setText(ride.category);
		if (ride.device != null) {
			// A photo path that no longer exists hides the image, the same as having no path at
			// all.
			if (new File(ride.device).exists()) {
				final float density = aplicacion.settings.density;
				im2.setImageBitmap(BitmapUtils.loadThumbnail(ride.device, 82 * density, 82 * density, true));
			} else {
				im2.setVisibility(View.GONE);
			}
		} else {
			im2.setVisibility(View.GONE);
		}
		loadStats();
	}

}
