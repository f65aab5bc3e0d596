/*
 * Runs queued downloads as a JobIntentService, one intent at a time, saving each file to a folder
 * chosen by its job type. Static methods turn intents or URIs into DownloadJob entries, which go
 * both into the shared downloads list and into DownloadQueue; onHandleWork then claims the
 * matching INIT job and hands it to the download, unzip, move or layer path. Every job's state
 * lives in that list, and a foreground notification mirrors it. The notification's tap sends the
 * "SimpleJobIntentServiceDownload_end" broadcast, which cancels unfinished jobs. Once no job is
 * current and all are idle, the list and queue are cleared.
 */
package com.obdera.oruxmaps.actividades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadQueue;
import unnamed.CompositeElevationProvider;
import unnamed.FileDownloader;
import unnamed.MessageKind;
import unnamed.NetworkUtils;
import unnamed.ProfileUtils;
import unnamed.RouteSupport;
import unnamed.SafFileHelper;
import unnamed.UriUtils;
import unnamed.Unzipper;
import unnamed.VisitableEvent;

public class SimpleJobIntentServiceDownload extends JobIntentService implements SafFileHelper.ProgressListener {

    /**
     * Jobs shown in the notification since the last time everything went idle; updateNotification
     * clears it then. The receiver, queueIfAbsent, onHandleWork, allIdle and updateNotification
     * lock on this list while reading or changing it.
     */
    public static final List<DownloadJob> downloads = new ArrayList<>();

    /**
     * Replaced on each downloadFile call and read by cancelReceiver, so a cancel reaches whichever
     * transfer or extraction was started last.
     */
    public FileDownloader downloader;
    public Unzipper unzipper;

    /**
     * Null means the next updateNotification builds a fresh one; it is set back to null once all
     * jobs are idle.
     */
    public NotificationCompat.Builder notification;
    /**
     * Job being handled by onHandleWork, null before lookup and after finishing; the download
     * methods write its state, so they must run only while it is set.
     */
    public DownloadJob currentDownload;
    /**
     * Job count at the last full notification rebuild; onProgress compares against it to notice
     * jobs enqueued mid-download.
     */
    public int lastQueueSize;

    /**
     * Every job not yet DOWNLOADED becomes CANCELLED, pending INIT ones included, so onHandleWork
     * (which only claims INIT jobs) skips them later.
     */
    public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (downloads) {
                for (DownloadJob d : downloads){
                    if (d.state != DownloadState.DOWNLOADED) {
                        d.state = DownloadState.CANCELLED;
                    }
                }
                if (downloader != null){
                    downloader.cancel();
                }
                if (unzipper != null) {
                    unzipper.cancel();
                }
            }
            // Runs outside the lock because updateNotification takes the same lock itself.
            updateNotification();
        }
    };

    public final void downloadMap(String urlStr, File almacenInicial) {
        // With wifi-only set and no wifi, checkWifi has already marked the job ERROR.
        if (!checkWifi()) return;
        downloadFile(urlStr, almacenInicial, true, false);
    }

    /**
     * Downloads to a temp file in almacenInicial, then either extracts it there and returns that
     * folder, or renames it to the suggested name and returns the file path; returns null on
     * cancel, error or unwritable folder. rewrite is passed inverted as the third argument of
     * Unzipper.unzip.
     */
    public final String downloadFile(String urlStr, File almacenInicial, boolean unzip, boolean rewrite){
        currentDownload.state = DownloadState.DOWNLOADING;

        // The folder must exist before the writability check, or canCreateIn would judge a missing
        // path.
        if (!almacenInicial.exists()) SafFileHelper.createDirectories(Aplicacion.instance, almacenInicial);
        if (!checkWritable(almacenInicial.getAbsolutePath())) return null;
        Aplicacion.instance.showMessage(R.string.downloading_resource,Toast.LENGTH_LONG, MessageKind.INFO);

        // The temp name comes from a hash of the URL, so the same URL always maps to the same temp
        // file.
        String baseName = Aplicacion.instance.hashSha1(urlStr);
        baseName += ".tmp";

        // Download
        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        File archivoDestino = new File(almacenInicial, baseName);
        // Blocks until the transfer ends; progress arrives through onProgress.
        FileDownloader.DownloadResult downloadResults = downloader.downloadResource(urlStr, archivoDestino.getAbsolutePath());

        // is file to extract?
        if (currentDownload.state == DownloadState.CANCELLED) {
            // Cancel op
            SafFileHelper.deleteFile(Aplicacion.instance, archivoDestino);
            // Cancel is checked first so a partial temp file is removed rather than renamed or
            // extracted.
            return null;
        } else if (archivoDestino.exists()) {
            // Extraction applies when either the URL or the server-suggested name ends in .zip or
            // .ghz, and only if the caller asked for unzip.
            if (unzip && (urlStr.endsWith(".zip")
                    || (downloadResults.fileName != null && downloadResults.fileName.endsWith(".zip"))
                    || urlStr.endsWith(".ghz")
                    || (downloadResults.fileName != null && downloadResults.fileName.endsWith(".ghz")))) {
                // Begin extraction
                currentDownload.state = DownloadState.UNZIP;
                // Shows the unzip state with an indeterminate bar while extraction runs.
                updateNotification();
                // Unzip
                unzipper = new Unzipper();
                String pathZip = archivoDestino.getAbsolutePath();
                String outFolder = archivoDestino.getParent();
                // Extracts beside the temp file; the temp archive is deleted in both outcomes.
                if (unzipper.unzip(pathZip, outFolder, !rewrite)) {
                    currentDownload.state = DownloadState.DOWNLOADED;
                    Aplicacion.instance.showMessage(R.string.msg_down_res_ok, Toast.LENGTH_LONG, MessageKind.SUCCESS);
                    SafFileHelper.deleteFile(Aplicacion.instance, archivoDestino); // cleaning
                    return archivoDestino.getParent();
                } else {
                    // A cancel from the receiver keeps CANCELLED instead of being reported as an
                    // error.
                    if (currentDownload.state != DownloadState.CANCELLED) {
                        currentDownload.state = DownloadState.ERROR;
                        Aplicacion.instance.showMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG, MessageKind.ERROR);
                    }
                    SafFileHelper.deleteFile(Aplicacion.instance, archivoDestino); // cleaning
                    return null;
                }
            } else {
                // change to suggested name
                String finalFileName = downloadResults.fileName;
                if (finalFileName == null || finalFileName.length() == 0) {
                    int i = urlStr.lastIndexOf("/");
                    if (i > -1) {
                        finalFileName = urlStr.substring(i + 1);
                    }
                }
                if (finalFileName != null) {
                    // getName drops directory parts, so a suggested "../x.gpx" becomes "x.gpx" and
                    // the file lands directly in almacenInicial; bare "." or ".." are rejected.
                    finalFileName = new File(finalFileName).getName();
                    if (finalFileName.equals(".") || finalFileName.equals("..")) {
                        finalFileName = null;
                    }
                }

                if (finalFileName != null && finalFileName.length() != 0) {
                    File destino = new File(almacenInicial, finalFileName);
                    // move file
                    if (destino.exists()) SafFileHelper.deleteFile(Aplicacion.instance, destino);
                    SafFileHelper.renameFile(Aplicacion.instance, archivoDestino, destino);
                    Aplicacion.instance.showMessage(R.string.msg_down_res_ok, Toast.LENGTH_LONG, MessageKind.SUCCESS);
                    currentDownload.state = DownloadState.DOWNLOADED;
                    return destino.getAbsolutePath();
                } else {
                    currentDownload.state = DownloadState.ERROR;
                    Aplicacion.instance.showMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG, MessageKind.ERROR);
                    if (archivoDestino.exists()) SafFileHelper.deleteFile(Aplicacion.instance, archivoDestino);
                    return null;
                }

            }
        } else {
            // No file downloaded
            if (currentDownload.state != DownloadState.CANCELLED) {
                Aplicacion.instance.showMessage(R.string.msg_down_res_ko, Toast.LENGTH_LONG, MessageKind.ERROR);
                currentDownload.state = DownloadState.ERROR;
            }
            return null;
        }
    }

    /**
     * Moves a local file, given as a file URL, into mapsDir under its own name. Success is judged
     * by whether the destination exists afterwards, which overrides the ERROR set by a rename
     * exception.
     */
    public final void moveMap(String urlStr) {
        currentDownload.state = DownloadState.MOVING;

        Aplicacion.instance.showMessage(R.string.ini_mueve_mapa, Toast.LENGTH_LONG, MessageKind.INFO);
        File origin = null;
        try {
            origin = new File(new URL(urlStr).toURI());
        } catch (MalformedURLException | URISyntaxException e) {
            currentDownload.state = DownloadState.ERROR;
        }
        // A URL that failed to parse leaves origin null and ends in ERROR.
        if (origin!= null && origin.exists() ) {
            File destino = new File(Aplicacion.instance.settings.mapsDir, origin.getName());
            try {
                SafFileHelper.renameFile(Aplicacion.instance, origin, destino);
            } catch (Exception e) {
                currentDownload.state = DownloadState.ERROR;
            }
            if (destino.exists()) {
                Aplicacion.instance.logger.reload(2);
                Aplicacion.instance.showMessage(R.string.fin_mueve_mapa, Toast.LENGTH_LONG, MessageKind.INFO);
                currentDownload.state = DownloadState.DOWNLOADED;
            } else {
                currentDownload.state = DownloadState.ERROR;
            }
        } else {
            currentDownload.state = DownloadState.ERROR;
        }
    }

    public static void enqueueFromUri(String name, String uri, DownloadType type, String folder) {
        Uri ruri =Uri.parse( uri );
        List<String> valores;
        String esquema;
        esquema =  ruri.getScheme();
        valores = ruri.getQueryParameters("orux-map");
        if (valores!=null && valores.size() > 0) {
            for (String str : valores){
                if (esquema!= null && !str.startsWith(esquema))
                    str = esquema + "://" + str;
                addDownload(name, str, type, folder);
            }
        }
        addDownload(name, UriUtils.removeParameter(ruri, "orux-map").toString(), type, folder);
    }

    public static void addDownload(String name, String url, DownloadType type, String folder){
        if (name==null) {
            int start = url.lastIndexOf(File.separator);
            int end = url.lastIndexOf('.');
            name = start>=0 && end >=0 && end > start ? url.substring(start + 1, end ) : url;
        }
        DownloadJob job = new DownloadJob(name, type, url, folder);
        downloads.add(job);
        DownloadQueue.getInstance().add(job);
    }

    /**
     * Registers the job before scheduling; all intents use job id 1001, as JobIntentService
     * requires one id per service class.
     */
    public static void enqueueWork(Intent i) {
        if ( i != null ) {
            queueIfAbsent(i);
            JobIntentService.enqueueWork(Aplicacion.instance, SimpleJobIntentServiceDownload.class,
                    1001, i);
        }
    }

    /**
     * Only intents with notification extra 33 and a url are registered. A url already in the list
     * is removed from the intent, so its onHandleWork run finds nothing to do. Duplicates are
     * checked against the original url only, not the expanded "orux-map" ones.
     */
    public static void queueIfAbsent(Intent i) {
        int notification = i.getIntExtra("notification",-1);
        String url = i.getStringExtra("url");
        if ( notification != 33 || url == null) return;
        // "tipo" indexes values() by ordinal, which here equals each type's id; an index outside
        // 0–9 throws.
        DownloadType type = DownloadType.values()[i.getIntExtra("tipo",0)];
        String name = i.getStringExtra("name");
        String folder = i.getStringExtra("folder");
        boolean exists = false;
        synchronized (downloads) {
            for (DownloadJob d : downloads) if (d.url.equals(url)) {
                exists = true;
                i.removeExtra("url");
                break;
            }
            if (!exists) enqueueFromUri(name, url, type, folder);
        }
    }

    /**
     * Returning true asks JobIntentService to reschedule the work if the system stops it.
     */
    @Override
    public boolean onStopCurrentWork() {
        return true;
    }


    /**
     * Extracts a routing archive into a "-gh" folder beside the current routingDir, e.g.
     * ".../spain.ghz" with routingDir "/sd/routing/gh" gives "/sd/routing/spain-gh". The profile
     * is then read from that folder whatever the download result; only if it loads are the
     * settings saved and the folder stored under "dir_r_pa".
     */
    public final void downloadGraphHopper(String urlStr ){
        currentDownload.state = DownloadState.DOWNLOADING;
        int inicioNombre = urlStr.lastIndexOf('/') +1;
        int finNombre = urlStr.lastIndexOf('.');
        String nombreMapa = urlStr.substring(inicioNombre, finNombre >= inicioNombre ? finNombre : urlStr.length())+"-gh";
        File aPadre = new File(Aplicacion.instance.settings.routingDir).getParentFile();
        File almacenInicial = new File(aPadre, nombreMapa);
        downloadFile(urlStr, almacenInicial, true, false);

        RouteSupport.RouteSettings loader = RouteSupport.readProfile(almacenInicial.getAbsolutePath());
        if (loader!=null) {
            RouteSupport.saveSettings(loader);
            Aplicacion.instance.settings.routingDir = almacenInicial.getAbsolutePath();
            ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName)
                    .putString("dir_r_pa", Aplicacion.instance.settings.routingDir).apply();
        }
    }

    /**
     * Downloads a file and opens it on the map if it is a layer or track
     * @param urlStr url
     */
    public final void downloadLayer(String urlStr, boolean track, boolean isInternalFolder) {
        currentDownload.state = DownloadState.DOWNLOADING;
        File almacenInicial;
        // The internal folder lives in app storage, and its files are never opened on the map
        // afterwards.
        if (isInternalFolder) {
            // Internal folder
            almacenInicial = new File(Aplicacion.instance.getFilesDir(), ".tracks");
        } else {
            almacenInicial = new File(track ? Aplicacion.instance.settings.tracksDir : Aplicacion.instance.settings.overlaysDir);
        }
        String finalFileName = downloadFile(urlStr, almacenInicial, false, false);
        // Only successful downloads to external folders whose name ends in kml, fit, gpx, kmz or
        // tcx, in any case, are opened.
        if (!isInternalFolder && currentDownload.state == DownloadState.DOWNLOADED && finalFileName != null &&
                finalFileName.matches("(?si).*\\.(kml|fit|gpx|kmz|tcx)$")) {

            Intent i = new Intent(Aplicacion.instance, ActivityMap2.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.fromFile(new File(finalFileName)));
            // Overlay is the inverse of track, so the map opens the file as exactly one of them.
            i.putExtra("overlay", !track);
            i.putExtra("istrack",track);
            // Needed because the activity is started from the application context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(i);
        }
    }

    /**
     * The cancel receiver is registered only while this intent is handled.
     */
    @Override
    public void onHandleWork(Intent i) {
        // BEGIN
        registerReceiver(cancelReceiver, new IntentFilter("SimpleJobIntentServiceDownload_end"));
        String urlStr = i.getStringExtra("url");
        if ( urlStr != null) {
            // find corresponding job
            currentDownload = null;
            // Refreshes the notification before lookup; with no job current and none pending this
            // is where an empty run finishes.
            updateNotification(); //init notification

            synchronized (downloads){
                for (DownloadJob j: downloads) {
                    // Claims the first pending job with this URL; cancelled or finished jobs with
                    // the same URL are skipped.
                    if (j.state == DownloadState.INIT && urlStr.equals(j.url)) {
                        currentDownload = j;
                        break;
                    }
                }
            }

            if (currentDownload !=null) {
                updateNotification();
                // starts (and wait) the job
                switch (currentDownload.type) {
                    case MAPA:
                        // A MAPA job's folder, when given, is a subfolder of mapsDir.
                        File almacenInicial = currentDownload.folder != null ? new File(Aplicacion.instance.settings.mapsDir, currentDownload.folder ) : new File(Aplicacion.instance.settings.mapsDir) ;
                        downloadMap(urlStr, almacenInicial);
                        break;
                    case MUEVE:
                        moveMap(urlStr);
                        break;
                    case DEM:
                        File demFolder = new File(Aplicacion.instance.settings.demDir);
                        // DEM archives pass rewrite true, and the elevation provider is
                        // reinitialized afterwards whatever the outcome.
                        downloadFile(urlStr, demFolder, true, true);
                        CompositeElevationProvider.getDefault().reinitialize();
                        break;
                    case CAPA:
                        // Layer
                        downloadLayer(urlStr, false, false);
                        break;
                    case TRACK:
                        // Track
                        downloadLayer(urlStr, true, false);
                        break;
                    case TRACK_INTERNO:
                        // Internal track
                        downloadLayer(urlStr, true, true);
                        break;
                    case GRAPHHOPPER:
                        // Graphhopper
                        downloadGraphHopper(urlStr);
                        break;
                    case TEMA:
                        // Theme
                        downloadFile(urlStr, new File(Aplicacion.instance.settings.stylesDir), true, false);
                        break;
                    case CURSOR:
                        // Cursor
                        downloadFile(urlStr, new File(Aplicacion.instance.settings.cursorDir), true, true);
                        break;
                    case AYUDA:
                        // Help
                        downloadFile(urlStr, new File(Aplicacion.instance.getFilesDir(), ".help"), true, false);
                        break;
                        }
                // remove the current job from the queue
                DownloadQueue.getInstance().remove(currentDownload);
            }
        }
        // Clearing the current job lets updateNotification take the finished branch if nothing
        // else is pending.
        currentDownload = null;
        updateNotification();
        // END
        unregisterReceiver(cancelReceiver);
    }

    /**
     * True when no job is pending or in progress; an empty list counts as idle.
     */
    public final boolean allIdle() {
        synchronized (downloads) {
            for (DownloadJob d : downloads) {
                if (d.state == DownloadState.INIT  || d.state == DownloadState.MOVING || d.state == DownloadState.DOWNLOADING || d.state == DownloadState.UNZIP) return false;
            }
        }
        return true;
    }

    /**
     * In the finished case, it reloads maps if any MAPA job succeeded, shows a done notification,
     * leaves the foreground and clears the list, queue and builder. Otherwise it titles the
     * notification from the current job's state and keeps the service in the foreground.
     */
    public final void updateNotification() {
        if (notification == null) createNotification();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        boolean done = false;
        // When finish the job
        if (currentDownload == null && allIdle()) {
            done = true;
            // reload maps if needed
            synchronized (downloads) {
                for (DownloadJob d : downloads) {
                    if (d.type == DownloadType.MAPA && d.state == DownloadState.DOWNLOADED) {
                        reloadMaps();
                        // Break so the map reload is submitted once, however many maps were
                        // downloaded.
                        break;
                    }
                }
            }
            notification.setContentTitle(getString(R.string.done_op));
            notification.setContentText(getString(R.string.done_op));
            inboxStyle.setBigContentTitle(getString(R.string.done_op));
            notification.setProgress(0, 0, false);
            notification.setSubText("");
            notification.setOnlyAlertOnce(false);

            // Removes the cancel broadcast so tapping the done notification sends nothing.
            notification.setContentIntent(null);
            notification.setSmallIcon(R.drawable.ic_cloud_done);
        } else {
            // INIT and any other state fall back to the generic text; the job name is passed as
            // the format argument.
            int msg = R.string.working;
            if (currentDownload !=null) {
                // in download op
                if (currentDownload.state == DownloadState.DOWNLOADING) {
                    // DOWNLOADING keeps the determinate bar that onProgress updates.
                    msg = R.string.downloading_data;
                } else if (currentDownload.state == DownloadState.MOVING) {
                    msg = R.string.moving_data;
                    notification.setProgress(0, 0, true);
                } else if (currentDownload.state == DownloadState.UNZIP) {
                    msg = R.string.unzipping;
                    notification.setProgress(0, 0, true);
                }
            }

            notification.setContentTitle(getString(msg, currentDownload != null ? currentDownload.name : ""));
            notification.setSubText(getString(R.string.stop_op));
            inboxStyle.setBigContentTitle(getString(R.string.stop_op));
        }
        synchronized (downloads) {
            lastQueueSize = downloads.size();
            for (DownloadJob job : downloads) {
                // Adds one line per job, e.g. "alps ->" followed by its state label.
                inboxStyle.addLine(job.name + " -" + ">"+ job.state.label);
            }
        }
        notification.setStyle(inboxStyle);
        if (!done) {
            // Id 55 matches onProgress so both update the same notification.
            startForeground(55, notification.build());
        } else {
            // false keeps the final notification visible after leaving the foreground.
            stopForeground(false);
            synchronized (downloads) {
                downloads.clear();
            }
            // Dropping the builder makes the next job build a fresh one with the cancel intent
            // again.
            notification = null;
            DownloadQueue.getInstance().clear();
        }
    }

    /**
     * Loads offline maps on the worker pool, off this service's thread, then posts an event so
     * listeners refresh.
     */
    public final void reloadMaps() {
        Aplicacion.instance.getWorkerPool().submit(()->{
            Aplicacion.instance.logger.getOfflineMaps().load(false, true, null);
            Aplicacion.instance.eventBus.post(new VisitableEvent());
        });
    }

    /**
     * Labels are read from Aplicacion.instance when the enum is first used, so that instance must
     * exist by then; they appear in the notification lines.
     */
    public enum DownloadState{
        INIT(Aplicacion.instance.getString(R.string.pending)),
        DOWNLOADING(Aplicacion.instance.getString(R.string.downloading)),
        MOVING(Aplicacion.instance.getString(R.string.moving)),
        UNZIP(Aplicacion.instance.getString(R.string.unzip)),
        ERROR(Aplicacion.instance.getString(R.string.error)),
        DOWNLOADED(Aplicacion.instance.getString(R.string.done)),
        CANCELLED(Aplicacion.instance.getString(R.string.cancelled_5));

        public final String label;

        DownloadState(String label) {
            this.label = label;
        }
    }

    /**
     * Ids match declaration order, which queueIfAbsent relies on when it indexes values() with
     * "tipo".
     */
    public enum DownloadType {
        MAPA(0),
        TEMA(1),
        DEM(2),
        CURSOR(3),
        AYUDA(4),
        GRAPHHOPPER(5),
        CAPA(6),
        MUEVE(7),
        TRACK(8),
        TRACK_INTERNO(9);

        public final int id;

        DownloadType(int id) {
            this.id = id;
        }
    }

    /**
     * url is the key for duplicate checks and lookup in onHandleWork; state starts at INIT and is
     * changed by the service and the cancel receiver.
     */
    public static class DownloadJob {
        public DownloadState state = DownloadState.INIT;
        public final String folder;
        public final String name;
        public final String url;
        public final DownloadType type;
        public DownloadJob(String name, DownloadType type, String url, String folder) {
            this.folder = folder;
            this.name = name;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Builds an ongoing notification whose tap broadcasts the cancel action with request code 11.
     * Creating a channel with an id that already exists does not fail, so repeating this per run
     * is allowed.
     */
    public final void createNotification() {
        notification = new NotificationCompat.Builder(this, "channel_03");
        notification.setOngoing(true);
        notification.setSmallIcon(R.drawable.ic_down);
        notification.setShowWhen(true);
        notification.setOnlyAlertOnce(true);
        // Starts as a determinate bar at 0 of 100, which onProgress fills.
        notification.setProgress(100, 0, false);
        Intent i = new Intent("SimpleJobIntentServiceDownload_end");
        i.putExtra("notification", 11);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 11, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setContentIntent(pendingIntent);

        //Build notification for oreo
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.working);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("channel_03", name, importance);
            channel.setDescription(description);
            // The channel plays no sound, so frequent progress updates stay silent.
            channel.setSound(null,null);
            NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager!=null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Sets the current job to ERROR on failure, so it must be called while currentDownload is set.
     */
    public final boolean checkWifi() {
        if ( Aplicacion.instance.settings.wifiOnly && !NetworkUtils.isWifiConnected()){
            Aplicacion.instance.postErrorMessage(getString(R.string.err_no_wifi), Toast.LENGTH_LONG, MessageKind.ERROR);
            currentDownload.state = DownloadState.ERROR;
            return false;
        }
        return true;
    }

    /**
     * Like checkWifi, marks the current job ERROR when the folder cannot take new files.
     */
    public final boolean checkWritable(String pathname) {
        if ( !SafFileHelper.canCreateIn(this, new File(pathname))) {
            Aplicacion.instance.showMessage(R.string.err_no_writable, Toast.LENGTH_LONG, MessageKind.ERROR);
            currentDownload.state = DownloadState.ERROR;
            return false;
        }
        return true;
    }

    /**
     * Takes 0–100 progress from the downloader and posts it under id 55 without restarting the
     * foreground. When jobs were added since the last rebuild, the whole notification is redone so
     * they appear; after the finished branch, with no builder, updates are ignored.
     */
    @Override
    public void onProgress(int progress) {
        if (notification != null) {
            notification.setProgress(100,progress,false);
            NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(55, notification.build());
            if (downloads.size() != lastQueueSize) {
                updateNotification();
            }
        }
    }
}
