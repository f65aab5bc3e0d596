/*
 * Shows two line charts and keeps them refreshed: a track chart tied to trackSettings with index 1
 * and a follow chart tied to followSettings with index 2. Each refresh goes through updateChart on
 * the main thread, which turns the GraphSettings into a flag mask and hands loading to the worker
 * pool. loadChartData builds the data there and posts styleChart back to the main thread.
 * Refreshes come from view creation, a 5-second GraphHandler loop while resumed,
 * RoutesChangedEvent notifications, the include-old toggle and settings changes. The autoscroll
 * flags and includeOld are shared by all these paths.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;

public class GraphFragment extends Fragment implements ChartLongPressMenu.ChartSettingsListener {

	public LineChart trackChart;
	public LineChart followChart;
	public View trackToggleView;
	public View followToggleView;
	/**
	 * Set true by the end-of-track buttons and false by the zoom-reset buttons, and read on each
	 * refresh to decide whether the chart refocuses.
	 */
	public boolean trackAutoScroll;
	public boolean followAutoScroll;
	/**
	 * Started in onResume and cancelled in onPause through message code 434343.
	 */
	public final Handler handler = new GraphHandler(this);
	public boolean landscape;
	public boolean hasNavButtons;
	public int iconTint;
	public boolean transparentBar;
	/**
	 * Saved as "old_incl_g" in the profile preferences, with true as default. It picks inclination
	 * flag 32 over 512 in updateChart and is passed to the long-press menu.
	 */
	public boolean includeOld;

	public GraphSettings trackSettings = new GraphSettings(1);
	public GraphSettings followSettings = new GraphSettings(2);

	// Refreshes both charts periodically while the fragment is resumed
	public static class GraphHandler extends Handler {
		public final WeakReference fragmentRef;

		public GraphHandler(GraphFragment fragment) {
			super(Looper.getMainLooper());
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GraphFragment fragment = (GraphFragment)fragmentRef.get();
			// Once the fragment is gone or no longer resumed, the message is not reposted, so the
			// loop stops by itself.
			if (fragment != null && fragment.isResumed()) {
				AppSettings settings = Aplicacion.instance.settings;
				// The timer keeps ticking when neither recording nor following, but the charts are
				// only reloaded while one of them is active.
				if (settings.recording || settings.followingRoute) {
					fragment.updateChart(fragment.trackChart, fragment.trackSettings, fragment.trackAutoScroll);
					fragment.updateChart(fragment.followChart, fragment.followSettings, fragment.followAutoScroll);
				}

				// Reposted with the same code that onPause removes, so pausing cancels the pending
				// tick.
				sendEmptyMessageDelayed(434343, 5000);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments both flags keep their field default of false, while a bundle that
		// lacks the keys gives nav buttons true and landscape false.
		if (args != null) {
			hasNavButtons = args.getBoolean("botones", true);
			landscape = args.getBoolean("apaisado", false);
		}

		// Must run after hasNavButtons is read, since transparentBar depends on it, and iconTint
		// below depends on transparentBar.
		loadPreferences();

        iconTint = transparentBar ? Aplicacion.instance.settings.transparentBarIconColor : Aplicacion.instance.settings.barIconColor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = View.inflate(getContext(), landscape ? R.layout.tc_graphs_land : R.layout.tc_graphs, null);
		trackChart = root.findViewById(R.id.fl_1);
		followChart = root.findViewById(R.id.fl_2);
		root.findViewById(R.id.bt_rf1).setOnClickListener((v) -> {
            resetTrackZoom(v);
		});
		root.findViewById(R.id.bt_rf2).setOnClickListener((v) -> {
            resetFollowZoom(v);
		});
		// The toggle views are assigned before the first updateChart calls, which set their
		// visibility and would throw on null.
		trackToggleView = root.findViewById(R.id.bt_rf1_2);
		this.trackToggleView.setOnClickListener((v) -> {
			scrollTrackToEnd(v);
		});
		followToggleView = root.findViewById(R.id.bt_rf2_2);
		this.followToggleView.setOnClickListener((v) -> {
            scrollFollowToEnd(v);
		});
		updateChart(trackChart, trackSettings, trackAutoScroll);
		updateChart(followChart, followSettings, followAutoScroll);
		requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                GraphFragment.this.addMenuItems(menu);
			}

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return GraphFragment.this.handleMenuItem(menuItem);
			}
		}, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
		return root;
	}

	/**
	 * Stops autoscroll and restores the unzoomed viewport; refresh with true redraws the chart at
	 * once.
	 */
	public final void resetTrackZoom(View v) {
		trackAutoScroll = false;
		ViewPortHandler handler = trackChart.getViewPortHandler();
		Matrix mat = handler.fitScreen();
		handler.refresh(mat, trackChart, true);
	}

	public final void resetFollowZoom(View v) {
		followAutoScroll = false;
		ViewPortHandler handler = followChart.getViewPortHandler();
		Matrix mat = handler.fitScreen();
		handler.refresh(mat, followChart, true);
	}

	public final void scrollTrackToEnd(View v) {
		trackAutoScroll = true;
		ChartUtils.focusOnPosition(trackChart);
	}

	public final void scrollFollowToEnd(View v) {
		followAutoScroll = true;
		ChartUtils.focusOnPosition(followChart);
	}

	public final void addMenuItems(Menu menu) {
		if (this.hasNavButtons) {

			// Orders 10000 and 10300 put the left and right navigation icons before and after the
			// other items; handleMenuItem does not handle their clicks.
			MenuItem navPrev = menu.add(0, 10000, 10000, "");
			navPrev.setIcon(IconUtil.tintedIcon(R.drawable.botones_navigate_left, this.iconTint));
			navPrev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		menu.add(0, 10100, 10110, R.string.tweak_img1).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 10200, 10200, R.string.tweak_img2).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem includeOldItem = menu.add(0, 10250, 10250, (CharSequence)null);
		includeOldItem.setCheckable(true);
		includeOldItem.setChecked(this.includeOld);
		includeOldItem.setTitle(R.string.old_incl);
		includeOldItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (this.hasNavButtons) {
			MenuItem navNext = menu.add(0, 10300, 10300, "");
			navNext.setIcon(IconUtil.tintedIcon(R.drawable.botones_navigate_right, this.iconTint));
			navNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case 10100:
			chartLongClickListener.onLongClick(trackChart);
			return true;
		case 10200:
			chartLongClickListener.onLongClick(followChart);
			return true;
		case 10250:
			this.toggleIncludeOld(item);
			return true;
		// Returning false leaves the navigation items 10000 and 10300, and any other id, to other
		// menu handlers.
		default:
			return false;
		}
	}

	private void toggleIncludeOld(MenuItem item) {
		this.includeOld = !item.isChecked();
		item.setChecked(this.includeOld);
		// Written with apply, so the write is asynchronous, and the charts are reloaded only if
		// both views exist.
		ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("old_incl_g", this.includeOld).apply();
		if (trackChart != null && followChart != null) {
			updateChart(trackChart, trackSettings, trackAutoScroll);
			updateChart(followChart, followSettings, followAutoScroll);
		}
	}

	@Override
	public void onDestroyView() {
		View v = getView();
		if (v != null) {
			ViewUnbinder.unbind(v);
		}

		super.onDestroyView();
	}

	public final boolean onChartLongPress(View v) {
		// Any view other than trackChart is treated as the follow chart, index 2; this fragment is
		// passed as the ChartSettingsListener.
		new ChartLongPressMenu(getActivity(), v == trackChart ? 1 : 2, this, includeOld);
		return true;
	}

	private void loadPreferences() {
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
		this.includeOld = prefs.getBoolean("old_incl_g", true);
		this.transparentBar = this.hasNavButtons && prefs.getBoolean("trans_bar", false);
	}

	public final void updateChart(LineChart chart, GraphSettings settings, boolean autoscroll) {
		RouteTracker routeTracker = RouteTracker.getInstance();
		TrackLogger trackLogger = TrackLogger.getInstance();
		Track track = routeTracker.getCurrentRoute();
		// True only for the follow chart while a route is being followed. Only then are traveled
		// distance and accuracy passed on; otherwise both are zero.
		boolean includeSegmentElevation = !settings.trackRoute && Aplicacion.instance.settings.followingRoute;
		double totalTrackDistance = includeSegmentElevation ? routeTracker.getTraveledDistance() : 0.0D;
		float gpsAccuracy = includeSegmentElevation ? routeTracker.getAccuracy() : 0.0F;
		// Each enabled series adds a bit, e.g. bpm and altitude give 1 | 8 = 9. Inclination adds
		// 32 with includeOld or 512 without.
		int flags = 0;
		if (settings.bpm) {
			flags |= 1;
		}

		if (settings.cadence) {
			flags |= 2;
		}

		if (settings.velocity) {
			flags |= 16;
		}

		if (settings.inclination) {
			flags |= this.includeOld ? 32 : 512;
		}

		if (settings.temperature) {
			flags |= 4;
		}

		if (settings.altitude) {
			flags |= 8;
		}

		if (settings.velocity2) {
			flags |= 64;
		}

		if (settings.water) {
			flags |= 128;
		}

		if (settings.network) {
			flags |= 256;
		}

		final int dataFlags = flags;
		// All inputs are captured on the main thread, and the chart data itself is built on a
		// worker thread.
		Aplicacion.instance.getWorkerPool().execute(() -> loadChartData(settings, trackLogger, track, chart, dataFlags, autoscroll, totalTrackDistance, gpsAccuracy, includeSegmentElevation));
		// Both toggles are recomputed on every call, whichever chart is being refreshed, from that
		// chart's own settings and the global following and button settings.
		boolean isTrackToggleVisible = (this.trackSettings.altitude || this.trackSettings.inclination) && Aplicacion.instance.settings.followingRoute && Aplicacion.instance.settings.showGraphButtons && !this.trackSettings.trackRoute;
		boolean isFollowToggleVisible = (this.followSettings.altitude || this.followSettings.inclination) && Aplicacion.instance.settings.followingRoute && Aplicacion.instance.settings.showGraphButtons && !this.followSettings.trackRoute;
		this.trackToggleView.setVisibility(isTrackToggleVisible ? View.VISIBLE : View.GONE);
		this.followToggleView.setVisibility(isFollowToggleVisible ? View.VISIBLE : View.GONE);
	}

	public final void loadChartData(GraphSettings settings, TrackLogger trackLogger, Track track, LineChart chart, int flags, boolean autoscroll, double totalTrackDistance, float gpsAccuracy, boolean reloadedData) {
		// Track charts always show the logger's current track and rebuild from scratch, while the
		// follow chart passes its current LineData to the builder.
		Track displayedTrack = settings.trackRoute ? trackLogger.getCurrentTrack() : track;
		LineData existing = settings.trackRoute ? null : chart.getLineData();
		boolean distanceTime = settings.distanceTime;
		// The mode argument is 0 in distance/time mode and 1 otherwise, and the autoscroll
		// argument is true only in distance/time mode.
		final EntryDataSet data = ChartUtils.buildLineData(displayedTrack, existing, -1, flags, !distanceTime ? 1 : 0, distanceTime && autoscroll,
				totalTrackDistance, gpsAccuracy, false, Aplicacion.instance.settings.backgroundColor, settings.trackRoute ? Color.RED : Color.BLUE, false);
		Aplicacion.instance.runOnMainThread(() -> {
            // The chart refocuses only when route-following data was included and autoscroll is
            // on.
            styleChart(data, chart, settings, reloadedData && autoscroll);
        });
	}

	public final void styleChart(EntryDataSet data, LineChart chart, GraphSettings settings, boolean reloadedData) {
		Activity activity;
		// The load may finish after the user has left, so styling is skipped once the activity is
		// null or finishing.
		if ((activity = getActivity()) != null && !activity.isFinishing()) {
			ChartUtils.styleChart(data, chart, Aplicacion.instance.settings.backgroundColor, false, null, 10.0F);
			chart.setBackgroundColor(Aplicacion.instance.settings.backgroundColor);
			// The description shows the route label, then the distance unit when distance/time or
			// inclination is shown or else the minutes label, with " -- " separators.
			chart.getDescription().setText(getString(settings.trackRoute ? R.string.to_track : R.string.rt_follow) + " -- "
					+ (settings.distanceTime || settings.inclination ? Aplicacion.instance.settings.distanceUnit : getString(R.string.minutes)) + " --");
			if (reloadedData) {
				ChartUtils.focusOnPosition(chart);
			}

			chart.invalidate();
		}
	}

    @Override
    public void onSettingsChanged(GraphSettings newSettings) {
        // Index 1 updates and saves the track settings, and any other index is treated as the
        // follow chart. The chart reloads only if its view exists.
        if (newSettings.index == 1) {
            this.trackSettings = newSettings;
            GraphSettings.saveTo(Aplicacion.instance.settings.profileName, newSettings, 1);
            if (trackChart != null) {
                updateChart(trackChart, this.trackSettings, trackAutoScroll);
            }
        } else {
            this.followSettings = newSettings;
            GraphSettings.saveTo(Aplicacion.instance.settings.profileName, newSettings, 2);
            if (followChart != null) {
                updateChart(followChart, this.followSettings, followAutoScroll);
            }
        }
    }

    public final View.OnLongClickListener chartLongClickListener = (v) ->
            this.onChartLongPress(v);

	/**
	 * Kept in a field so that onResume and onPause register and unregister the same listener
	 * instance.
	 */
	public final Callback3 scrollListener = (node) ->
            this.onRefreshTick(node);

	@Override
	public void onPause() {
		super.onPause();
		Aplicacion.instance.eventBus.unregister(RoutesChangedEvent.kind, scrollListener);
		handler.removeMessages(434343);
	}

	@Override
	public void onResume() {
		super.onResume();
		Aplicacion.instance.eventBus.register(RoutesChangedEvent.kind, scrollListener);
		handler.sendEmptyMessageDelayed(434343, 5000);
	}


	public final void onRefreshTick(RoutesChangedEvent newValues) {
		// Refreshes only when both charts are bound, since updateChart and its worker task
		// dereference them.
		if (trackChart != null && followChart != null) {
			updateChart(trackChart, this.trackSettings, trackAutoScroll);
			updateChart(followChart, this.followSettings, followAutoScroll);
		}
	}
}
