/*
 * Drives a CompassViewVario from three sources while the fragment is resumed. Locations from the
 * event bus give speed and GPS bearing. VisitableNode.DEFAULT_TYPE events switch the heading mode.
 * An OrientationListener registered with appSettings gives the sensor bearing and the vario
 * velocity. onCreateView must run before getTopOffset, because getTopOffset pushes the speed
 * maxima read by loadComps and the stored compass_gps orientation into the view. The menu item
 * with id 10100 toggles GPS orientation and saves it.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.CompassViewVario;
import com.obdera.oruxmapsIGN.R;
import unnamed.CompassTracker.OrientationListener;

/**
 * Trip computer page that adds a CompassViewVario below the base layout and feeds it GPS, sensor
 * and vario readings.
 */
public class CompassVarioFragment extends TripComputerFragment {

	/**
	 * Stays null until addExtraMenuItems runs; updateGpsMenuItem checks for this before syncing
	 * the checkmark.
	 */
	public MenuItem gpsMenuItem;
	/**
	 * Heading mode is on when either the magnetic or the orientation sensor setting is on; events
	 * are ignored while not resumed or before the view exists.
	 */
	public final HeadingCallback headingListener = event -> {
		if (isResumed() && this.compassView != null)
			this.compassView.setHeading(Aplicacion.instance.settings.useMagneticSensor || Aplicacion.instance.settings.useOrientationSensor);
	};
	public final Listener speedListener = event -> onSpeedEvent(event);
	/**
	 * Updates are throttled to one per 100 ms and skipped when within 1 degree of smoothedBearing.
	 */
	public final OrientationListener sensorListener = new OrientationListener() {

		// Starts at 0, so the first reading always passes the 100 ms throttle.
		long lastUpdate;
		private final VarioService varioTracker;

		{
			// Looked up once per fragment instance; the cast requires VarioService.getInstance to
			// return a VarioService.
			varioTracker = (VarioService) VarioService.getInstance();
		}

		@Override
		public void onOrientationChanged(float orientation, float pitch, float roll) {
			long now = System.currentTimeMillis();
			// For example, with lastUpdate at 1000 ms, a reading at 1050 ms is dropped and one at
			// 1100 ms is accepted.
			if (now - lastUpdate < 100)
				return;
			// lastUpdate advances even when compassView is still null, so such a reading uses up
			// its 100 ms slot.
			lastUpdate = now;
			if (compassView == null)
				return;
			if (Math.abs(smoothedBearing - orientation) < 1)
				return;
			// smoothedBearing only gates updates; the view gets the raw orientation. Example: 10
			// and 20 give 14.
			smoothedBearing = smoothedBearing * 0.6f + 0.4f * orientation;
			compassView.setBearing(orientation, false);
			// Used as it stands: getWptIndex() minus the current orientation.
			float heading = RouteTracker.getInstance().getWptIndex() - orientation;
			compassView.setHeadingNextWpt(heading, false);
			// Each accepted sensor reading also refreshes the vertical speed shown by the view.
			compassView.setvVelo(varioTracker.getVelocityReading());
			compassView.invalidate();
		}
	};
	public CompassViewVario compassView;
	public double varioMaxVel;
	public double gpsMaxVel;
	public float smoothedBearing;

	public final void onSpeedEvent(LocationEvent event) {
		if (isResumed() && compassView != null) {
			// Location.getSpeed is in metres per second; speedConverter scales it to the user's
			// speed unit.
			compassView.setvelo(Aplicacion.instance.settings.speedConverter.scale(event.location.getSpeed()));
			float bearing = event.location.getBearing();
			// true marks GPS-derived values; the sensor path passes false.
			compassView.setBearing(bearing, true);
			float heading = RouteTracker.getInstance().getWptIndex() - bearing;
			compassView.setHeadingNextWpt(heading, true);
		}
	}

	private void updateGpsMenuItem() {
		if (gpsMenuItem != null && compassView != null)
			gpsMenuItem.setChecked(compassView.getGpsOriented());
	}

	@Override
	public void addExtraMenuItems(Menu menu, MenuInflater inflater) {
		// menu check gps
		gpsMenuItem = menu.add(0, 10100, 10100, Aplicacion.instance.getString(R.string.or_gps)).setCheckable(true);
		// The item never shows in the action bar, only in the overflow menu.
		gpsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		updateGpsMenuItem();
		addSortMenuItem(menu);
	}

	@Override
	public int getTopOffset(ViewGroup visualTracker) {
		// Requires visualTracker to sit in a LinearLayout; the cast fails otherwise.
		LinearLayout.LayoutParams lpmtC = (LinearLayout.LayoutParams) visualTracker.getLayoutParams();
		if (landscape) {
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			// In landscape, the tracker gets the width the clock leaves free; for example, 1920 -
			// 800 = 1120 px. In portrait, its height is widthPx * clockCoef - 4 * scale; for
			// example, 720 * 0.5 - 4 * 2 = 352 px.
			lpmtC.width = dm.widthPixels - widthPx;
		} else {
			int heightPx1 = (int) (widthPx * clockCoef);
			lpmtC.height = (int) (heightPx1 - 4 * scale);
		}
		compassView.setHeading(Aplicacion.instance.settings.useMagneticSensor || Aplicacion.instance.settings.useOrientationSensor);
		compassView.setveloMax(gpsMaxVel);
		compassView.setvVeloMax(varioMaxVel);
		SharedPreferences pui = ProfileUtils.getDefaultPrefs();
		// With no stored value, the view starts compass-oriented.
		boolean isGps = pui.getBoolean("compass_gps", false);
		compassView.setGpsOriented(isGps);
		updateGpsMenuItem();
		// The height is returned as the top offset only in portrait; in landscape the views sit
		// side by side, so the offset is 0.
		return (landscape) ? 0 : lpmtC.height;
	}

	@Override
	public boolean onSortItemSelected(MenuItem item) {
		// This is the id given to the item in addExtraMenuItems.
		if (item.getItemId() == 10100) {
			if (compassView != null) {
				compassView.setGpsOriented(!compassView.getGpsOriented());
				// The toast names the mode that is now active: GPS or compass.
				int textRes = (compassView != null && compassView.getGpsOriented()) ? R.string.gps : R.string.brujula;
				Aplicacion.instance.showToastResourceOnMain(textRes, 1, 4);
			}
			// Stored in the default preferences and read back in getTopOffset.
			ProfileUtils.getDefaultPrefs().edit().putBoolean("compass_gps", compassView.getGpsOriented()).apply();
			updateGpsMenuItem();
			return true;
		}
		return super.onSortItemSelected(item);
	}

	@Override
	public SharedPreferences loadComps() {
		SharedPreferences myPrefs = super.loadComps();
		// The defaults 6 and 100 apply when the profile has no value.
		varioMaxVel = PreferenceUtils.getDouble(myPrefs, "vario_maxvel", 6);
		gpsMaxVel = PreferenceUtils.getDouble(myPrefs, "gps_veloMax", 100);
		return myPrefs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		// Created after super.onCreateView, so mainContainer already exists.
		compassView = new CompassViewVario(getActivity());
		mainContainer.addView(compassView);
		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
		// These undo what onResume registers, so no listener runs while paused.
		Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, speedListener);
		Aplicacion.instance.eventBus.unregister(VisitableNode.DEFAULT_TYPE, headingListener);
		appSettings.removeListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		Aplicacion.instance.eventBus.register(LocationEvent.TYPE, speedListener);
		Aplicacion.instance.eventBus.register(VisitableNode.DEFAULT_TYPE, headingListener);
		appSettings.addListener(sensorListener);

	}
}
