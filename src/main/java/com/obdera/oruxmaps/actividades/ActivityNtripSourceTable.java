/*
 * Downloads an NTRIP caster's source table and lets the user pick one mount point, which is
 * returned to the caller as the activity result. setupContent starts an NtripConnection with no
 * mount point, and the connection reports back through handler. manageHandlerMessage then stops it
 * and either passes the table text on or shows an error and closes. Parsing and the three sort
 * orders run on the app's worker pool, and each result is posted back with runOnUiThread before it
 * touches entries, the list bindItem draws. A row click asks for confirmation, then puts the mount
 * point and its GGA flag in the result intent.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.DialogWrapper;
import unnamed.GeoMath;
import unnamed.GpsTracker;
import unnamed.NtripConnection;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;

public class ActivityNtripSourceTable extends ActivityGenericList {

  /**
   * Rows shown by the list; changed only on the UI thread, by onEntriesLoaded and the
   * replaceEntries methods, so worker threads only ever sort copies of it.
   */
  public final List<SourceEntry> entries = new ArrayList<>();
  /**
   * Live connection, or null once a handler message has stopped it; onDestroy and onLoadCancelled
   * check for null before stopping.
   */
  public NtripConnection client;
  public final MiSherlockFragmentActivity.ActivityHandler handler = new MiSherlockFragmentActivity.ActivityHandler(this);
  public final View.OnClickListener itemClickListener = this::onEntryClicked;
  /**
   * Kept from onCreateOptionsMenu so choosing one sort item can uncheck the other two.
   */
  public Menu menu;

  @Override
  public void bindItem(int position, View item, GenericViewHolder holder) {
    TextView tvLine1 = item.findViewById(R.id.Tv_1);
    TextView tvLine2 = item.findViewById(R.id.Tv_2);
    SourceEntry entry = entries.get(position);
    tvLine1.setText(String.format("%s (%s)", entry.mountPoint, entry.country));
    // Lat/Lon use Locale.US so they always print with a dot, while the distance uses the device
    // locale; the stored distance is scaled by distanceFactor and labelled with distanceUnit, or
    // shown as "?" when no position was known at parse time.
    tvLine2.setText(String.format(Locale.US,
        "Format: %s; Authentication: %s; Requires GGA: %s; Fee: %s; Lat/Lon: %.2f/%.2f; Distance to: %s",
        entry.format,
        entry.authentication,
        entry.requiresGga ? getString(R.string.yes) : getString(R.string.no),
        entry.fee ? getString(R.string.yes) : getString(R.string.no),
        entry.latitude,
        entry.longitude,
        Double.isNaN(entry.distance) ? "?"
            : String.format(Locale.getDefault(), "%.2f %s", entry.distance * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit)));

    // The position tag is read back by onEntryClicked to find this row's entry.
    item.setTag(position);
    item.setOnClickListener(itemClickListener);
  }

  @Override
  public int getDataCount() {
    return entries.size();
  }

  /**
   * No rows are removed from this list; entries only change through loading and sorting.
   */
  @Override
  public void removeItem(int position) {

  }

  @Override
  public int getSwipeFlags() {
    return 0;
  }

  @Override
  public int getItemLayoutId() {
    return R.layout.generic_tv_list3;
  }

  @Override
  public void setupContent(Bundle savedInstanceState) {
    SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
    String server = prefs.getString("ntrip_server", "");
    String username = prefs.getString("ntrip_user", "");
    String password = prefs.getString("ntrip_pass", "");
    // All connection values come from the active profile's preferences; the port falls back to
    // 2101 when unset.
    int port = PreferenceUtils.getInt(prefs, "ntrip_port", 2101);
    // Connects without a mount point to download the source table
    client = new NtripConnection.Builder()
        .setHandler(handler)
        .setCredentials(username, password)
        .setServer(server, port, "", "ntripv1")
        .build();
    client.start();
    // The dialog's cancel path, onLoadCancelled, stops this connection and closes the screen.
    displayProgressDialog(getString(R.string.down_st), this::onLoadCancelled, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    MenuInflater inf = getMenuInflater();
    inf.inflate(R.menu.selection_ntrip, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public String getActionBarTitle() {
    return getString(R.string.ntrip_st);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (client != null) {
      client.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.bt_name) {
      item.setChecked(true);
      sortByName();
      // The three sort items act as a radio group: the chosen one is checked and the other two are
      // cleared.
      menu.findItem(R.id.bt_dist).setChecked(false);
      menu.findItem(R.id.bt_free).setChecked(false);
    } else if (itemId == R.id.bt_dist) {
      item.setChecked(true);
      sortByDistance();
      menu.findItem(R.id.bt_name).setChecked(false);
      menu.findItem(R.id.bt_free).setChecked(false);
    } else if (itemId == R.id.bt_free) {
      item.setChecked(true);
      sortByFree();
      menu.findItem(R.id.bt_name).setChecked(false);
      menu.findItem(R.id.bt_dist).setChecked(false);
    }
    return true;
  }

  @Override
  public void manageHandlerMessage(Message msg) {
    // Every handled code ends the download, so the client is stopped and dropped before the table
    // or error is passed on; any other code is ignored.
    switch (msg.what) {
      // source table received
      case 112:
        if (client != null) {
          client.stop();
        }
        client = null;
        onTableReceived((String) msg.obj);
        break;
      case 101:
      case 118:
      case 120:
      case 198:
      case 199:
        if (client != null) {
          client.stop();
        }
        client = null;
        // Uses the message object's text as the error detail, or an empty detail when it carries
        // none.
        postErrorToUi(msg.obj != null ? msg.obj.toString() : "");
        break;
      // authentication error
      case 114:
        if (client != null) {
          client.stop();
        }
        client = null;
        postErrorToUi(getString(R.string.ntrip_unauth));
        break;
    }
  }

  public final void onTableReceived(String data) {
    // The handler can fire after the user has left; a finishing activity skips both the toast and
    // the parse.
    if (isFinishing()) {
      return;
    }
    if (data == null) {
      // A null table hides the progress dialog from the UI thread and reports an empty table, but
      // the screen stays open.
      runOnUiThread(this::hideProgressIfAlive);
      safeToast(R.string.empty_table, 3);
      return;
    }
    // Parsing and distance computation run off the UI thread.
    Aplicacion.instance.getWorkerPool().submit(() -> fetchTable(data));
  }

  public final void onLoadCancelled(DialogInterface dialog1) {
    if (client != null) {
      client.stop();
    }
    finish();
  }

  public final void fetchTable(String data) {
    // With no known location, latitude and longitude stay NaN, so parseLine leaves every distance
    // NaN and each row shows "?".
    Location currentLocation = GpsTracker.getInstance().getBestLastLocation(true);
    double latitude = Double.NaN;
    double longitude = Double.NaN;
    if (currentLocation != null) {
      latitude = currentLocation.getLatitude();
      longitude = currentLocation.getLongitude();
    }
    List<SourceEntry> table = SourceEntry.parseTable(data, latitude, longitude);
    runOnUiThread(() -> onEntriesLoaded(table));
  }

  public final void hideProgressIfAlive() {
    if (!isFinishing()) {
      dismissProgressDialog();
    }
  }

  public final void postErrorToUi(String error) {
    // Errors arrive via the handler; the toast and finish are moved onto the UI thread.
    runOnUiThread(() -> showErrorAndFinish(error));
  }

  public final void showErrorAndFinish(String error) {
    if (isFinishing()) {
      return;
    }
    dismissProgressDialog();
    safeToast(getString(R.string.error_conecting) + " " + error, 3);
    finish();
  }

  public final void onEntriesLoaded(List<SourceEntry> table) {
    if (isFinishing()) {
      return;
    }
    // Appends to entries, which is empty here since this is the only load path; an empty result
    // keeps the screen open and shows a toast.
    dismissProgressDialog();
    entries.addAll(table);
    refresh();
    if (entries.isEmpty()) {
      safeToast(R.string.empty_table, 3);
    }
  }

  public final void onEntryClicked(View view) {
    int index = (int) view.getTag();
    new DialogWrapper.DialogBuilder(this)
        .setMessage(R.string.sel_mp_ntrip)
        .setPositiveButton(R.string.ok, (dialog, which) -> onEntrySelected(index, dialog, which))
        .setNegativeButton(R.string.cancel, null)
        .setCancelable(false)
        .create()
        .show();
  }

  public final void onEntrySelected(int entryIndex, DialogInterface dialog, int which) {
    SourceEntry clickedEntry = entries.get(entryIndex);
    Intent intent = new Intent();
    intent.putExtra("ntrip_mount", clickedEntry.mountPoint);
    intent.putExtra("req_gga", clickedEntry.requiresGga);
    // The caller receives the mount point and whether that source wants GGA position reports.
    setResult(RESULT_OK, intent);
    finish();
  }

  public final void sortByName() {
    // Sorting works on a snapshot so the adapter's list is not reordered off the UI thread; the
    // sorted copy replaces it afterwards.
    List<SourceEntry> copy = new ArrayList<>(entries);
    Aplicacion.instance.getWorkerPool().submit(() -> sortListByName(copy));
  }

  public final void sortByDistance() {
    List<SourceEntry> copy = new ArrayList<>(entries);
    Aplicacion.instance.getWorkerPool().submit(() -> sortListByDistance(copy));
  }

  public final void sortByFree() {
    List<SourceEntry> copy = new ArrayList<>(entries);
    Aplicacion.instance.getWorkerPool().submit(() -> sortListByFee(copy));
  }

  public final void sortListByName(List<SourceEntry> sorted) {
    Collections.sort(sorted, ActivityNtripSourceTable::compareByName);
    runOnUiThread(() -> replaceEntriesByName(sorted));
  }

  public final void replaceEntriesByName(List<SourceEntry> sorted) {
    // Skipped if the screen closed while the sort ran.
    if (!isFinishing()) {
      entries.clear();
      entries.addAll(sorted);
      refresh();
    }
  }

  public final void sortListByDistance(List<SourceEntry> sorted) {
    Collections.sort(sorted, ActivityNtripSourceTable::compareByDistance);
    runOnUiThread(() -> replaceEntriesByDistance(sorted));
  }

  public final void replaceEntriesByDistance(List<SourceEntry> sorted) {
    if (!isFinishing()) {
      entries.clear();
      entries.addAll(sorted);
      refresh();
    }
  }

  public final void sortListByFee(List<SourceEntry> sorted) {
    Collections.sort(sorted, ActivityNtripSourceTable::compareByFee);
    runOnUiThread(() -> replaceEntriesByFee(sorted));
  }

  public final void replaceEntriesByFee(List<SourceEntry> sorted) {
    if (!isFinishing()) {
      entries.clear();
      entries.addAll(sorted);
      refresh();
    }
  }

  // free sources first
  public static int compareByFee(SourceEntry left, SourceEntry right) {
    // Paid entries compare greater: left free and right paid gives -1, so free ones come first;
    // equal fees give 0, and Collections.sort, being stable, keeps their previous order.
    if (left.fee == right.fee) {
      return 0;
    }
    return left.fee ? 1 : -1;
  }

  public static int compareByDistance(SourceEntry left, SourceEntry right) {
    // Double.compare ranks NaN above every number, so entries without a distance go to the end; if
    // no location was known, all are NaN and the order is unchanged.
    return Double.compare(left.distance, right.distance);
  }

  public static int compareByName(SourceEntry left, SourceEntry right) {
    // Case-sensitive: uppercase letters sort before lowercase, so "Zeta" comes before "alpha".
    return left.mountPoint.compareTo(right.mountPoint);
  }

  /**
   * One STR record of the source table, its fields in column order; distance stays NaN unless
   * parseLine had a position.
   */
  public static class SourceEntry {
    public String mountPoint;
    public String identifier;
    public String format;
    public String formatDetails;
    public int carrier;
    public String navSystem;
    public String network;
    public String country;
    public double latitude;
    public double longitude;
    public boolean requiresGga;
    public boolean hasSolution;
    public String generator;
    public String compressionEncryption;
    public String authentication;
    public boolean fee;
    public int bitrate;
    public double distance = Double.NaN;

    public static List<SourceEntry> parseTable(String data, double currentLatitude, double currentLongitude) {
      List<SourceEntry> result = new ArrayList<>();
      // Accepts both LF and CRLF line endings.
      String[] rows = data.split("\\r?\\n");
      for (String row : rows) {
        SourceEntry entry = null;
        try {
          entry = parseLine(row, currentLatitude, currentLongitude);
        } catch (Exception e) {
          // A row whose numeric field fails to parse is logged and skipped, so one bad record does
          // not lose the table.
          e.printStackTrace();
        }
        if (entry != null) {
          result.add(entry);
        }
      }
      return result;
    }

    // Parses a "STR" record of the source table; other records return null
    public static SourceEntry parseLine(String line, double currentLatitude, double currentLongitude) {
      SourceEntry entry = new SourceEntry();
      // String.split drops trailing empty strings, so a row whose last columns are empty yields
      // fewer fields and fails the length check.
      String[] fields = line.split(";");
      // Needs at least 18 columns; any beyond the eighteenth are ignored.
      if (fields.length < 18) {
        return null;
      }
      if (!"STR".equals(fields[0])) {
        return null;
      }

      entry.mountPoint = fields[1];
      entry.identifier = fields[2];
      entry.format = fields[3];
      entry.formatDetails = fields[4];
      // carrier, latitude, longitude and bitrate are parsed strictly; a malformed value throws up
      // to parseTable.
      entry.carrier = Integer.parseInt(fields[5]);
      entry.navSystem = fields[6];
      entry.network = fields[7];
      entry.country = fields[8];
      entry.latitude = Double.parseDouble(fields[9]);
      entry.longitude = Double.parseDouble(fields[10]);
      // Flags are true only for the exact text "1" or, for fee, "Y"; any other value counts as
      // false.
      entry.requiresGga = "1".equals(fields[11]);
      entry.hasSolution = "1".equals(fields[12]);
      entry.generator = fields[13];
      entry.compressionEncryption = fields[14];
      entry.authentication = fields[15];
      entry.fee = "Y".equals(fields[16]);
      entry.bitrate = Integer.parseInt(fields[17]);

      if (!Double.isNaN(currentLatitude) && !Double.isNaN(currentLongitude)) {
        // Computed only when both current coordinates are known; otherwise the field keeps its NaN
        // default.
        entry.distance = GeoMath.haversineDistance(entry.latitude, entry.longitude, currentLatitude, currentLongitude);
      }
      return entry;
    }
  }
}
