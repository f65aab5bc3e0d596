/*
 * Searches a remote track service and lists the results, then opens a chosen result in the
 * route-detail screen, imports it into the local track database, or hands its file back to the
 * caller. onCreate picks the first request from the launching intent (own statistics, one user's
 * tracks, one route, or the search form), sets searchMode and sends the request through
 * miApiClient. manageHandlerMessage then reads each response according to searchMode and fills the
 * shared tracks list that TrackAdapter draws. A tap stores the row's track in ruta, which the
 * action dialogs, downloadTrackFromServer and downloadTrackFile all read, so ruta must be set
 * before any of them runs. onDestroy cancels the running download task, disposes the thumbnail
 * subscriptions and recycles the cached bitmaps.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityRutaDetall;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.TrackSearched;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import android.util.LruCache;
import unnamed.OruxMapsApi;
import unnamed.BitmapUtils;
import unnamed.CancelableTask;
import unnamed.ChoiceDialog;
import unnamed.EventType;
import unnamed.ResultListener;
import unnamed.DisposableContainer;
import unnamed.FileDownloader;
import unnamed.SafFileHelper;
import unnamed.IconUtil;
import unnamed.Disposable;
import unnamed.Providers;
import unnamed.Waypoint;
import unnamed.AndroidSchedulers;
import unnamed.MessageKind;
import unnamed.FriendParser;
import unnamed.Track;
import unnamed.TrackImport;
import unnamed.TrackDownloader;
import unnamed.TrackDbOps;
import unnamed.TrackTypes;
import unnamed.RideSummary;
import unnamed.GpsTracker;

public class ActivityDownloadTracks extends MiSherlockFragmentActivity {
	public SearchTracksMessageHandler client;
	public OruxMapsApi miApiClient;
	/**
	 * Search centre. The pair 0,0 is treated as "no position": onCreate then tries the last GPS
	 * fix, and the search form hides its radius field.
	 */
	public double lat, lon;
	public final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public final DecimalFormat dft = new DecimalFormat("#.##");
	/**
	 * Parallel to trackDatabaseIds: entry i of this array is a server track id and entry i of the
	 * other is its local database id. manageHandlerMessage uses the pair to mark results as
	 * already imported.
	 */
	public long[] trackIds;
	public long[] trackDatabaseIds;
	public final Handler miHandlerDownload = new MiSherlockFragmentActivity.ActivityHandler(this);
	public ListView lv;
	public String friendName;
	/**
	 * Comes from the "idTrack" extra, with -1 when it is absent. Any value above -1 becomes
	 * routeId, and the first search result then opens straight in the detail screen.
	 */
	public long trackId;
	public boolean fromMap;
	public String routeId;
	public FriendParser myDataParser;
	public TrackDownloader downloader;
	public boolean openInRouteDetail;
	public CancelableTask downloadTask;
	public final ArrayList<TrackSearched> tracks = new ArrayList<>();
	/**
	 * The row the user last tapped. The action dialogs and both download paths read it;
	 * downloadTrackFile copies it into a local first, so a later tap does not change the running
	 * import.
	 */
	public TrackSearched ruta;
	/**
	 * Decides how manageHandlerMessage reads the next response. Setting it to NONE makes that
	 * method ignore any response that still arrives.
	 */
	public SearchMode searchMode = SearchMode.NONE;
	public Date dateFrom, dateTo;
	/**
	 * Holds up to 10 thumbnails; every removed entry is passed to BitmapUtils.recycle.
	 */
	public final LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(10) {
		@Override
		public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			BitmapUtils.recycle(oldValue);
		}
	};
	public final DisposableContainer disposables = new DisposableContainer();

	/**
	 * Kept in fields because a method reference makes a new object each time it is evaluated.
	 * onPause can unregister only the same instance that onResume registered.
	 */
	public final ResultListener dataChangedListener = this::refreshTrackList;
	public final View.OnClickListener trackClickListener = this::onTrackClicked;

	/**
	 * v is the date button that was pressed and bt is always the "from" button. Comparing the two
	 * picks which bound to set, so both buttons can share a single listener.
	 */
	private void setDateFromPicker(View v, Button bt, DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		Calendar cal = Calendar.getInstance();
		// The Calendar keeps the current time of day, so the bound is the chosen day at the moment
		// the picker was opened, not at midnight.
		cal.set(year, monthOfYear, dayOfMonth);
		if (v == bt) {
			dateFrom = cal.getTime();
		} else {
			dateTo = cal.getTime();
		}
		Button b = (Button) v;
		DateFormat dformat = DateFormat.getDateInstance();
		b.setText(dformat.format(cal.getTime()));
	}

	/**
	 * The picker always opens on today, not on a date chosen earlier.
	 */
	private void showDatePicker(Button bt, View v) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dd = new DatePickerDialog(this, (view, year1, monthOfYear, dayOfMonth) -> {
			setDateFromPicker(v, bt, view, year1, monthOfYear, dayOfMonth);
		}, year, month, day);
		dd.show();
	}

	/**
	 * Turns the form fields into the string filters for searchTracks. A filter left blank becomes
	 * an empty string. queryOK records whether at least one filter was given, and nothing is sent
	 * without one.
	 */
	private void runSearch(View form, EditText et, Button bt, DialogInterface dialogInterface, int button) {
		EditText etUsers = form.findViewById(R.id.et_usuarios);
		EditText etCities = form.findViewById(R.id.et_ciudades);
		EditText etText = form.findViewById(R.id.et_text);
		EditText min_dist_trk = form.findViewById(R.id.entry_text_min_dist_trk);
		EditText max_dist_trk = form.findViewById(R.id.entry_text_max_dist_trk);
		EditText min_time = form.findViewById(R.id.entry_text_min_time);
		EditText max_time = form.findViewById(R.id.entry_text_max_time);
		EditText min_rate = form.findViewById(R.id.entry_text_min_rate);
		EditText max_rate = form.findViewById(R.id.entry_text_max_rate);
		EditText min_diff = form.findViewById(R.id.entry_text_min_diff);
		EditText max_diff = form.findViewById(R.id.entry_text_max_diff);
		boolean queryOK = false;
		String radius="";
		String tmp = et.getText().toString();
		try {
			// The typed radius is in the user's unit and is divided by distanceFactor for the
			// request. For example, "5" with a factor of 1 gives "lat,lon,5.00". If the text does
			// not parse, radius stays empty and adds no criterion.
			double km = Double.parseDouble(tmp) / Aplicacion.instance.settings.distanceFactor;
			radius = lat + "," + lon + "," + String.format(Locale.US, "%.2f",km);
			queryOK = true;
		} catch (NumberFormatException e2) {
		}
		// Falls back to "10" when the count button's label is not an integer.
		String numTracks = "10";
		String tmp1 = bt.getText().toString();
		try {
			numTracks = String.valueOf(Integer.parseInt(tmp1));
		} catch (NumberFormatException e1) {
		}
		long fechaFrom = 0;
		long fechaTo = 0;
		// Dates are sent as epoch seconds.
		if (dateFrom != null) fechaFrom = dateFrom.getTime() / 1000L;
		if (dateTo != null) fechaTo = dateTo.getTime() / 1000L;
		String created = "";
		if ((fechaFrom + fechaTo) > 0) {
			// With only a start date the upper bound becomes Long.MAX_VALUE; with only an end date
			// the start stays 0, giving "0,end".
			if (fechaTo <= 0) fechaTo = Long.MAX_VALUE;
			created = fechaFrom + "," + fechaTo;
			queryOK = true;
		}

		String dif_rate = "";
		String stMinRate = min_rate.getText().toString();
		String stMaxRate = max_rate.getText().toString();
		float mit_rate = 0;
		float mat_rate = 0;
		try {
			mit_rate = Float.parseFloat(stMinRate);
		} catch (Exception ignore) {
		}
		try {
			mat_rate = Float.parseFloat(stMaxRate);
		} catch (Exception ignore) {
		}
		// A blank maximum is sent as 5. For example, minimum "3" with an empty maximum gives
		// "3.0,5.0". Blank or unparsable fields count as 0.
		if (mit_rate + mat_rate > 0) {
			mat_rate = mat_rate > 0 ? mat_rate : 5;
			dif_rate = mit_rate + "," + mat_rate;
			queryOK = true;
		}

		String dif_difficulty = "";
		stMinRate = min_diff.getText().toString();
		stMaxRate = max_diff.getText().toString();
		int mit_diff = 0, mat_diff = 0;
		try {
			mit_diff = Integer.parseInt(stMinRate);
		} catch (Exception ignore) {
		}
		try {
			mat_diff = Integer.parseInt(stMaxRate);
		} catch (Exception ignore) {
		}
		// Same rule for difficulty, in integers: minimum "2" with no maximum gives "2,5".
		if (mit_diff + mat_diff > 0) {
			mat_diff = mat_diff > 0 ? mat_diff : 5;
			dif_difficulty = mit_diff + "," + mat_diff;
			queryOK = true;
		}

		String dif_duration = "";
		stMinRate = min_time.getText().toString();
		stMaxRate = max_time.getText().toString();
		long mit_duration = 0;
		long mat_duration = 0;
		try {
			mit_duration = Long.parseLong(stMinRate);
		} catch (Exception ignore) {
		}
		try {
			mat_duration = Long.parseLong(stMaxRate);
		} catch (Exception ignore) {
		}
		// The form takes minutes and the request takes seconds. Minimum 30 with no maximum gives
		// "1800,2147483647", because a blank maximum becomes Integer.MAX_VALUE.
		mit_duration *= 60;
		mat_duration *= 60;
		if (mit_duration + mat_duration > 0) {
			mat_duration = mat_duration > 0 ? mat_duration : Integer.MAX_VALUE;
			dif_duration = mit_duration + "," + mat_duration;
			queryOK = true;
		}


		String dif_dist = "";
		stMinRate = min_dist_trk.getText().toString();
		stMaxRate = max_dist_trk.getText().toString();
		// Both limits are converted out of the user's unit. A blank maximum becomes 40000000, so
		// only the minimum applies.
		float mit_dist = (float)(parseFloatOrDefault(stMinRate,0)/Aplicacion.instance.settings.distanceFactor);
		float mat_dist = (float)(parseFloatOrDefault(stMaxRate,0)/Aplicacion.instance.settings.distanceFactor);
		if (mit_dist + mat_dist > 0) {
			mat_dist = mat_dist > 0 ? mat_dist : 40000000;
			dif_dist = mit_dist + "," + mat_dist;
			queryOK = true;
		}
		// Users may be separated by spaces or semicolons. "ana  bob;carl" becomes "ana,bob,carl".
		tmp = etUsers.getText().toString().trim().replaceAll("\\s+", ",").replaceAll(";", ",");
		String text = etText.getText().toString();
		String cities = etCities.getText().toString();
		if (tmp.length() > 0 || text.length() > 0 || cities.length() > 0) queryOK = true;
		if (queryOK) {
			showProgressDialog();
			RideSummary user = Aplicacion.instance.getSession();
			searchMode = SearchMode.TRACKS;

			// The positional order matters. The users list goes in the same slot that onCreate
			// fills with a single name, and the count is the numTracks string.
			miApiClient.searchTracks(user.title, user.notes, "", "", tmp, text, cities, created, dif_rate, dif_dist, dif_difficulty, dif_duration, radius, null, numTracks, Locale.getDefault().getLanguage());
		} else
			Aplicacion.instance.showToastResource(R.string.om_err_1_criterio, Toast.LENGTH_LONG, MessageKind.ERROR);

	}

	private void onSearchCancelled(DialogInterface dlg, int id) {
		finish();
	}

	/**
	 * Runs when the progress dialog is cancelled. Resetting searchMode makes manageHandlerMessage
	 * ignore a response that comes in after cancelling.
	 */
	private void onConnectCancelled(DialogInterface dialog) {
		Aplicacion.instance.showToastResource(R.string.noconectando_, Toast.LENGTH_LONG, MessageKind.ERROR);
		miApiClient.cancelRequests();
		CancelableTask dt = downloadTask;
		searchMode = SearchMode.NONE;
		if (dt != null) dt.cancel();
	}

	private void refreshTrackList(EventType event) {
		TrackAdapter ta = (TrackAdapter) lv.getAdapter();
		ta.notifyDataSetChanged();
	}

	private void onTrackClicked(View v) {
		ruta = (TrackSearched) v.getTag();
		// Rows the caller already marks as imported get the shorter menu when the screen was
		// opened from the map.
		openDialog(fromMap && ruta.imported ? 100 : 99);
	}

	private void onSearchDialogCancel(AlertDialog b, DialogInterface di) {
		b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.finish();
	}

	/**
	 * Item 0 opens the detail screen with request code 333, and its outcome comes back through
	 * onActivityResult. Any other item downloads the track, passing the inverse of the "d_d"
	 * extra.
	 */
	private void onTrackAction(DialogInterface dialog, int button) {
		if (ruta != null) {
			if (button == 0) {
				Intent i = new Intent(ActivityDownloadTracks.this, ActivityRutaDetall.class);
				i.putExtra("ruta", ruta);
				startActivityForResult(i, 333);
			} else
				downloadTrackFromServer(!openInRouteDetail);
		}
	}

	/**
	 * Item 0 returns the local id of the track to the caller with result code 364 and closes this
	 * screen.
	 */
	private void onMoreAction(DialogInterface dialog, int button) {
		if (ruta != null) {
			if (button == 0) {
				Intent i = new Intent();
				i.putExtra("route", ruta.localId);
				setResult(364, i);
				finish();
			}
		}
	}

	/**
	 * Changing the button label is the whole effect: runSearch later reads the count back from
	 * that label.
	 */
	private void showCountPicker(Button bt, View v) {
		String[] items = {"1", "5", "10", "20", "50"};
		new ChoiceDialog()
				.createWithItems(ActivityDownloadTracks.this, (dialog, which) -> {
					final String item = items[which];
					if (item != null) bt.setText(item);
				}, items).show();
	}

	public final void showProgressDialog() {
		displayProgressDialog(getString(R.string.conectando_),
				this::onConnectCancelled, false);
	}

	/**
	 * Builds one of three dialogs by id. 2244 is the search form, 99 the action menu for a result,
	 * and 100 the shorter menu used by onMoreAction.
	 */
	public final void openDialog(int id) {

		if (id == 2244) {
			View form = getLayoutInflater().inflate(R.layout.aw_trail_search, null);
			final Button bt1 = form.findViewById(R.id.tv_numtracks);
			EditText et = form.findViewById(R.id.entry_text_max_dist);
			// Without a position a radius search cannot be centred, so the field is hidden and
			// runSearch sees empty text.
			if (lat == 0 && lon == 0) {
				et.setVisibility(View.GONE);
			}
			TextView dist_units = form.findViewById(R.id.tv_dist_units);
			dist_units.setText(getString(R.string.om_dist_units, Aplicacion.instance.settings.distanceUnit));
			bt1.setOnClickListener(v -> showCountPicker(bt1, v));
			Button bt2 = form.findViewById(R.id.entry_text_min_created);
			Button bt3 = form.findViewById(R.id.entry_text_max_created);
			// One listener serves both date buttons. setDateFromPicker tells them apart by
			// comparing the pressed view with bt2.
			View.OnClickListener l_date = v -> showDatePicker(bt2, v);
			bt2.setOnClickListener(l_date);
			bt3.setOnClickListener(l_date);

			// Mi form
			ViewGroup formDialogView = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
			formDialogView.addView(form);
			AlertDialog.Builder formDialog = new AlertDialog.Builder(
					this, Aplicacion.instance.settings.dialogTheme);
			formDialog.setView(formDialogView)
					.setTitle(null)
					.setPositiveButton(R.string.aceptar, (dialogInterface, button) -> {
						runSearch(form, et, bt1, dialogInterface, button);
					});
			formDialog.setNegativeButton(R.string.cancel, (dlg, id1) -> {
				this.onSearchCancelled(dlg, id1);
			});
			AlertDialog b = formDialog.create();
			// Touching outside would not end the search, so only the buttons or back can close the
			// form. Cancelling the form closes the whole activity.
			b.setCanceledOnTouchOutside(false);
			b.setOnCancelListener(diw -> {
				onSearchDialogCancel(b, diw);
			});
			b.setOnDismissListener(diw -> b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
			b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			b.show();
		} else if (id == 99) {
			ChoiceDialog choiceDialog = new ChoiceDialog();
			choiceDialog.createWithArray(this, (dialog, button) -> {
				onTrackAction(dialog, button);
			}, ruta.localId == -1 ? R.array.entries_list_search_tracks : R.array.entries_list_search_tracks2).show();

		} else if (id == 100) {
			ChoiceDialog choiceDialog = new ChoiceDialog();
			choiceDialog.createWithArray(this, (dialog, button) -> {
				onMoreAction(dialog, button);
			}, R.array.entries_list_search_tracks3).show();
		}

	}

	/**
	 * Returns def for any parse failure, including null input. For example, "abc" with def 0
	 * returns 0.
	 */
	public final float parseFloatOrDefault(String st, float def) {
		float ret = def;
		try {
			float tmp = Float.parseFloat(st);
			ret = tmp;
		} catch (Exception ignore) {
		}
		return ret;
	}

	public final int parseIntOrDefault(String st, int def) {
		int ret = def;
		try {
			int tmp = Integer.parseInt(st);
			ret = tmp;
		} catch (Exception ignore) {
		}
		return ret;
	}

	public final long parseLongOrDefault(String st, long def) {
		long ret = def;
		try {
			long tmp = Long.parseLong(st);
			ret = tmp;
		} catch (Exception ignore) {
		}
		return ret;
	}

	/**
	 * With openInRouteDetail true the file is imported into the database. Otherwise it is copied
	 * to a timestamped .kmz in the temp directory, whose Uri is returned with result code 999. A
	 * missing file or a failed copy ends in the failure toast.
	 */
	private void onTrackFileReady(boolean openInRouteDetail, File file) {
		if (file != null && file.exists()) {
			if (openInRouteDetail) downloadTrackFile(file);
			else {
				dismissProgressDialog();
				File dest = new File(aplicacion.settings.tempDir, "Track_" + System.currentTimeMillis() + ".kmz");
				boolean ok = SafFileHelper.copyFile(Aplicacion.instance, file, dest, null, 0L);
				if (ok) {
					Intent it = new Intent();
					it.setData(Uri.fromFile(dest));
					setResult(999, it);
					finish();
				} else {
					safeToast(R.string.msg_trck_ko, MessageKind.ERROR);
				}
			}
		} else {
			dismissProgressDialog();
			safeToast(R.string.msg_trck_ko, MessageKind.ERROR);
		}
	}


	public final void downloadTrackFile(File file) {
		// Only one import runs at a time: a task that is still running is cancelled before a new
		// one replaces it.
		CancelableTask t = downloadTask;
		if (t != null) t.cancel();
		final TrackSearched r = ruta;
		downloadTask = new CancelableTask() {
			@Override
			public void run() {
				File dest = new File(aplicacion.settings.tempDir, "Track_" + System.currentTimeMillis() + ".kmz");
				String filepath = dest.getAbsolutePath();
				boolean copyFailed = false;


				boolean copied = SafFileHelper.copyFile(Aplicacion.instance, file, dest, null, 0L);

				if (!copied) {
					filepath = file.getAbsolutePath();
					copyFailed = true;
				}
				// Extension is the last four characters of the path with its dot, as the importer
				// takes it, e.g. ".kmz" for "Track_123.kmz"; both possible paths end in ".kmz".
				final String ext = filepath.substring(filepath.length() - 4).toLowerCase(Locale.getDefault());

				// Only the first track in the file is used; a null or empty result counts as a
				// failure.
				ArrayList<Track> read = TrackImport.loadTrackFromPath(filepath, ext, null);
				Track trk = read == null || read.isEmpty() ? null : read.get(0);
				boolean del = false;
				// The downloaded file is deleted when nothing usable was read from it, or when
				// reading had to fall back to it because the copy failed. After a good copy it is
				// left in place.
				if (trk != null && trk.hasAnyPoint()) {
					// a track read straight from the downloaded file is not kept
					if (copyFailed) {
						trk = null;
						del = true;
					}
				} else {
					del = true;
				}
				if (del) file.delete();
				// After a cancel the task stops here, without saving, showing a toast or closing
				// the progress dialog.
				if (cancelled) return;
				if (trk != null) {
					// only copy the necessary info
					trk.city = r.city;
					trk.user = r.user;
					trk.totalDistance = r.distanceTotal;
					trk.serverId = r.id;
					trk.difficulty = r.difficulty;
					trk.country = r.country;
					trk.typeId = r.type;
					for (Waypoint leg : trk.getWaypoints()) {
						leg.city = r.city;
						leg.user = r.userEmail;
						leg.country = r.country;
					}
				}
				// A save that returns a negative id counts as failure, the same as a track that
				// was never read.
				if (trk == null || TrackDbOps.saveTrackAndGetId(trk) <= -1) {
					safeToast(R.string.msg_trck_ko, MessageKind.ERROR);
				} else {
					safeToast(R.string.msg_trck_ok, MessageKind.OK);
					setResult(1);
					// The row is updated only while the screen is still alive. The list refresh is
					// posted to the main thread because this task runs off it.
					if (!destroyed && !isFinishing()) {
						r.localId = trk.dbId;
						r.imported = true;
						Aplicacion.instance.runOnMainThread(this::notifyAdapter);
					}
				}
				dismissProgressDialog();
			}

			private void notifyAdapter() {
				if (!destroyed && !isFinishing() && lv.getAdapter() != null)
					((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		};
		downloadTask.start();
	}

	/**
	 * Requests the track by ruta.id with waypoints and photos. The session user's title and notes
	 * are sent as the email and password fields. The result goes to onTrackFileReady.
	 */
	public final void downloadTrackFromServer(boolean openInRouteDetail) {
		showProgressDialog();
		HashMap<String, String> params = new HashMap<>();
		params.put("do", "download_track");
		params.put("key", OruxMapsApi.API_KEY);
		RideSummary user = Aplicacion.instance.getSession();
		params.put("email", user.title);
		params.put("password", user.notes);
		params.put("id", String.valueOf(ruta.id));
		params.put("wp", "1");
		params.put("photo", "1");
		params.put("lang", Locale.getDefault().getLanguage());
		String serverPath = OruxMapsApi.getServerUrl();

		File saveTo = new File(getCacheDir(), ".temp.kmz");
		// Clears any file left at the same cache path by an earlier download before the new one
		// starts.
		if (saveTo.exists()) saveTo.delete();

		new FileDownloader().downloadAsync(
				serverPath, saveTo.getAbsolutePath(),
				params, (file) -> onTrackFileReady(openInRouteDetail, file));
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result that carries extras is forwarded to the map screen, together with the result
		// code, and this screen closes.
		if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
			Intent it = new Intent(this, ActivityMap2.class);
			it.putExtras(data.getExtras());
			it.putExtra("resultCode", resultCode);
			finish();
			startActivity(it);
		} else if (resultCode == 666 && ruta != null) {
			downloadTrackFromServer(true);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The setup below is skipped when the application has not been started.
		if (finishIfAppNotStarted()) return;
		downloader = new TrackDownloader();
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		trackIds = getIntent().getLongArrayExtra("tracks_id");
		trackDatabaseIds = getIntent().getLongArrayExtra("tracks_database");
		fromMap = getIntent().getBooleanExtra("fromMap", false);
		openInRouteDetail = getIntent().getBooleanExtra("d_d", false);
		// Falls back to the best last known GPS fix only when the caller gave no position.
		if (lat == 0 && lon == 0) {
			Location l = GpsTracker.getInstance().getBestLastLocation(true);
			if (l != null) {
				lat = l.getLatitude();
				lon = l.getLongitude();
			}
		}
		// The client is built around miHandlerDownload; its responses are handled in
		// manageHandlerMessage.
		miApiClient = new OruxMapsApi(miHandlerDownload);
		client = new SearchTracksMessageHandler();
		myDataParser = new FriendParser();
		setContentView(R.layout.friend_tracks_picker);
		lv = findViewById(android.R.id.list);
		setActionBar();
		lv.setAdapter(new TrackAdapter());

		friendName = getIntent().getStringExtra("friend");
		boolean midata = getIntent().getBooleanExtra("midata", false);
		trackId = getIntent().getLongExtra("idTrack", -1);

		Uri data = getIntent().getData();
		if (data != null) {
			routeId = data.getQueryParameter("route");
		}

		// An explicit "idTrack" extra overrides a "route" query parameter from the intent data.
		if (trackId > -1) {
			routeId = String.valueOf(trackId);
		}
		RideSummary user = Aplicacion.instance.getSession();
		// Only the first match runs: own statistics, then a friend's tracks (up to 20000), then a
		// single route (count "1"). With none of these, the search form opens.
		if (midata) {
			showProgressDialog();
			searchMode = SearchMode.MYDATA;

			miApiClient.myStats(user.title, user.notes, Locale.getDefault().getLanguage());
		} else if (friendName != null) {
			showProgressDialog();
			searchMode = SearchMode.TRACKS;
			miApiClient.searchTracks(user.title, user.notes, "", "", friendName, "", "", "", "", "", "", "", "", null, "20000", Locale.getDefault().getLanguage());
		} else if (routeId != null) {
			showProgressDialog();
			searchMode = SearchMode.TRACKS;
			miApiClient.searchTracks(user.title, user.notes, routeId, "", "", "", "", "", "", "", "", "", "", null, "1", Locale.getDefault().getLanguage());
		} else openDialog(2244);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search action appears only when the list is not limited to one friend.
		if (friendName == null) {
			MenuItem miSearch = menu.addSubMenu(Menu.NONE, 499, 0, "").getItem();
			miSearch.setIcon(IconUtil.tint(R.drawable.botones_buscar_geocoding, aplicacion.settings.iconColor));
			miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		final CancelableTask l = downloadTask;
		if (l != null) l.cancel();
		downloadTask = null;
		// Disposing stops thumbnail downloads still in flight, so none can reach the cache after
		// it is emptied.
		disposables.dispose();
		// Evicting every entry sends each bitmap through entryRemoved, which recycles it.
		mBitmapCache.evictAll();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
			}
			break;
			case 499: {
				openDialog(2244);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Aplicacion.instance.eventBus.unregister(EventType.DATA_CHANGED, dataChangedListener);
	}

	@Override
	public void onResume() {
		// The list is refreshed on every return, because another screen may have changed the
		// stored tracks while this one was paused.
		super.onResume();
		TrackAdapter ta = (TrackAdapter) lv.getAdapter();
		ta.notifyDataSetChanged();
		Aplicacion.instance.eventBus.register(EventType.DATA_CHANGED, dataChangedListener);
	}

	/**
	 * Fills the header with the session user's name and e-mail and the totals from the stats
	 * response. The header buttons are hidden and the text block is shown.
	 */
	public final void showFriendHeader(FriendParser.FriendData friendsResult) {
		View fr = findViewById(R.id.amigo);
		fr.setVisibility(View.VISIBLE);
		TextView tvnombre = fr.findViewById(R.id.tv_nombre);
		TextView tvemail = fr.findViewById(R.id.tv_email);
		TextView tvrutas = fr.findViewById(R.id.tv_rutas);
		TextView tvsitios = fr.findViewById(R.id.tv_sitios);
		TextView tvdist = fr.findViewById(R.id.tv_dist);
		TextView tvduracion = fr.findViewById(R.id.tv_dur);
		ImageView iv = (ImageView) fr.findViewById(R.id.Foto);
		RideSummary user = Aplicacion.instance.getSession();
		tvnombre.setText(user.category);
		tvemail.setText(user.title);
		ViewGroup GB = (ViewGroup) fr.findViewById(R.id.botones);
		ViewGroup GT = (ViewGroup) fr.findViewById(R.id.textos);
		GT.setVisibility(View.VISIBLE);
		GB.setVisibility(View.GONE);

		tvrutas.setText(String.valueOf(friendsResult.stats.routes));
		tvsitios.setText(String.valueOf(friendsResult.stats.sites));
		tvdist.setText(String.format("%s %s", dft.format(friendsResult.stats.distance * Aplicacion.instance.settings.distanceFactor),
				Aplicacion.instance.settings.distanceUnit));
		// Duration is in seconds and is split into hours and leftover minutes. For example, 5430
		// gives 1 hour, 1830 seconds left, 30 minutes, shown as "01:30 h:m".
		long temp = friendsResult.stats.duration / 3600;
		long hours = temp;
		temp = friendsResult.stats.duration - 3600 * temp;
		temp /= 60;
		long minutes = temp;
		tvduracion.setText(String.format(Locale.US, "%02d:%02d h:m", hours, minutes));
		// foto
		if (user.device != null && new File(user.device).exists()) {
			String fname = user.device;
			Bitmap bm = BitmapUtils.loadThumbnail(fname, 82f * Aplicacion.instance.settings.density,
					82f * Aplicacion.instance.settings.density, false);
			iv.setImageBitmap(bm);
		}


	}

	/**
	 * Runs on the main thread. The bitmap is cached under its URL, and the refresh makes getView
	 * find it there and show it.
	 */
	private void onThumbnailLoaded(TrackSearched tr, Bitmap bm) {
		if (destroyed || isFinishing()) return;
		mBitmapCache.put(tr.mapImageUrl, bm);
		((TrackAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void manageHandlerMessage(Message inputMessage) {

		// Messages with these two what values only show a toast and close the progress dialog.
		// Every other message is read as a search response, according to searchMode.
		if (inputMessage.what == 268431362) {
			safeToast(R.string.msg_trck_ko, MessageKind.ERROR);
			dismissProgressDialog();
		} else if (inputMessage.what == 268431361) {
			safeToast(R.string.msg_trck_ok, MessageKind.OK);
			dismissProgressDialog();
		} else {
			Bundle bundle = inputMessage.getData();
			String response = bundle.getString("RESPONSE");
			if (searchMode == SearchMode.MYDATA) {
				RideSummary user = Aplicacion.instance.getSession();
				FriendParser.FriendData res;
				try {
					res = myDataParser.parse(response);
				} catch (Exception e) {
					safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					dismissProgressDialog();
					searchMode = SearchMode.NONE;
					finish();
					return;
				}
				if (res == null) {
					safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					dismissProgressDialog();
					searchMode = SearchMode.NONE;
					finish();
				} else if (res.error > 0) {
					String[] code = getResources().getStringArray(R.array.mt_errors);
					if (res.error < code.length)
						Aplicacion.instance.showToast(code[res.error], Toast.LENGTH_LONG,
								MessageKind.ERROR);
					else
						safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					dismissProgressDialog();
					searchMode = SearchMode.NONE;
					finish();
				} else if (res.stats != null) {

					// A valid stats response starts a second request for that user's tracks. The
					// progress dialog stays open until that second response arrives.
					showFriendHeader(res);
					searchMode = SearchMode.TRACKS;

					miApiClient.searchTracks(user.title, user.notes, "", String.valueOf(res.stats.id), "", "", "", "", "", "", "", "", "", null, "20000", Locale.getDefault().getLanguage());
				} else {
					safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					dismissProgressDialog();
					searchMode = SearchMode.NONE;
					finish();
				}
			} else if (searchMode == SearchMode.TRACKS) {
				dismissProgressDialog();
				SearchTracksMessageHandler.SearchResult res;
				try {
					res = client.parseTracks(response);
				} catch (Exception e) {
					safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					finish();
					return;
				}
				if (res == null) {
					safeToast(R.string.error_irrecuperable2, MessageKind.ERROR);
					finish();
					return;
				}
				// Each response replaces the whole list; results are not added to earlier ones.
				tracks.clear();
				tracks.addAll(res.tracks);
				// Newest first by creation time.
				Collections.sort(tracks, (t1, t2) -> {
					if (t1.created > t2.created) return -1;
					else if (t1.created < t2.created) return 1;
					return 0;
				});
				searchMode = SearchMode.NONE;

				// Marks results the caller already holds and stores their local ids, matching
				// server ids through the parallel arrays.
				if (trackIds != null) {
					for (TrackSearched trk : tracks) {
						for (int i = 0, l1 = trackIds.length; i < l1; i++) {
							if (trackIds[i] == trk.id) {
								trk.imported = true;
								trk.localId = trackDatabaseIds[i];
								break;
							}

						}
					}
				}
				// A direct track request opens its first result in the detail screen and closes
				// this list.
				if (trackId > -1 && tracks.size() > 0) {
					Intent i = new Intent(ActivityDownloadTracks.this, ActivityRutaDetall.class);
					i.putExtra("ruta", tracks.get(0));
					startActivityForResult(i, 333);
					finish();
				} else {
					TrackAdapter ta = (TrackAdapter) lv.getAdapter();
					ta.notifyDataSetChanged();
					if (tracks.size() == 0) {
						safeToast(R.string.om_no_data_found, MessageKind.ERROR);
						// An empty result for a single-route request closes the screen; an empty
						// free search stays open, so the user can search again.
						if (routeId != null) finish();
					}
				}
			}
		}
	}

	public enum SearchMode {MYDATA, TRACKS, NONE}

	/**
	 * Draws one row per entry of the shared tracks list and has no data of its own. getItem and
	 * getItemId both return the position.
	 */
	public class TrackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View r;
			// Rows are recycled, so every field below is set again on each call, or else an old
			// row would keep another track's values.
			if (convertView == null) {
				LayoutInflater mInflater = getLayoutInflater();
				r = mInflater.inflate(R.layout.aw_down_tracklist, null);
			} else {
				r = convertView;
			}
			TextView tv_user = r.findViewById(R.id.tv_user);
			TextView tv_name = r.findViewById(R.id.tv_name);
			TextView tv_dur = r.findViewById(R.id.tv_dur);
			TextView tv_diff = r.findViewById(R.id.tv_dificultad);
			TextView tv_rate = r.findViewById(R.id.tv_rate);
			TextView tv_tipo = r.findViewById(R.id.tv_tipo);
			TextView tv_desnivel = r.findViewById(R.id.tv_desnivel_up);
			TextView tv_creada = r.findViewById(R.id.tv_creada);
			TextView tv_dist = r.findViewById(R.id.tv_dist);
			TextView tv_ciudad = r.findViewById(R.id.tv_ciudad);
			TextView tv_sitios = r.findViewById(R.id.tv_sitios);
			ImageView im_mapa = r.findViewById(R.id.im_mapa);
			ImageView im_social = r.findViewById(R.id.im_social);
			TrackSearched track = tracks.get(position);

			if (friendName == null)
				tv_user.setText(track.user);
			else tv_user.setVisibility(View.GONE);
			tv_name.setText(track.name);
			if (track.imported) {
				im_social.setVisibility(View.VISIBLE);
				int resId = Aplicacion.instance.settings.retinaIcons ? R.drawable.maps_onlinex : R.drawable.maps_online;
				im_social.setImageResource(resId);
			} else {
				im_social.setVisibility(View.GONE);
			}
			// timeTotal is in seconds and is split the same way as the friend header: 3700 gives
			// "01:01 h:m".
			long temp = track.timeTotal / 3600;
			long hours = temp;
			temp = track.timeTotal - 3600 * temp;
			temp /= 60;
			long minutes = temp;
			tv_dur.setText(String.format("%02d:%02d h:m", hours, minutes));
			// difficulty is used directly as an index into the difficulty label array.
			tv_diff.setText(getResources().getStringArray(R.array.entries_list_difficult)[track.difficulty]);
			tv_rate.setText(String.format("%s (%d %s)", dft.format(track.rate), track.rateCount,
					getString(R.string.om_comentarios)));
			tv_tipo.setText(TrackTypes.getNameById(track.type));
			// created holds epoch seconds; Date needs milliseconds.
			tv_creada.setText(df.format(new Date(
					track.created * 1000L)));
			// Distance and climb are multiplied by the user's unit factors before formatting to at
			// most two decimals.
			tv_dist.setText(String.format("%s %s", dft.format(track.distanceTotal * Aplicacion.instance.settings.distanceFactor),
					Aplicacion.instance.settings.distanceUnit));
			tv_desnivel.setText(String.format("%s %s", dft.format(track.altGain * Aplicacion.instance.settings.altitudeFactor),
					Aplicacion.instance.settings.altitudeUnit));
			tv_ciudad.setText(track.city);
			tv_sitios.setText(String.valueOf(track.waypoints));
			boolean withThumnails = !aplicacion.settings.thumbnailsDisabled;
			if (withThumnails && track.mapImageUrl != null) {
				// On a cache miss the image is requested in the background and the view is set
				// INVISIBLE, so it keeps its space. onThumbnailLoaded refreshes the list once the
				// image arrives; errors are ignored.
				Bitmap b = mBitmapCache.get(track.mapImageUrl);
				if (b != null) {
					im_mapa.setImageBitmap(b);
					im_mapa.setVisibility(View.VISIBLE);
				} else {
					Disposable d = downloader.downloadImage(track.mapImageUrl, false, true, false)
							.subscribeOn(Providers.getView())
							.observeOn(AndroidSchedulers.getMainScheduler())
							.subscribe(
									(bitmap) -> onThumbnailLoaded(track, bitmap),
									(e) -> {
									},
									() -> {
									});
					// Adds the subscription to the container that onDestroy disposes.
					disposables.canSplit(d);
					im_mapa.setVisibility(View.INVISIBLE);
				}

			} else im_mapa.setVisibility(View.INVISIBLE);

			r.setOnClickListener(trackClickListener);
			// The tag carries the track to onTrackClicked, and the shared click listener reads it
			// from there.
			r.setTag(track);
			return r;
		}
	}
}
