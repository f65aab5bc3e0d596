/*
 * Runs an ANT+ multi-device search for seven sensor types and lists the devices it finds, each
 * with a signal-strength bar. The search reports results and RSSI updates through two callbacks,
 * and both go through runOnUiThread before they touch foundDevices, which the adapter uses as its
 * own backing list. Each result that is kept is also written into the current profile's
 * preferences under a key chosen by its device type, so finding a device is enough to store it. A
 * search failure closes the screen with result code 1, and onDestroy ends the search before it
 * unbinds the views.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.EnumSet;

import unnamed.DeviceType;
import unnamed.LocaleContextWrapper;
import unnamed.ProfileUtils;
import unnamed.RequestResult;
import unnamed.ViewUnbinder;

public class ActivityAntDeviceSearch extends MiSherlockFragmentActivity {

	public MultiDeviceSearch deviceSearch;
	/**
	 * This is the adapter's backing list, so each change to it is made on the UI thread and
	 * followed by notifyDataSetChanged.
	 */
	public final ArrayList<SearchResultEntry> foundDevices = new ArrayList<SearchResultEntry>();
	public DeviceListAdapter deviceAdapter;

	public final MultiDeviceSearch.d searchCallback = new MultiDeviceSearch.d()
	{
		// Wraps each reported result in an entry that has no RSSI reading yet, and defers the list
		// update to the UI thread.
		@Override
		public void a(final MultiDeviceSearchResult result) {
			SearchResultEntry entry = new SearchResultEntry();
			entry.result = result;
			runOnUiThread(() -> postResult(entry));
		}

		// Failure path: unless the activity is already destroyed or finishing, it returns result
		// code 1 with the request's result code, shows the error name and closes the screen.
		@Override
		public void b(RequestResult result) {
			if(!destroyed && !isFinishing()) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", result.getResultCode());
				setResult(1, resultIntent);
				Aplicacion.instance.showMessage(getString(R.string.error_ant) + " " + ((result.name() != null)?result.name():""), 1);
				finish();
			}
		}

		public final void postResult(SearchResultEntry result)
		{
			registerDevice(result);
		}

	};

	public final MultiDeviceSearch.c rssiCallback = new MultiDeviceSearch.c()
	{
		// The reading is applied to the first entry whose result field d equals the channel; if no
		// entry matches yet, it is dropped.
		@Override
		public void a(int channel, int rssi) {
			runOnUiThread(() -> updateRssi(channel, rssi));
		}

		public final void updateRssi(int channel, int rssi)
		{
			for(SearchResultEntry currentEntry:foundDevices)
			{
				if(currentEntry.result.d==channel)
				{
					currentEntry.rssi = rssi;
					deviceAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multidevice_scan);
		setActionBar();

		ListView deviceListView = (ListView) findViewById(R.id.listView_FoundDevices);
		// Because the adapter wraps foundDevices itself, adding to that list and notifying the
		// adapter is enough to refresh the rows.
		deviceAdapter = new DeviceListAdapter(this, foundDevices);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener((parent, view, position, id) -> onDeviceClicked(parent, view, position, id));

		// registerDevice has a preference key for each of these seven types and takes any other
		// type back out of the list.
		EnumSet<DeviceType> searchList = EnumSet.noneOf(DeviceType.class);
		searchList.add(DeviceType.BIKE_POWER);
		searchList.add(DeviceType.ENVIRONMENT);
		searchList.add(DeviceType.HEARTRATE);
		searchList.add(DeviceType.BIKE_SPDCAD);
		searchList.add(DeviceType.BIKE_CADENCE);
		searchList.add(DeviceType.BIKE_SPD);
		searchList.add(DeviceType.STRIDE_SDM);
		deviceSearch = new MultiDeviceSearch(this, searchList, searchCallback, rssiCallback);
	}

	@Override
	public void onDestroy() {
		// Ends the search before the views are unbound and the activity is torn down.
		deviceSearch.a();
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation returns RESULT_OK with a placeholder extra; every item reports true,
		// whether it was handled or not.
		if (id == android.R.id.home) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("dummy", true);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		return true;
	}

	public final void onDeviceClicked(AdapterView parent, View v, int position, long id) {
		returnResult(deviceAdapter.getItem(position).result);
	}

	/**
	 * Stores the chosen result under the same extra key the failure path uses; the screen stays
	 * open afterwards.
	 */
	public final void returnResult(MultiDeviceSearchResult result) {
		// Add our result as extra
		Intent resultIntent = new Intent();
		resultIntent.putExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", result);

		setResult(Activity.RESULT_OK, resultIntent);
	}

	/**
	 * Adds a found device to the list and stores its ANT id in the profile preferences.
	 */
	public final void registerDevice(SearchResultEntry searchResultEntry)
	{
		// Listado base de devices encontrados
		foundDevices.add(searchResultEntry);

		// The int read from the result is saved as a decimal string under the key for its type;
		// for example, a HEARTRATE result goes to ant_hrmid.
		int antSelectedId = searchResultEntry.result.a();

		DeviceType deviceType = searchResultEntry.result.c();
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
		switch (deviceType) {
			case BIKE_CADENCE:
				prefs.edit().putString("ant_bikid", String.valueOf(antSelectedId)).apply();
				break;
			case BIKE_POWER:
				prefs.edit().putString("ant_bikpowerid", String.valueOf(antSelectedId)).apply();
				break;
			case BIKE_SPD:
				prefs.edit().putString("ant_bik3id", String.valueOf(antSelectedId)).apply();
				break;
			case BIKE_SPDCAD:
				prefs.edit().putString("ant_bik2id", String.valueOf(antSelectedId)).apply();
				break;
			case ENVIRONMENT:
				prefs.edit().putString("ant_tempid", String.valueOf(antSelectedId)).apply();
				break;
			case HEARTRATE:
				prefs.edit().putString("ant_hrmid", String.valueOf(antSelectedId)).apply();
				break;
			case STRIDE_SDM:
				prefs.edit().putString("ant_sdmid", String.valueOf(antSelectedId)).apply();
				break;
			// Any type without a key here is removed again, so it is neither shown nor saved.
			default:
				foundDevices.remove(searchResultEntry);
				break;
		}

		// Runs after the add and any removal, so the view always matches foundDevices.
		deviceAdapter.notifyDataSetChanged();
	}

	public static class SearchResultEntry
	{
		public MultiDeviceSearchResult result;
		/**
		 * Integer.MIN_VALUE marks an entry with no reading yet; getView leaves that entry's bar
		 * untouched until a reading arrives.
		 */
		public int rssi = Integer.MIN_VALUE;
	}

	public class DeviceListAdapter extends ArrayAdapter<SearchResultEntry> {

		public final ArrayList<SearchResultEntry> devices;
		public final String[] deviceTypes;

		/**
		 * Holds the weakest RSSI seen across all rows. It starts at -1 and only ever decreases, so
		 * it never reaches 0 and the division in getView always has a nonzero divisor.
		 */
		public int maxRssi = -1;

		public DeviceListAdapter(Context context, ArrayList<SearchResultEntry> foundDevices) {
			super(context, R.layout.layout_multidevice_searchresult, foundDevices);
			devices = foundDevices;
			// The array is indexed by DeviceType ordinal, so its labels must follow the enum
			// order.
			deviceTypes = context.getResources().getStringArray(R.array.device_types);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) v = View.inflate(ActivityAntDeviceSearch.this, R.layout.layout_multidevice_searchresult, null);

			SearchResultEntry entry = devices.get(position);

			if (entry != null) {
				TextView textView;

				textView = (TextView) v.findViewById(R.id.textView_multiDeviceType);
				if (textView != null) {
					textView.setText(deviceTypes[entry.result.c().ordinal()]);
				}

				textView = (TextView) v.findViewById(R.id.textView_multiDeviceName);
				if (textView != null) {
					textView.setText(entry.result.d());
				}

				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar_multiDeviceRSSI);
				if (progressBar != null && entry.rssi != Integer.MIN_VALUE)
				{
					if(progressBar.getVisibility() != View.VISIBLE)
					{
						v.findViewById(R.id.label_RSSI).setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
					}

					// Readings of 0 or above are clamped to 0, the top of the scale.
					if (entry.rssi >= 0)
					{
						entry.rssi = 0;
					}

					int rssi = entry.rssi;

					// Progress is how far a reading sits above the weakest one, as a percentage of
					// that weakest value's magnitude. With maxRssi at -1, a reading of -60 becomes
					// the new floor and shows 0; a later reading of -40 then gives (-40+60)*100/60
					// = 33.
					int progress = rssi - maxRssi;
					if (progress < 0) {
						maxRssi = rssi;
						progress = 0;
					}

					progress = progress * 100 / -maxRssi;

					progressBar.setProgress(progress);
				}
			}

			return v;
		}
	}

}
