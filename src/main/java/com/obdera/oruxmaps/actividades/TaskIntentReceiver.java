/*
 * Turns broadcast intents into app actions: starting, continuing, segmenting and stopping track
 * recording, adding waypoints, starting or stopping ANT and Bluetooth heart sensors, controlling
 * mock tracks, returning data folders and launching map downloads. Each action name is the package
 * name with ".orux." folded to "." plus a fixed suffix. onReceive drops intents without an action
 * and passes the rest to receiveAction, which picks a thread. If the application has not started,
 * a worker first waits for pending initialization; on either path, dispatchAction ends up running
 * on the main thread. After every dispatch, whether or not the action was recognised, a SERVICIO
 * message is posted on the event bus.
 */
package com.obdera.oruxmaps.actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;

import unnamed.BluetoothConnectionState;
import androidx.core.content.ContextCompat;
import unnamed.TrackDbOps;
import unnamed.TrackLogger;
import unnamed.TrackerService;
import unnamed.TypedMessage;
import unnamed.Waypoint;

public class TaskIntentReceiver extends BroadcastReceiver {

	/**
	 * With a package name of a.orux.b the replace gives a.b, so this action reads
	 * a.b.INTENT_START_RECORD_NEWTRACK, while a name without ".orux." is used unchanged. All these
	 * fields read Aplicacion.instance when the class initializes, so it must be set by then.
	 */
	public static final String ACTION_START_RECORD_NEWTRACK = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_RECORD_NEWTRACK";
	public static final String ACTION_START_RECORD_NEWSEGMENT = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_RECORD_NEWSEGMENT";
	public static final String ACTION_STOP_RECORD = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_STOP_RECORD";
	public static final String ACTION_NEW_WAYPOINT = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_NEW_WAYPOINT";
	public static final String ACTION_START_RECORD_CONTINUE = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_RECORD_CONTINUE";
	public static final String ACTION_START_BT_HR_MONITOR = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_BT_HR_MONITOR";
	public static final String ACTION_STOP_BT_HR_MONITOR = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_STOP_BT_HR_MONITOR";
	public static final String ACTION_START_ANT_HR_MONITOR = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_HR_MONITOR";
	public static final String ACTION_START_ANT_BIKE_CADENCE = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_BIKE_CADENCE";
	public static final String ACTION_START_ANT_BIKE_CADENCE_SPEED = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_BIKE_CADENCE_SPEED";
	public static final String ACTION_START_ANT_BIKE_SPEED = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_BIKE_SPEED";
	public static final String ACTION_START_ANT_TEMP = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_TEMP";
	public static final String ACTION_START_ANT_BIKE_POWER = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_BIKPOWER";
	public static final String ACTION_START_ANT_PEDOMETER = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_ANT_PEDOMETER";
	public static final String ACTION_STOP_ANT = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_STOP_ANT";
	public static final String ACTION_MAP_FOLDER = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_MAP_FOLDER";
	public static final String ACTION_MAP_DOWNLOAD = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_MAP_DOWNLOAD";
	public static final String ACTION_STOP_MOCK = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_STOP_MOCK";
	public static final String ACTION_START_MOCK = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_START_MOCK";
	public static final String ACTION_PAUSE_MOCK = Aplicacion.instance.getPackageName().replace(".orux.", ".")  +".INTENT_PAUSE_MOCK";


	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast with no intent or no action has nothing to dispatch and is ignored.
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null)
			return;
		receiveAction(action, intent);
		return;
	}

	/**
	 * Both branches hand the work to another thread, so onReceive returns before the action itself
	 * runs.
	 */
	public final void receiveAction(String action, Intent intent) {
		// from ui or background?
		if (!Aplicacion.instance.isStarted()) {
			Aplicacion.instance.getWorkerPool().execute(() -> routeActionInBackground(action, intent));
		} else {
			Aplicacion.instance.runOnMainThread(() -> routeActionOnUi(action, intent));
		}
	}


	public final void routeActionInBackground(String action, Intent intent) {
		// Blocks this worker thread until the application's pending initialization finishes, so
		// the dispatch does not run before it.
		Aplicacion.instance.awaitPendingInit();
		Aplicacion.instance.runOnMainThread(() -> routeActionAsync(action, intent));
	}

	public final void routeActionOnUi(String action, Intent intent) {
		dispatchAction(action, intent);

	}


	/**
	 * Asynchronous action routed to the UI thread
	 * @param action the action to receive
	 * @param intent the intent
	 */
	public final void routeActionAsync(String action, Intent intent) {
		dispatchAction(action, intent);
	}


	/**
	 * Compares the action against each constant in turn, and at most one branch runs. An unknown
	 * action only reaches the event post at the end.
	 */
	public final void dispatchAction(String action, Intent intent) {

		Aplicacion apl = Aplicacion.instance;
		if (ACTION_STOP_RECORD.equals(action)) {
			if (apl.settings.recording) {
				stopTrackRecording();
			}
		} else if (ACTION_START_RECORD_NEWTRACK.equals(action)) {
			// A running recording is closed first, so this action always starts from a fresh track
			// (mode 0).
			if (apl.settings.recording) {
				stopTrackRecording();
			}
			startTrackRecording(0);
		} else if (ACTION_START_RECORD_CONTINUE.equals(action)) {
			TrackLogger tl = TrackLogger.getInstance();
			// Mode 1 appends to the current track when it already has points. An empty track is
			// replaced through mode 0, the same as the new-track action.
			if (!apl.settings.recording) { //si ya está funcionando no hacemos nada
				if (tl.getCurrentTrack().hasAnyPoint())
					startTrackRecording(1);
				else {
					startTrackRecording(0);
				}
			}

		} else if (ACTION_START_RECORD_NEWSEGMENT.equals(action)) {
			TrackLogger tl = TrackLogger.getInstance();
			// A new segment is only made while recording; otherwise the user is told nothing is
			// being logged and no logger call is made.
			if (apl.settings.recording) {
				tl.stopTracking(true, true);
				apl.showShortToastResource(R.string.new_segment_created, 1);
			} else {
				apl.showShortToastResource(R.string.no_logging, 1);
			}
		} else if (ACTION_NEW_WAYPOINT.equals(action)) {
			createWaypoint();
		} else if (ACTION_START_ANT_BIKE_CADENCE.equals(action)) {
			// Argument order matches startAntSensors: heart, pedometer, bike cadence, bike speed,
			// speed plus cadence, temperature, bike power. Each ANT action sets exactly one flag.
			startAntSensors(false, false, true, false, false, false, false); //Bike Cadence
		} else if (ACTION_START_ANT_BIKE_CADENCE_SPEED.equals(action)) {
			startAntSensors(false, false, false, false, true, false, false); //Speed+Cadence
		} else if (ACTION_START_ANT_BIKE_SPEED.equals(action)) {
			startAntSensors(false, false, false, true, false, false, false); //Bike Speed
		} else if (ACTION_START_ANT_HR_MONITOR.equals(action)) {
			startAntSensors(true, false, false, false, false, false, false); //Heart rate monitor
		} else if (ACTION_START_ANT_PEDOMETER.equals(action)  ) {
			startAntSensors(false, true, false, false, false, false, false); //Pedometer
		} else if (ACTION_START_ANT_TEMP.equals(action)) {
			startAntSensors(false, false, false, false, false, true, false); //Temperatura
		} else if (ACTION_START_ANT_BIKE_POWER.equals(action)) {
			startAntSensors(false, false, false, false, false, false, true); //bike power
		} else if (ACTION_STOP_ANT.equals(action)) {
			stopAntLogger();
		} else if (ACTION_STOP_BT_HR_MONITOR.equals(action)) {
			stopHeartLogger();
		} else if (ACTION_START_BT_HR_MONITOR.equals(action)) {
			startBtHrMonitor();
		} else if (ACTION_PAUSE_MOCK.equals(action)) {
			pauseMock();
		} else if (ACTION_MAP_FOLDER.equals(action)) {
			// getResultExtras(true) creates the result bundle if there is none, so the maps, DEM
			// and styles folders can be returned to the sender of an ordered broadcast.
			BaseBundle b = getResultExtras(true);
			b.putString("mapsfolder", apl.settings.mapsDir);
			b.putString("demsfolder", apl.settings.demDir);
			b.putString("stylesfolder", apl.settings.stylesDir);
		} else if (ACTION_MAP_DOWNLOAD.equals(action)) {
			// url, tipo, name, folder and keep extras, as the download screens pass them
			DownloadWorker.startFromIntent(intent);
		} else if (ACTION_START_MOCK.equals(action)) {
			// A missing mockid extra arrives as -1 and a missing mockpath as null, and both are
			// passed to startMockTrack as they are.
			startMock(intent.getLongExtra("mockid",-1L),intent.getStringExtra("mockpath"));
		} else if (ACTION_STOP_MOCK.equals(action)) {
			stopMock();
		}
			// Send an event
		apl.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));

	}

	public final void startMock(long trackId, String fileName) {
		TrackLogger.getInstance().startMockTrack(trackId, fileName);
	}

	public final void stopMock() {
		TrackLogger.getInstance().stopMockTrack();
	}

	public final void pauseMock() {
		TrackLogger.getInstance().bindMockService();
	}


	/**
	 * Checks run in a fixed order and each failure ends the call: already set up, then on API 31
	 * and above the BLUETOOTH_SCAN and then BLUETOOTH_CONNECT runtime permissions, then an
	 * existing connection, then a configured LE heart monitor. Only when all pass does it open the
	 * search dialog and start the heart logger service.
	 */
	public final void startBtHrMonitor() {

		if (Aplicacion.instance.settings.btScanReady  && Aplicacion.instance.settings.btHeartReady) {
			// ya configurado
			return;
		}
		if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			// permiso bluetooth scan
			Aplicacion.instance.showToastResourceOnMain(R.string.perm_scan, 0, 3);
			return;
		}
		if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			// permiso connect
			Aplicacion.instance.showToastResourceOnMain(R.string.perm_con, 0, 3);
			return;
		}

		if ( BluetoothConnectionState.connectedCount() > 0)
			return ; // ya conectado
		if (!Aplicacion.instance.settings.heartMonitorLeEnabled) {
			Aplicacion.instance.showToastResourceOnMain(R.string.err_not_conf, 0, 3);
			return;
		}
		Aplicacion.instance.showShortToastResource(R.string.title_connecting, 0);
		Intent i = new Intent(Aplicacion.instance, ActivityBluetoothSmartSearchDialog.class);
		i.putExtra("mac", Aplicacion.instance.settings.heartMonitorLe);
		// The activity is started from the application context rather than an activity, and
		// Android requires FLAG_ACTIVITY_NEW_TASK for that.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("close", true);
		i.putExtra("device_name", R.string.graph_heart);
		Aplicacion.instance.startActivity(i);
		Aplicacion.instance.tracker.startService(TrackerService.TrackerType.HEARTLOGGER);
	}

	public final void startAntSensors(boolean heart, boolean pedometer, boolean bikeCadence, boolean bikeSpeed, boolean bikeSpeedCadence, boolean temp, boolean bikePower) {
		// With every flag false there is no sensor to start, so neither a toast nor a service call
		// happens.
		if ((!heart && !pedometer && !bikeCadence && !bikeSpeed && !bikeSpeedCadence  && !temp && !bikePower))
			return;
		// antReady gates the start; without it the user sees the not-configured message instead.
		if (Aplicacion.instance.settings.antReady) {
			Aplicacion.instance.showShortToastResource(R.string.title_connecting, 0);
			Aplicacion.instance.tracker.startService(TrackerService.TrackerType.ANTLOGGER, heart,pedometer,bikeCadence,bikeSpeed,bikeSpeedCadence,temp,bikePower);
		} else {
			Aplicacion.instance.showShortToastResource(R.string.err_not_conf, 3);
		}
	}

	public final void stopAntLogger() {
		// cancelo el logger ANT
		Aplicacion.instance.tracker.stopService(TrackerService.TrackerType.ANTLOGGER);
	}

	public final void stopHeartLogger() {
		// cancelo el logger de pulso
		Aplicacion.instance.tracker.stopService(TrackerService.TrackerType.HEARTLOGGER);
	}


	public final void createWaypoint() {
		Aplicacion apl = Aplicacion.instance;
		TrackLogger tl = TrackLogger.getInstance();
		Waypoint wpt;
		// Without a current fix no waypoint can be placed, so the user gets an error toast and
		// nothing is saved.
		Location loc = tl.getCurrentLocation();
		if (loc == null) {
			apl.showShortToastResource(R.string.error_creado_wpt, 1);
			return;
		}
		double elev = loc.getAltitude();
		// The waypoint takes longitude before latitude, altitude narrowed to float and the current
		// time. Its name is the configured suffix when useWaypointSuffix is set, and an empty
		// string otherwise.
		wpt = new Waypoint(tl.getCurrentTrack(), 0, 0, loc
				.getLongitude(), loc.getLatitude(), (float) elev,
				new Date(), 1, apl.settings.useWaypointSuffix ? apl.settings.waypointSuffix : "", "");
		tl.saveWaypoint(wpt, true);
		apl.showShortToastResource(R.string.creado_wpt, 1);
	}

	/**
	 * appendMode 0 starts a fresh track, which is created and saved asynchronously before tracking
	 * begins, while 1 keeps the current track. The mode is also passed to beginTracking together
	 * with the startSegmented setting.
	 */
	public final void startTrackRecording(int appendMode) {
		Aplicacion apl = Aplicacion.instance;
		TrackLogger tl = TrackLogger.getInstance();

		// 0: siempre un track nuevo
		if (appendMode == 0) {
			tl.createNewTrack();
			TrackDbOps.saveTrackWithThumbnailAsync(tl.getCurrentTrack(), null, false, false);
		}

		tl.beginTracking(apl.settings.startSegmented, appendMode);

	}

	public final void stopTrackRecording() {
		TrackLogger tl = TrackLogger.getInstance();
		tl.stopRecording(0, null, true);
	}

}
