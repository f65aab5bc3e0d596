/*
 * Bridges the phone app and a paired wearable: it sends the phone's position, state flags, route,
 * recorded track, waypoints and dashboard values to the watch, and acts on commands and files the
 * watch sends back. On creation it registers as a message, data and capability listener and checks
 * whether a nearby node offers the wear capability; that check either starts syncing (event-bus
 * subscriptions, track listeners, dashboard listeners and a first full push of route, track and
 * waypoints) or stops the service. While syncing, location events, logger events, tracker resets
 * and waypoint selection each trigger the matching outbound send. Inbound messages are dispatched
 * by path, and track archives arriving as data items are unzipped and imported on a worker thread.
 * A separate GPS service is bound or unbound based on shared settings flags and this service's own
 * connection state.
 */
package com.obdera.oruxmaps.wearable;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.GpsServiceWear;
import com.obdera.oruxmaps.actividades.TaskIntentReceiver;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import unnamed.ScreenCapture;
import unnamed.AntSensorLogger;
import unnamed.BaseLogger;
import unnamed.BarometerManager;
import unnamed.TrackerResetListener;
import androidx.core.content.ContextCompat;
import unnamed.InfoPanel;
import unnamed.InfoPanel.DashboardField;
import unnamed.AppSettings;
import unnamed.EventBus;
import unnamed.GeoPoint;
import unnamed.GpsTracker;
import unnamed.HeadingCallback;
import unnamed.HeartRateLogger;
import unnamed.HeartRateTracker;
import unnamed.Listener;
import unnamed.SelectedWaypointListener;
import unnamed.LocationEvent;
import unnamed.NotificationHelper;
import unnamed.TrackPointListener;
import unnamed.RouteTracker;
import unnamed.HeartRateZones;
import unnamed.ThresholdPoint;
import unnamed.TrackDbOps;
import unnamed.TrackLogger;
import unnamed.TrackPath;
import unnamed.TrackPoint2;
import unnamed.TrackImport;
import unnamed.Track;
import unnamed.TrackerReset;
import unnamed.TtsManager;
import unnamed.AlertEvent;
import unnamed.Unzipper;
import unnamed.VisitableNode;
import unnamed.VisitorNode;
import unnamed.WearMessenger;
import unnamed.Waypoint;

public class WearableMobileListenerService extends WearableListenerService
                            implements TtsManager.Listener,
                        MessageClient.OnMessageReceivedListener,
                        CapabilityClient.OnCapabilityChangedListener,
                        DataClient.OnDataChangedListener,
                        InfoPanel.DashboardListener,
                        TrackPointListener {

    /**
     * Set in onCreate before the super call, so every later callback can rely on it being
     * non-null.
     */
    public Aplicacion app;

    /**
     * Dashboard source that updateInfoStrings reads values from; it is the same object
     * registerInfoFields uses through app.messenger.
     */
    public final InfoPanel hub =   Aplicacion.instance.messenger;
    public final EventBus eventBus = Aplicacion.instance.eventBus;
    public final HeartRateTracker heartRateTracker = HeartRateTracker.getInstance();

    /**
     * True only between registerTrackListeners and unregisterTrackListeners, so a stop that comes
     * before any start does not try to remove listeners that were never added.
     */
    public boolean registered;
    /**
     * Last beats-per-minute value read from a "/oruxmaps-bpm" message; 0 means no reading, and
     * stopSync resets it to 0.
     */
    public int heartRate;
    /**
     * Time the heart rate above arrived; onResult uses it to ignore readings older than 2000 ms.
     */
    public long lastHeartRateMillis;
    /**
     * Time of the last full track send or single track-point send; trackListener compares against
     * it to choose between the two.
     */
    public long lastSendMillis;
    /**
     * True while the GPS service connection is live; unbindGpsService only unbinds when this is
     * set.
     */
    public boolean bound;
    /**
     * Sixteen slots holding the last dashboard texts, one per key in indexKeys; slots whose value
     * is missing keep their previous text instead of being cleared.
     */
    public final String[] infoStrings = { "","","","","", "","","","","", "","","","","","" };
    /**
     * Data-map keys for infoStrings, matched by position, so both arrays must stay the same
     * length.
     */
    public static final String[] indexKeys = { "0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};


    @Override
    public void onCreate() {
        app = Aplicacion.instance;
        super.onCreate();
        // Registration happens here and removal in onDestroy, using the same listener instance and
        // the same capability name.
        Wearable.getMessageClient(this).addListener(this);
        Wearable.getDataClient(this).addListener(this);
        Wearable.getCapabilityClient(this).addListener(
               this, getString(R.string.wear_capable));
        TtsManager.getInstance().addListener(this);
        // The result arrives asynchronously, so the service keeps running until the capability
        // task completes and either starts sync or calls stopSelf.
        checkWearCapability();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system should not restart the service after it is killed; onCreate and the
        // capability check bring it back when needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this, getString(R.string.wear_capable));
        Wearable.getDataClient(this).removeListener(this);
        TtsManager.getInstance().removeListener(this);
        // Both teardown calls are guarded, so they do nothing harmful if sync was never started or
        // the GPS service was never bound.
        unbindGpsService();
        stopSync();
    }

    private void onServiceEvent(VisitableNode visitableNode) {
        // Only events from the four logger types below change what the watch's status byte
        // reports; events from any other source are ignored.
        BaseLogger baseLogger = visitableNode.source;
        if (baseLogger instanceof TrackLogger || baseLogger instanceof RouteTracker || baseLogger instanceof HeartRateLogger || baseLogger instanceof AntSensorLogger) sendWsStatus();
    }

    private void onLocationEvent(LocationEvent event) {
        // The compact binary position goes out first as a message, then the full dashboard
        // snapshot goes out as a data item.
        sendStatus(event.location);
        updateInfoStrings();
    }

    /**
     * A reset can change the active route, the track and the waypoint list, so all three are
     * pushed again.
     */
    public final void onTrackerReset(TrackerReset event) {
        sendRoute();
        sendTrack();
        sendWaypoints();
    }

    public final void onVisitorUpdate(VisitorNode visitorNode) {
        sendWaypoints();
    }

    public final void onAssetReceived(Asset asset, String name) {
        saveWearFile(asset, name);
    }

    public final void updateHeartRate() {
        heartRateTracker.update(heartRate);
    }

    /**
     * Runs on a worker thread, because Tasks.await blocks until the asset descriptor is available.
     * If the descriptor cannot be fetched, the method returns without touching the folder.
     */
    public final void saveWearFile(Asset asset, String name) {
        InputStream assetInputStream;
        try {
            final Task<DataClient.GetFdForAssetResponse> assetTask = Wearable.getDataClient(this).getFdForAsset(asset);
            assetInputStream = Tasks.await(assetTask).getInputStream();
        } catch (Exception ex) {
            return;
        }
        // Incoming files land in a hidden ".wearlogs" folder under the app root; the folder is
        // also where unzipped contents appear before import.
        File dest = new File(app.settings.rootPath, ".wearlogs/");
        dest.mkdirs();
        File destFile = new File(dest, name);
        // A name such as "../x.gpx" resolves outside the folder, so the stream is closed and
        // nothing is written.
        if (!isInsideFolder(dest, destFile)) {
            try {
                assetInputStream.close();
            } catch (IOException ignored) {
            }
            return;
        }
        try (BufferedInputStream bis = new BufferedInputStream(assetInputStream); FileOutputStream fos = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks; the try-with-resources closes both streams even when a
            // read or write throws.
            while ((len = bis.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        } catch (Exception ex) {
            // a failed copy still goes on to clean up the folder
        }
        // The received file is extracted into its own folder and then removed, so only the
        // extracted entries are left for the scan below.
        if (destFile.exists()) new Unzipper().unzip(destFile.getAbsolutePath(), destFile.getParent(), false);
        if (destFile.exists()) destFile.delete();
        // Every entry in the folder is deleted whether or not it imports, which leaves the folder
        // empty for the next transfer.
        File[] files = destFile.getParentFile() != null? destFile.getParentFile().listFiles() : null;
        if (files != null) for (File file: files) {
            if (file.getName().endsWith(".gpx")) {
                try {
                    // Only the first track returned by the loader is used; any exception while
                    // loading or saving skips this file and it is still deleted.
                    Track ft = TrackImport.loadTrackFile(file.getAbsolutePath(), null).get(0);
                    ft.computeBounds(true);
                    // The track's stored lat and lon are set to the center of its computed bounds
                    // when a center exists.
                    double[] mp = ft.getCenter();
                    if (mp != null) {
                        ft.lat = mp[0];
                        ft.lon = mp[1];
                    }
                    // A track with no points and no waypoints is dropped rather than saved.
                    if (ft.size() > 0 || !ft.getWaypoints().isEmpty()) {
                        TrackDbOps.saveTrackAndGetId(ft);
                    }
                } catch (Exception ex) {
                }
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The separator appended to the base stops a sibling folder such as ".wearlogs2" from
     * matching as a prefix. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            final String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Subscribes first so that no events are lost, then pushes a full snapshot (status, route,
     * track, waypoints) so the watch starts out consistent. It finally marks the wear session
     * active in shared settings.
     */
    public final void startSync() {
        eventBus.subscribe(VisitableNode.DEFAULT_TYPE, serviceEventCallback);
        eventBus.subscribe(LocationEvent.TYPE, locationEventListener);
        eventBus.subscribe(TrackerReset.TYPE, trackerResetCallback);
        eventBus.subscribe(VisitorNode.visitorType, visitorCallback);
        registerTrackListeners();
        sendWsStatus();
        sendRoute();
        sendTrack();
        sendWaypoints();
        registerInfoFields();
        app.settings.wearActive = true;
    }

    public final void stopSync() {
        // Unsubscribing works because the callback fields hold the exact instances that were
        // passed to subscribe.
        eventBus.unsubscribe(VisitableNode.DEFAULT_TYPE, serviceEventCallback);
        eventBus.unsubscribe(LocationEvent.TYPE, locationEventListener);
        eventBus.unsubscribe(TrackerReset.TYPE, trackerResetCallback);
        eventBus.unsubscribe(VisitorNode.visitorType, visitorCallback);
        unregisterTrackListeners();
        unregisterInfoFields();
        heartRate = 0;
        // The heart-rate tracker is reset only when heart rate is enabled, which drops whatever
        // the watch fed it.
        if (app.settings.hrEnabled) heartRateTracker.reset();
        app.settings.wearActive = false;
    }

    /**
     * Asks for every node with the wear capability, picks the first one that is nearby, and stores
     * its id in settings, or an empty string when there is none. A nearby node starts sync and the
     * app's wearable services. Any other outcome (a failed task, no nodes, or only distant nodes)
     * stops the service.
     */
    public final void checkWearCapability() {
        Wearable.getCapabilityClient(this).getCapability(getString(R.string.wear_capable),
                        CapabilityClient.FILTER_ALL).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            CapabilityInfo capabilityInfo = task.getResult();
                            // With no capable node at all, the watch is marked disconnected and
                            // the service stops.
                            if (capabilityInfo == null || capabilityInfo.getNodes().isEmpty()) {
                                app.settings.wearConnected = false;
                                stopSelf();
                                return;
                            }
                            String phoneNodeId = null;
                            for (Node node : capabilityInfo.getNodes()) {
                                if (node.isNearby()) {
                                    phoneNodeId = node.getId();
                                    break;
                                }
                            }
                            Aplicacion.instance.settings.phoneNodeId = phoneNodeId != null? phoneNodeId : "";
                            app.settings.wearConnected = true;
                            if (phoneNodeId != null) {
                                startSync();
                                app.startWearableServices();
                            } else {
                                stopSync();
                                stopSelf();
                            }
                        } else {
                            app.settings.wearConnected = false;
                            stopSelf();
                        }
                     });
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Any change in the capable node set re-runs the full check, which may start or stop sync.
        checkWearCapability();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        for (DataEvent event : dataEventBuffer) {
            // Only changed items on the track-recording path are handled; deletions and other
            // paths are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED && "/oruxmaps-ws-track-rec".equals(event.getDataItem().getUri().getPath())) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap dataMap = dataMapItem.getDataMap();
                // Without a "filename" entry, the current time in milliseconds plus ".gpx" is
                // used, for example "1700000000000.gpx".
                String fileName = dataMap.getString("filename", System.currentTimeMillis() + ".gpx");
                Asset asset = dataMap.getAsset("file");
                // The blocking save goes to the worker pool, because this callback must not wait
                // on Tasks.await.
                if (asset != null) app.getWorkerPool().execute(() -> onAssetReceived(asset, fileName));
            }
        }
    }

    @Override
    public void onResult(HeartRateZones stats, ThresholdPoint point) {
        final long ref = System.currentTimeMillis();
        // A reading counts only if it is positive and no older than 2000 ms, for example one
        // received at 10:00:00.5 is used at 10:00:02.4 but not at 10:00:02.6.
        if (heartRate > 0 && ref - lastHeartRateMillis < 2000) {
            stats.getOrCreateStats(0).addValue(heartRate);
            point.addThreshold(0, heartRate);
        }
    }

    /**
     * Subscribes to updates for fifteen dashboard fields; the list must match the one in
     * unregisterInfoFields so every subscription is removed again.
     */
    public final void registerInfoFields() {
        InfoPanel panelManager = app.messenger;
        int[] trvs = {
                DashboardField.VELOCIDAD.titleRes,
                DashboardField.ALTITUD.titleRes,
                DashboardField.RUMBO_GPS.titleRes,
                DashboardField.DISTANCIA_RECORRIDA.titleRes,
                DashboardField.TIEMPO_GRABANDO.titleRes,
                DashboardField.VELOCIDAD_MEDIA.titleRes,
                DashboardField.ALTURA_SUBIDA.titleRes,
                DashboardField.DISTANCIA_DESTINO.titleRes,
                DashboardField.ETE_NEXTPOI.titleRes,
                DashboardField.DISTANCIA_NEXTPOI.titleRes,
                DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes,
                DashboardField.ETE.titleRes,
                DashboardField.RUMBO_DESTINONORTEVERDADERO.titleRes,
                DashboardField.PORCENTAJE_RUTA.titleRes,
                DashboardField.PULSO.titleRes
        };
        panelManager.addListenersAsync(this, trvs);
    }

    public final void unregisterInfoFields() {
        InfoPanel panelManager = app.messenger;
        int[] trvs = {
                DashboardField.VELOCIDAD.titleRes,
                DashboardField.ALTITUD.titleRes,
                DashboardField.RUMBO_GPS.titleRes,
                DashboardField.DISTANCIA_RECORRIDA.titleRes,
                DashboardField.TIEMPO_GRABANDO.titleRes,
                DashboardField.VELOCIDAD_MEDIA.titleRes,
                DashboardField.ALTURA_SUBIDA.titleRes,
                DashboardField.DISTANCIA_DESTINO.titleRes,
                DashboardField.ETE_NEXTPOI.titleRes,
                DashboardField.DISTANCIA_NEXTPOI.titleRes,
                DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes,
                DashboardField.ETE.titleRes,
                DashboardField.RUMBO_DESTINONORTEVERDADERO.titleRes,
                DashboardField.PORCENTAJE_RUTA.titleRes,
                DashboardField.PULSO.titleRes
        };
        panelManager.removeListenersAsync(this, trvs);
    }

    @Override
    public void onValueChanged(InfoPanel.DashboardValue value) {

    }

    /**
     * True when fine location is missing, or on Android 10 and later when background location is
     * missing; sendWsStatus turns this into bit 32.
     */
    public final boolean lacksLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds the watch's data snapshot, with slot meanings fixed by position: 0 altitude, 1 speed,
     * 2 GPS heading, 3 heart rate, 4 distance, 5 recording time, 6 average speed, 7 climb, 8
     * destination distance, 9 ETE, 10 destination heading, 11 route percentage, 12 current
     * waypoint id, and 13 to 15 next-point distance, heading and ETE.
     */
    public final void updateInfoStrings() {
        InfoPanel.DashboardValue value = hub.getValue(DashboardField.ALTITUD);
        if (value != null) infoStrings[0] = value.toString();
        value = hub.getValue(DashboardField.VELOCIDAD);
        if (value != null) infoStrings[1] = value.toString();
        value = hub.getValue(DashboardField.RUMBO_GPS);
        if (value != null) infoStrings[2] = value.toString();
        value = hub.getValue(DashboardField.DISTANCIA_RECORRIDA);
        if (value != null) infoStrings[4] = value.toString();
        value = hub.getValue(DashboardField.TIEMPO_GRABANDO);
        if (value != null) infoStrings[5] = value.toString();
        value = hub.getValue(DashboardField.VELOCIDAD_MEDIA);
        if (value != null) infoStrings[6] = value.toString();
        value = hub.getValue(DashboardField.ALTURA_SUBIDA);
        if (value != null) infoStrings[7] = value.toString();
        value = hub.getValue(DashboardField.DISTANCIA_DESTINO);
        if (value != null) infoStrings[8] = value.toString();
        value = hub.getValue(DashboardField.ETE);
        if (value != null) infoStrings[9] = value.toString();
        value = hub.getValue(DashboardField.RUMBO_DESTINONORTEVERDADERO);
        if (value != null) infoStrings[10] = value.toString();
        value = hub.getValue(DashboardField.PORCENTAJE_RUTA);
        if (value != null) infoStrings[11] = value.toString();
        // Slot 3 is null unless a heart-rate sensor or Bluetooth source is configured, so the
        // watch can tell that no local heart rate exists.
        if (app.settings.hrSensor || app.settings.hrBt) {
            value = hub.getValue(DashboardField.PULSO);
            infoStrings[3] = value != null ? value.toString() : null;
        } else {
            infoStrings[3] = null;
        }
        final Waypoint currentWpt = RouteTracker.getInstance().getCurrentWpt();
        // An empty string in slot 12 means no waypoint is currently targeted.
        infoStrings[12] = currentWpt == null? "" : String.valueOf(currentWpt.id);
        value = hub.getValue(DashboardField.DISTANCIA_NEXTPOI);
        if (value != null) infoStrings[13] = value.toString();
        value = hub.getValue(DashboardField.RUMBO_NEXTPOINORTEVERDADERO);
        if (value != null) infoStrings[14] = value.toString();
        value = hub.getValue(DashboardField.ETE_NEXTPOI);
        if (value != null) infoStrings[15] = value.toString();

        // All sixteen keys are written each time, so the data item always carries the full set; a
        // null slot is stored as a null string.
        final PutDataMapRequest request = PutDataMapRequest.create("/oruxmaps-data");
        for (int i = 0; i < indexKeys.length; i++) {
            request.getDataMap().putString(indexKeys[i], infoStrings[i]);
        }
        final PutDataRequest request1 = request.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request1).addOnSuccessListener(WearableMobileListenerService::onInfoSent);
    }

    public static void onInfoSent(DataItem dataItem) {
    }

    public final void sendStatus(Location location) {
        // Packs six floats into 24 bytes in big-endian order: latitude at offset 0, longitude at
        // 4, altitude at 8, accuracy at 12, bearing at 16 and speed at 20. Each wrap shares the
        // same backing array, so the writes land in bytes.
        final byte[] bytes = ByteBuffer.allocate(24)
                .putFloat(0, (float) location.getLatitude()).array();
        ByteBuffer.wrap(bytes).putFloat(4, (float) location.getLongitude());
        ByteBuffer.wrap(bytes).putFloat(8, (float) location.getAltitude());
        ByteBuffer.wrap(bytes).putFloat(12, location.getAccuracy());
        ByteBuffer.wrap(bytes).putFloat(16, location.getBearing());
        ByteBuffer.wrap(bytes).putFloat(20, location.getSpeed());
        sendMessage("/oruxmaps-status2", bytes);
    }

    public final void sendMessage(String path, byte[] bytes) {
        WearMessenger.broadcastMessage(path, bytes);
    }

    /**
     * Sends the icon for waypoint type key as PNG bytes on "/oruxmaps-data_img2", together with
     * the type id. Nothing is sent before the app has started.
     */
    public final void sendImage(int key) {
        if (!app.isStarted()) return;
        PutDataMapRequest request = PutDataMapRequest.create("/oruxmaps-data_img2");
        // An empty item goes out on the path first; the filled item below then uses the same path
        // and replaces it.
        final PutDataRequest request1 = request.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request1).addOnSuccessListener(WearableMobileListenerService::onImageSent);

        request = PutDataMapRequest.create("/oruxmaps-data_img2");
        Bitmap bitmap = Waypoint.getTypeRegistry().getTypeById(key).getBitmap();
        request.getDataMap().putInt("tipo", key);
        final byte[] pngBytes = ScreenCapture.toPngBytes(bitmap);
        // If the bitmap cannot be encoded, only the empty item is sent.
        if (pngBytes != null) {
            request.getDataMap().putByteArray("img", pngBytes);
            final PutDataRequest request2 = request.asPutDataRequest();
            Wearable.getDataClient(this).putDataItem(request2).addOnSuccessListener(WearableMobileListenerService::onImageDataSent);
        }
    }

    public static void onImageSent(DataItem dataItem) {

    }

    public static void onImageDataSent(DataItem dataItem) {

    }

    /**
     * Sends the active route as pairs of float arrays, one pair per segment, on
     * "/oruxmaps-send-ruta", after first putting an empty item on that path.
     */
    public final void sendRoute() {
        if (!app.isStarted()) return;
        final PutDataMapRequest request = PutDataMapRequest.create("/oruxmaps-send-ruta");
        final PutDataRequest request1 = request.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request1).addOnSuccessListener(WearableMobileListenerService::onRouteSent);

        RouteTracker op = RouteTracker.getInstance();
        final int MAX_ARRAYS = 0;
        // Starts as an empty array, so when routes are hidden or there is no current route the
        // item still goes out with no coordinate keys, which clears the route on the watch.
        float[][] routeArrays = new float[MAX_ARRAYS][];
        final AppSettings settings = Aplicacion.instance.settings;
        if (settings.showRoutes || settings.navigatingWaypoints) {
            Track ft = op.getCurrentRoute();
            if (ft != null) {
                final List<TrackPath> segments = ft.getSegments();
                final int nsegs = segments.size();
                // coords de la ruta
                final int MAX = nsegs * 2;
                routeArrays = new float[MAX][];
                // Even slots hold latitudes and the slot after each holds longitudes; a route with
                // 2 segments fills slots 0 to 3.
                for (int nSeg = 0; nSeg < nsegs * 2; nSeg += 2) {
                    final TrackPath segment = segments.get(nSeg / 2);
                    try {
                        final List<TrackPoint2> points = segment.readPoints();
                        routeArrays[nSeg] = new float[points.size()];
                        routeArrays[nSeg + 1] = new float[routeArrays[nSeg].length];
                        for (int i = 0; i < routeArrays[nSeg].length; i++) {
                            final GeoPoint trackPoint2 = points.get(i);
                            routeArrays[nSeg][i] = (float) trackPoint2.latitude;
                            routeArrays[nSeg + 1][i] = (float) trackPoint2.longitude;
                        }
                    } finally {
                        // The read lock is released in finally so a failed read does not leave the
                        // segment locked.
                        segment.releaseReadLock();
                    }
                }
            }
        }

        PutDataMapRequest request0 = PutDataMapRequest.create("/oruxmaps-send-ruta");
        // Keys use the even slot index, so 2 segments give lat0/lon0 and lat2/lon2, not lat1.
        for (int i = 0; i < routeArrays.length; i += 2) {
            request0.getDataMap().putFloatArray("lat" + i, routeArrays[i]);
            request0.getDataMap().putFloatArray("lon" + i, routeArrays[i + 1]);
        }
        final PutDataRequest request2 = request0.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request2).addOnSuccessListener(WearableMobileListenerService::onRouteDataSent);

    }

    public static void onRouteDataSent(DataItem dataItem) {
    }

    public static void onRouteSent(DataItem dataItem) {
    }

    /**
     * Status is a bit mask: 1 GPS tracking, 2 recording, 4 routes shown, 8 navigating waypoints,
     * 16 heart rate enabled with no sensor or Bluetooth source, 32 location permission missing, 64
     * extra status, 128 sensor or Bluetooth heart rate. For example, tracking while recording
     * gives 3.
     */
    public final void sendWsStatus() {
        int status = 0;
        if (GpsTracker.getInstance().isTracking()) status |= 1;
        if (app.settings.recording) status |= 2;
        if (app.settings.showRoutes) status |= 4;
        if (app.settings.navigatingWaypoints) status |= 8;
        if (app.settings.hrEnabled && !app.settings.hrSensor && !app.settings.hrBt) status |= 16;
        if (lacksLocationPermission()) status |= 32;
        if (app.settings.extraStatus) status |= 64;
        if (app.settings.hrSensor || app.settings.hrBt) status |= 128;

        // The mask is sent as a single signed byte, so bit 128 makes the byte negative; the
        // receiver must read it as unsigned.
        sendMessage("/oruxmaps-ws-status", new byte[]{ (byte) status });
        // The extra GPS service is bound only while the watch is listening and the main tracker is
        // off; otherwise any existing binding is dropped.
        if (app.settings.wearListening && !GpsTracker.getInstance().isTracking()) {
            bindGpsService();
        }
        else unbindGpsService();
    }

    /**
     * Sends the whole recorded track in the same even/odd slot layout as sendRoute, on
     * "/oruxmaps-send-track". Unlike the route, it is sent whatever the display settings.
     */
    public final void sendTrack() {
        if (!app.isStarted()) return;
        PutDataMapRequest request = PutDataMapRequest.create("/oruxmaps-send-track");
        final PutDataRequest request1 = request.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request1).addOnSuccessListener(dataItem -> onTrackSent(dataItem));
        float[][] trackArrays;
        final List<TrackPath> segments = TrackLogger.getInstance().getCurrentTrack().getSegments();
        final int nsegs = segments.size();
        // coords de la ruta
        final int MAX1 = nsegs * 2;
        trackArrays = new float[MAX1][];
        for (int nSeg = 0; nSeg < nsegs * 2; nSeg += 2) {
            final TrackPath segment = segments.get(nSeg / 2);
            try {
                final List<TrackPoint2> points = segment.readPoints();
                trackArrays[nSeg] = new float[points.size()];
                trackArrays[nSeg + 1] = new float[trackArrays[nSeg].length];
                for (int i = 0; i < trackArrays[nSeg].length; i++) {
                    final GeoPoint trackPoint2 = points.get(i);
                    trackArrays[nSeg][i] = (float) trackPoint2.latitude;
                    trackArrays[nSeg + 1][i] = (float) trackPoint2.longitude;
                }
            } finally {
                segment.releaseReadLock();
            }
        }

        PutDataMapRequest request0 = PutDataMapRequest.create("/oruxmaps-send-track");

        for (int i = 0; i < trackArrays.length; i += 2) {
            request0.getDataMap().putFloatArray("lat" + i, trackArrays[i]);
            request0.getDataMap().putFloatArray("lon" + i, trackArrays[i + 1]);
        }

        final PutDataRequest request2 = request0.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request2).addOnSuccessListener(WearableMobileListenerService::onTrackDataSent);
        // Resets the clock that trackListener uses to decide when the next full resend is due.
        lastSendMillis = System.currentTimeMillis();
    }

    public static void onTrackDataSent(DataItem dataItem) {

    }

    public static void onTrackSent(DataItem dataItem) {

    }

    /**
     * Sends one track point as 8 big-endian bytes, latitude at offset 0 and longitude at offset 4,
     * so the watch can append it without receiving the whole track again.
     */
    public final void sendTrackPoint(TrackPoint2 trackPoint2) {
        final byte[] bytes = ByteBuffer.allocate(8).putFloat(0, (float) trackPoint2.latitude).array();
        ByteBuffer.wrap(bytes).putFloat(4, (float) trackPoint2.longitude);
        sendMessage("/oruxmaps-send-trkpt", bytes);
    }

    /**
     * Sends the route's waypoints as parallel arrays of lat, lon, name and type, together with the
     * current navigation target.
     */
    public final void sendWaypoints() {
        if (!app.isStarted()) return;
        final PutDataMapRequest request = PutDataMapRequest.create("/oruxmaps-send-wpt");
        final PutDataRequest request1 = request.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request1).addOnSuccessListener(dataItem -> onWaypointSent(dataItem));

        RouteTracker op = RouteTracker.getInstance();
        float[] wptlat = {}, wptlon = {};
        String[] wptname = {};
        ArrayList<Integer> wpttipos = new ArrayList<>();
        // Float.MAX_VALUE in latD and lonD tells the watch there is no target; a real target is
        // only filled in while navigating waypoints.
        float destLat = Float.MAX_VALUE, destLon = Float.MAX_VALUE;
        float destTipo = 0;
        String destName = null;
        if (Aplicacion.instance.settings.showRoutes || Aplicacion.instance.settings.navigatingWaypoints) {
            Track ft = op.getCurrentRoute();

            if (ft != null) {
                final List<Waypoint> waypoints = ft.getWaypoints();
                wptlat = new float[waypoints.size()];
                wptlon = new float[waypoints.size()];
                wptname = new String[waypoints.size()];
                for (int i = 0; i < wptlat.length; i++) {
                    final Waypoint m = waypoints.get(i);
                    wptlat[i] = (float) m.latitude;
                    wptlon[i] = (float) m.longitude;
                    wptname[i] = m.getName();
                    // The types in "tipos" stay index-aligned with lat, lon and name.
                    wpttipos.add(m.type);
                }
                if (Aplicacion.instance.settings.navigatingWaypoints) {
                    Waypoint destWpt = op.getCurrentWpt();
                    if (destWpt != null) {
                        destLat = (float) destWpt.latitude;
                        destLon = (float) destWpt.longitude;
                        destName = destWpt.getName();
                    }
                }
            }
        }

        final PutDataMapRequest request0 = PutDataMapRequest.create("/oruxmaps-send-wpt");
        request0.getDataMap().putFloatArray("lat", wptlat);
        request0.getDataMap().putFloatArray("lon", wptlon);
        request0.getDataMap().putStringArray("name", wptname);
        request0.getDataMap().putFloat("latD", destLat);
        request0.getDataMap().putFloat("lonD", destLon);
        request0.getDataMap().putFloat("tipoD", destTipo);
        request0.getDataMap().putIntegerArrayList("tipos", wpttipos);
        // The "nameD" key is written only when a target exists, so its absence also means no
        // target.
        if (destName != null)  request0.getDataMap().putString("nameD", destName);
        final PutDataRequest request2 = request0.asPutDataRequest();
        Wearable.getDataClient(this).putDataItem(request2).addOnSuccessListener(dataItem -> onWaypointDataSent(dataItem));
    }

    public static void onWaypointDataSent(DataItem dataItem) {

    }

    public static void onWaypointSent(DataItem dataItem) {

    }

    /**
     * gpsBound is set before bindService, so a second call returns at once and no duplicate
     * binding is made.
     */
    public final void bindGpsService() {
        if (app.settings.gpsBound) return;
        app.settings.gpsBound = true;
        final Intent mintent = new Intent(app, GpsServiceWear.class);
        bindService(mintent, connection, BIND_AUTO_CREATE);
    }

    /**
     * If the connection has not been established yet, no unbind happens here; onServiceConnected
     * sees gpsBound false and unbinds when the connection arrives.
     */
    public final void unbindGpsService() {
        if (!app.settings.gpsBound) return;
        app.settings.gpsBound = false;
        if (bound) unbindService(connection);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Paths that are not listed here are ignored.
        switch (messageEvent.getPath()) {
            case "/oruxmaps-query-status":
                sendWsStatus();
                break;
            // Resends route, track and waypoints together, the same set a tracker reset sends.
            case "/oruxmaps-query-status2":
                sendRoute();
                sendTrack();
                sendWaypoints();
                break;
            case "/oruxmaps-data_img":
                final byte[] data = messageEvent.getData();
                if (data.length > 0) {
                    // The bytes are read as a big-endian two's-complement integer, so {0x01, 0x02}
                    // becomes type 258.
                    final int i = new BigInteger(data).intValue();
                    sendImage(i);
                }
                break;
            case "/oruxmaps-wearon":
                onWearOn();
                break;
            case "/oruxmaps-baro":
                // The watch sends pressure as an int in thousandths of a millibar, so 1013250
                // becomes 1013.25. A payload shorter than 4 bytes throws BufferUnderflowException.
                final double aDouble = ByteBuffer.wrap(messageEvent.getData()).getInt() / 1000d;
                app.runOnMainThread(() -> applyPressure(aDouble));
                break;
            case "/oruxmaps-open":
                // A non-empty payload opens settings or a notification; an empty one posts an
                // alert on the event bus instead.
                if (messageEvent.getData().length > 0) openAppSettings();
                else Aplicacion.instance.eventBus.post(new AlertEvent(getString(R.string.wear_open), null));
                break;
            case "/oruxmaps-wearoff":
                onWearOff();
                break;
            case "/oruxmaps-new_seg":
                if (app.settings.recording) {
                    Intent newsegi = new Intent(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT);
                    newsegi.setClass(this, TaskIntentReceiver.class);
                    sendBroadcast(newsegi);
                }
                break;
            case "/oruxmaps-create-wpt":
                if (app.settings.recording) {
                    Intent newwpti = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
                    newwpti.setClass(this, TaskIntentReceiver.class);
                    sendBroadcast(newwpti);
                }
                break;
            // Works as a toggle: it stops recording when recording is on, and otherwise starts a
            // new track.
            case "/oruxmaps-start-recording":
                Intent starti;
                if (app.settings.recording) starti = new Intent(TaskIntentReceiver.ACTION_STOP_RECORD);
                else starti = new Intent(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK);
                starti.setClass(this, TaskIntentReceiver.class);
                sendBroadcast(starti);
                break;
            case "/oruxmaps-bpm":
                // Reads the first 4 bytes as a big-endian int and stores the arrival time so
                // onResult can check freshness; the tracker is updated on the main thread.
                heartRate = ByteBuffer.wrap(messageEvent.getData()).getInt();
                lastHeartRateMillis = System.currentTimeMillis();
                app.runOnMainThread(this::updateHeartRate);
                break;
        }
    }

    /**
     * Passes the watch's pressure to the barometer manager with both flags off.
     */
    public static void applyPressure(double mbar) {
        BarometerManager.getInstance().onPressure(mbar, false, false);
    }

    public final void onWearOn() {
        app.settings.wearListening = true;
        // Binds unless bindOnStart is set while the main tracker is already running.
        if (!app.settings.bindOnStart || !GpsTracker.getInstance().isTracking()) bindGpsService();
    }

    public final void onWearOff() {
        app.settings.wearListening = false;
        unbindGpsService();
    }

    /**
     * On Android 10 and later it shows a notification; earlier versions open this app's details
     * screen as a new task, kept out of history and recents. In both cases the screen is woken for
     * 3000 ms first.
     */
    public void openAppSettings() {
        acquireAlarmWakeLock();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) NotificationHelper.show();
        else {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    public final void acquireAlarmWakeLock() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock turns the screen on and is released automatically after 3000 ms.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:wakeLockAlarms");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(3000L);
        }
    }

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bound = true;
            if (!app.settings.gpsBound) {
                unbindService(connection);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Registers both the location listener and the track listener; unregisterTrackListeners
     * removes exactly these two.
     */
    public final void registerTrackListeners() {
        TrackLogger.getInstance().addLocationListener(this);
        TrackLogger.getInstance().addListener(trackListener);
        registered = true;
    }

    public final void unregisterTrackListeners() {
        if (!registered) return;
        TrackLogger.getInstance().removeLocationListener(this);
        TrackLogger.getInstance().removeListener(trackListener);
        registered = false;
    }

    public final TrackLogger.TrackListener trackListener = new TrackLogger.TrackListener() {

        @Override
        public void onPointAdded(TrackPoint2 trackPoint2, boolean loadingTrack) {
            final long ref = System.currentTimeMillis();
            // A full resend happens while a track is loading or when more than 10 seconds have
            // passed since the last send; otherwise only the new point goes out. Because every
            // single-point send refreshes the clock, points arriving less than 10 s apart never
            // trigger a full resend.
            if (loadingTrack || ref - lastSendMillis > 10000) {
                sendTrack();
            } else {
                lastSendMillis = ref;
                sendTrackPoint(trackPoint2);
            }
        }

        @Override
        public void onWaypointAdded(Waypoint wpt) {
        }
    };

    /**
     * These are kept as fields so that subscribe and unsubscribe receive the same instance; a new
     * method reference each time would not match the one already registered.
     */
    public final HeadingCallback serviceEventCallback = this::onServiceEvent;
    public final Listener locationEventListener = this::onLocationEvent;
    public final TrackerResetListener trackerResetCallback = this::onTrackerReset;
    public final SelectedWaypointListener visitorCallback = this::onVisitorUpdate;

}
