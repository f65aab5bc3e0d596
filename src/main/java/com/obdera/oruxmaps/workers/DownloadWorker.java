/*
 * Runs one download, move or transfer job per WorkManager request as a foreground worker with a
 * progress notification. enqueue, or startFromIntent, packs the url, type index, name, folder and
 * keep/append flags into input Data; doWork reads them back, builds a DownloadTask and switches on
 * its type to one of the job methods. Those methods share the task, downloader and unzipper
 * fields, move task.state from DOWNLOADING, MOVING or UNZIP to DOWNLOADED, ERROR or CANCELLED, and
 * call updateNotification as it changes. onStopped and the broadcast receiver cancel the active
 * downloader and unzipper, while onProgress feeds progress into the notification.
 */
package com.obdera.oruxmaps.workers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import unnamed.AppConstants;
import unnamed.BuildFlags;
import unnamed.CompositeElevationProvider;
import unnamed.FileDownloader;
import unnamed.RouteSupport;
import unnamed.NetworkUtils;
import unnamed.NotificationChannels;
import unnamed.ProfileUtils;
import unnamed.SafFileHelper;
import unnamed.StreamUtils;
import unnamed.Unzipper;
import unnamed.VisitableEvent;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class DownloadWorker extends Worker implements SafFileHelper.ProgressListener {
    /**
     * Random per instance, so workers running at the same time normally post separate
     * notifications instead of overwriting one another.
     */
    public final int notificationId;
    /**
     * Built on first use by updateNotification through setupNotification; onProgress skips updates
     * while it is still null.
     */
    public NotificationCompat.Builder notification;
    /**
     * Null until doWork calls createTask; updateNotification does nothing while it is null, and
     * the job methods dereference it, so they must only run after createTask.
     */
    public DownloadTask task;
    /**
     * Holds the downloader most recently created by a job method, so onStopped and the receiver
     * can cancel it from another thread; null until then.
     */
    public FileDownloader downloader;
    /**
     * Same role as downloader, for the unzip step: kept so a stop can cancel an extraction in
     * progress.
     */
    public Unzipper unzipper;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationId = new Random().nextInt();
    }

    /**
     * A missing "tipo" extra becomes 0, which doWork maps to MAPA; missing booleans become false.
     */
    public static void startFromIntent(@NonNull Intent intent) {
        enqueue(
                intent.getStringExtra("url"),
                intent.getIntExtra("tipo", 0),
                intent.getStringExtra("name"),
                intent.getStringExtra("folder"),
                intent.getBooleanExtra("keep", false),
                intent.getBooleanExtra("append", false)
        );
    }

    /**
     * doWork reads tipo as an index into DownloadType.values(), so 5 selects GRAPHHOPPER; this
     * matches DownloadType.code only because the codes equal the declaration order, and a value
     * outside 0..14 throws in doWork.
     */
    public static void enqueue(String url, int tipo, String name, String folder, boolean keep, boolean append) {
        Data data = new Data.Builder()
                .putInt("tipo", tipo)
                .putBoolean("keep", keep)
                .putBoolean("append", append)
                .putString("name", name)
                .putString("folder", folder)
                .putString("url", url)
                .build();
        // Not unique work: every call enqueues a new independent job, and the tag only groups
        // them.
        WorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(data)
                .addTag("downloader_worker")
                .build();

        WorkManager.getInstance(Aplicacion.instance).enqueue(request);
    }


    /**
     * The builder starts with a 0-of-100 determinate bar and an ongoing flag, and its Cancel
     * action cancels this work request by id, which makes WorkManager call onStopped.
     */
    public final void setupNotification() {
        notification = new NotificationCompat.Builder(getApplicationContext(), "channel_03");
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.drawable.ic_cloud_download);
        notification.setOnlyAlertOnce(true);
        notification.setOngoing(true);
        notification.setProgress(100, 0, false);
        PendingIntent intentStop = WorkManager.getInstance(getApplicationContext()).createCancelPendingIntent(getId());
        notification.addAction(0, getApplicationContext().getString(R.string.cancel), intentStop);
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.ensureCreated();
            NotificationChannel channel = new NotificationChannel("channel_03", getApplicationContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getApplicationContext().getString(R.string.working));
            // A silent channel plus setOnlyAlertOnce keeps the frequent progress rebuilds from
            // making a sound each time.
            channel.setSound(null, null);
            NotificationManager mNotifyMgr = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null)
                mNotifyMgr.createNotificationChannel(channel);
        }
    }

    /**
     * Registered in doWork for an action equal to this work's id string; it cancels the running
     * downloader and unzipper but, unlike onStopped, leaves task.state unchanged.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1) Parar descarga
            if (downloader != null)
                downloader.cancel();
            // 2) Parar descomprima
            if (unzipper != null)
                unzipper.cancel();
            // 3) Actualizar notificacion
            updateNotification();
        }
    };


    /**
     * Downloads url to a temporary file in destDir, then either extracts it there and returns
     * destDir's path, or renames it to the server-given name, or the url's last segment, and
     * returns the full file path. Returns null on an unwritable folder, cancellation, missing
     * file, failed extraction, no usable name or a name that leaves destDir; each sets ERROR
     * except cancellation. zip enables extraction of .zip/.ghz results; overwrite is used only for
     * extraction.
     */
    public final String downloadFile(String url, final File destDir, final boolean zip, boolean overwrite) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();
        // Missing folders are created before the writability check, so a new destination can pass
        // checkWritable.
        if (!destDir.exists()) {
            SafFileHelper.createDirectories(Aplicacion.instance, destDir);
        }

        if (!checkWritable(destDir.getAbsolutePath())) {
            return null;
        }

        Aplicacion.instance.showToastResourceOnMain(R.string.downloading_resource, Toast.LENGTH_LONG, 4);

        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        String filename;
        // The temporary name is the SHA-1 of the url plus ".tmp", so repeated downloads of one url
        // reuse one path; with the build flag set, recursos.zip keeps its own name instead.
        if (BuildFlags.keepResourcesZip && url.endsWith("recursos.zip"))
            filename = "recursos.zip";
        else
            filename = Aplicacion.instance.hashSha1(url) + ".tmp";
        File downloadFile = new File(destDir, filename);
        FileDownloader.DownloadResult result = downloader.downloadResource(url, downloadFile.getAbsolutePath());
        // Checked before existence so a partial file left by a stopped download is removed and the
        // task ends CANCELLED, not ERROR.
        if (task.state == TaskState.CANCELLED) {
            SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
            return null;
        }
        if (!downloadFile.exists()) {
            if (task.state != TaskState.CANCELLED) {
                Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ko, Toast.LENGTH_LONG, 3);
                task.state = TaskState.ERROR;
            }
            updateNotification();
            return null;
        }
        // Both the url and the name reported by the server are tested, so a url like
        // ".../get?id=3" served as "x.zip" is still extracted; && binds tighter than ||, so each
        // null check guards only its own endsWith.
        if (zip
                && (url.endsWith(".zip")
                || result.fileName != null && result.fileName.endsWith(".zip")
                || url.endsWith(".ghz")
                || result.fileName != null && result.fileName.endsWith(".ghz"))) {
            task.state = TaskState.UNZIP;
            updateNotification();
            unzipper = new Unzipper();
            // Extracts next to the temporary file, i.e. into destDir; DEM and CURSOR pass
            // overwrite true, so the Unzipper receives false, while GraphHopper, help and generic
            // downloads pass true to it.
            if (unzipper.unzip(downloadFile.getAbsolutePath(), downloadFile.getParent(), !overwrite)) {
                task.state = TaskState.DOWNLOADED;
                Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ok, Toast.LENGTH_LONG, 1);
                // The archive is removed after a good extraction unless it is the kept
                // recursos.zip.
                if (!BuildFlags.keepResourcesZip || !url.endsWith("recursos.zip"))
                    SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
                updateNotification();
                return downloadFile.getParent();
            } else {
                task.state = TaskState.ERROR;
                Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ko, Toast.LENGTH_LONG, 3);
                SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
                updateNotification();
                return null;
            }
        }
        String fileName = result.fileName;
        if (fileName == null || fileName.isEmpty()) {
            int pos = url.lastIndexOf("/");
            if (pos > -1) {
                fileName = url.substring(pos + 1);
            }
        }
        if (fileName == null || fileName.isEmpty()) {
            task.state = TaskState.ERROR;
            Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ko, Toast.LENGTH_LONG, 3);
            if (downloadFile.exists()) {
                SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
            }
            updateNotification();
            return null;
        }
        // 3) Renombar y avisar
        File file = new File(destDir, fileName);
        // Rejects server names that resolve outside destDir, for example "../x.gpx".
        if (!isInsideDir(destDir, file)) {
            task.state = TaskState.ERROR;
            Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ko, Toast.LENGTH_LONG, 3);
            if (downloadFile.exists()) {
                SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
            }
            updateNotification();
            return null;
        }
        // An existing file with the final name is deleted first so the rename replaces it with the
        // new download.
        if (file.exists()) {
            SafFileHelper.deleteFile(Aplicacion.instance, file);
        }
        SafFileHelper.renameFile(Aplicacion.instance, downloadFile, file);
        Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ok, Toast.LENGTH_LONG, 1);
        task.state = TaskState.DOWNLOADED;
        updateNotification();
        return file.getAbsolutePath();
    }

    /**
     * The folder name is the url's last segment without its extension plus "-gh", so
     * ".../spain.zip" becomes "spain-gh"; it is created in routesDir when that ends with the
     * routing folder name, otherwise in routesDir's parent.
     */
    public final void downloadGraphHopper(String url) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();
        int posName = url.lastIndexOf('/') + 1;
        int posSuffix = url.lastIndexOf('.');
        String dirDownName = url.substring(posName, posSuffix) + "-gh";
        File destDir;
        if (Aplicacion.instance.settings.routesDir.endsWith(AppConstants.ROUTING_DIR_NAME))
            destDir = new File(Aplicacion.instance.settings.routesDir);
        else
            destDir = new File(Aplicacion.instance.settings.routesDir).getParentFile();
        File dirDown = new File(destDir, dirDownName);
        downloadFile(url, dirDown, true, false);
        // Configurar la ruta en los ajustes
        RouteSupport.RouteSettings route = RouteSupport.readProfile(dirDown.getAbsolutePath());
        if (route != null) {
            RouteSupport.saveSettings(route);
            Aplicacion.instance.settings.routesDir = dirDown.getAbsolutePath();
            ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName).putString("dir_r_pa", Aplicacion.instance.settings.routesDir).apply();
        }
    }

    /**
     * internal stores into the app's private ".tracks" folder and returns without opening
     * anything; otherwise the file goes to the tracks or overlays folder by the track flag. zip is
     * false, so archives are kept as downloaded.
     */
    public final void downloadAndOpen(String url, boolean track, boolean internal) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();
        String dest;
        if (internal)
            dest = new File(Aplicacion.instance.getFilesDir(), ".tracks").getAbsolutePath();
        else
            dest = track ? Aplicacion.instance.settings.tracksDir : Aplicacion.instance.settings.overlaysDir;
        String name = downloadFile(url, new File(dest), false, false);
        if (internal)
            return;
        // Only a finished download with a returned path is opened.
        if (task.state != TaskState.DOWNLOADED || name == null)
            return;

        // (?i) makes the extension test case-insensitive, so "Ruta.GPX" matches, and (?s) lets .
        // span newlines; matching files are sent to the map activity as a file Uri with overlay
        // set to the opposite of track.
        if (name.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$")
                || name.matches("(?si).*\\.(jpeg|jpg|png|webp)$")
        ) {
            Intent i = new Intent(Aplicacion.instance, ActivityMap2.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.fromFile(new File(name)));
            i.putExtra("overlay", !track);
            i.putExtra("istrack", track);
            // Needed because the activity is started from the application context rather than from
            // an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(i);
        }
    }

    /**
     * When a Wi-Fi-only setting blocks the download, checkWifiAllowed has already set ERROR and
     * updated the notification; otherwise maps are extracted without overwriting.
     */
    public final void downloadWhenAllowed(String url, File destinyDir) {
        if (!checkWifiAllowed())
            return;
        // Download the file
        downloadFile(url, destinyDir, true, false);
    }

    /**
     * Downloads to a temporary file under the storage data folder's "customonlinemaps" and
     * installs it as onlinemapsources.xml. If that file exists, keep puts the new file at the
     * first free onlinemapsources_N.xml and leaves the old one, while otherwise the old one is
     * renamed to a timestamped ".xml.backup". Afterwards the logger reloads and a VisitableEvent
     * is posted so listeners pick up the new sources.
     */
    public final void downloadOnlineMapSource(String url, boolean keep) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();

        Aplicacion.instance.showToastResourceOnMain(R.string.downloading_resource, Toast.LENGTH_LONG, 4);

        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        String filename = Aplicacion.instance.hashSha1(url) + ".tmp";
        String ext = Aplicacion.instance.getStorageDir();
        File dest = new File(ext, AppConstants.DATA_DIR_NAME);
        dest = new File(dest, "customonlinemaps");
        if (!dest.exists()) {
            dest.mkdirs();
        }
        File downloadFile = new File(dest, filename);
        downloader.downloadResource(url, downloadFile.getAbsolutePath());
        if (task.state == TaskState.CANCELLED) {
            SafFileHelper.deleteFile(Aplicacion.instance, downloadFile);
            return;
        }
        if (downloadFile.exists()) {
            File origen = new File(dest, "onlinemapsources.xml");
            if (origen.exists()) {
                if (keep) {
                    // Numbering starts at 2: with _2 and _3 present, the loop stops at _4.
                    int n = 2;
                    File dest2 = new File(dest, "onlinemapsources_" + n + ".xml");
                    while (dest2.exists()) {
                        n++;
                        dest2 = new File(dest, "onlinemapsources_" + n + ".xml");
                    }
                    origen = dest2;
                } else {
                    // Locale.US keeps the timestamp digits ASCII whatever the device language.
                    DateFormat df = new SimpleDateFormat("yy_MM_dd_HHmmss", Locale.US);
                    File newFile = new File(dest, "onlinemapsources_" + df.format(new Date()) + ".xml.backup");
                    origen.renameTo(newFile);
                }
            }
            downloadFile.renameTo(origen);
            // Cargar los nuevos datos
            Aplicacion.instance.logger.reload(2);
            Aplicacion.instance.logger.reload(4);
            Aplicacion.instance.eventBus.post(new VisitableEvent());
            task.state = TaskState.DOWNLOADED;
            Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ok, Toast.LENGTH_LONG, 4);
        } else {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_dem_down, url), Toast.LENGTH_LONG, 4);
            task.state = TaskState.ERROR;
        }
    }

    /**
     * Downloads into the temp folder and hands the file to the profile import with the task name
     * and append flag; DOWNLOADED is set as soon as that call returns.
     */
    public final void downloadMapFile(String url, boolean append) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();

        Aplicacion.instance.showToastResourceOnMain(R.string.downloading_resource, Toast.LENGTH_LONG, 4);

        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        String filename = Aplicacion.instance.hashSha1(url) + ".tmp";
        File dest = new File(Aplicacion.instance.getTempDir(), filename);
        downloader.downloadResource(url, dest.getAbsolutePath());
        if (task.state == TaskState.CANCELLED) {
            SafFileHelper.deleteFile(Aplicacion.instance, dest);
            return;
        }
        if (dest.exists()) {
            ProfileUtils.importProfileAsync(Uri.fromFile(dest), task.name, append);
            task.state = TaskState.DOWNLOADED;
            Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_res_ok, Toast.LENGTH_LONG, 4);
        } else {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_dem_down, url), Toast.LENGTH_LONG, 4);
            task.state = TaskState.ERROR;
        }
    }

    /**
     * Here the url argument is a local file path. Nothing is sent unless the file exists and a
     * watch node id is stored; in that case the task stays DOWNLOADING and no further update is
     * posted.
     */
    public final void sendFileToWear(String file) {
        task.state = TaskState.DOWNLOADING;
        updateNotification();

        File dest = new File(file);
        if (dest.exists() && !Aplicacion.instance.settings.wearNodeId.isEmpty()) {
            sendOverChannel(dest, Aplicacion.instance.settings.wearNodeId, Aplicacion.instance);
            // sendOverChannel sets ERROR on failure, and that outcome is kept.
            if (task.state != TaskState.ERROR)
                task.state = TaskState.DOWNLOADED;
            updateNotification();
        }
    }

    /**
     * Copies a content or file URI into folder under the source's display name. The name and size
     * come from a content resolver query, or for a cursor-less "file" link from the File itself; a
     * lookup exception sets ERROR but still continues, and a null name ends in ERROR.
     */
    public final void moveFromUri(String link, String folder, boolean unzip) {
        if (folder == null) {
            task.state = TaskState.ERROR;
            updateNotification();
            return;
        }
        task.state = TaskState.MOVING;
        updateNotification();
        // Obtener el nombre del fichero y el tamanio en su caso
        Uri uri = Uri.parse(link);
        String nombreFichero = null;
        long tam = 0;
        try (Cursor cursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                nombreFichero = cursor.getString(nameIndex);
                tam = cursor.getLong(sizeIndex);
            } else if (link.startsWith("file")) {
                File file = new File(new URL(link).toURI().getPath());
                nombreFichero = file.getName();
                tam = file.length();
            }
        } catch (Exception e) {
            task.state = TaskState.ERROR;
        }
        // The display name must resolve inside folder, so a name like "../x" is refused.
        if (nombreFichero != null && isInsideDir(new File(folder), new File(folder, nombreFichero))) {
            task.setName(nombreFichero);
            File dest = new File(folder, nombreFichero);
            boolean copyFailed = false;
            try {
                // Progress goes to onProgress through this listener; tam is the total used for the
                // percentage and stays 0 when the size is unknown.
                StreamUtils.copyStreamToFile(getApplicationContext().getContentResolver().openInputStream(uri), dest.getAbsolutePath(), this, tam);
            } catch (Exception e) {
                task.state = TaskState.ERROR;
                copyFailed = true;
            }
            if (dest.exists() && !copyFailed) {
                // UNZIP is shown even when no extraction follows, giving an indeterminate bar
                // until the final update.
                task.state = TaskState.UNZIP;
                updateNotification();
                // Only ".zip" names are extracted, and only when unzip is set; the copied archive
                // is deleted whether extraction succeeds or fails.
                if (unzip && dest.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    this.unzipper = new Unzipper();
                    if (unzipper.unzip(dest.getAbsolutePath(), dest.getParent(), true)) {
                        task.state = TaskState.DOWNLOADED;
                        SafFileHelper.deleteFile(Aplicacion.instance, dest);
                    } else {
                        task.state = TaskState.ERROR;
                        SafFileHelper.deleteFile(Aplicacion.instance, dest);
                    }
                }
                // A destination under mapsDir gets the map-moved message; every other destination
                // gets the same other message.
                if (dest.getAbsolutePath().startsWith(Aplicacion.instance.settings.mapsDir)) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.fin_mueve_mapa, Toast.LENGTH_LONG, 4);
                } else if (dest.getAbsolutePath().startsWith(Aplicacion.instance.settings.stylesDir)) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.ok_auth_strava, Toast.LENGTH_LONG, 4);
                } else {
                    Aplicacion.instance.showToastResourceOnMain(R.string.ok_auth_strava, Toast.LENGTH_LONG, 4);
                }
                // An ERROR from extraction is kept; any other state becomes DOWNLOADED.
                if (task.state != TaskState.ERROR)
                    task.state = TaskState.DOWNLOADED;
            } else {
                task.state = TaskState.ERROR;
            }
        } else {
            task.state = TaskState.ERROR;
        }
        updateNotification();
        // A result message is always posted, level 3 on error and 1 otherwise, naming the link
        // when no file name was found.
        Aplicacion.instance.postErrorMessage(
                Aplicacion.instance.getString(task.state == TaskState.ERROR ? R.string.msg_mov_ko : R.string.msg_mov_ok, nombreFichero != null ? nombreFichero : link),
                Toast.LENGTH_SHORT,
                task.state == TaskState.ERROR ? 3 : 1
        );
    }

    /**
     * Without a name, takes the text between the last separator and the last dot, so
     * "/sdcard/a/map.zip" gives "map"; with no separator, no dot, or a dot before the separator,
     * the whole link is used.
     */
    public final DownloadTask createTask(String name, String link, DownloadType tipo, String folder) {
        if (name == null) {
            int posSlash = link.lastIndexOf(File.separator);
            int posPunto = link.lastIndexOf('.');
            if (posSlash < 0 || posPunto < 0 || posPunto <= posSlash)
                name = link;
            else
                name = link.substring(posSlash + 1, posPunto);
        }
        return new DownloadTask(name, tipo, link, folder);
    }

    /**
     * Compares canonical paths, which resolves "..", and requires the base plus a separator as
     * prefix, so "/maps2/x" is not inside "/maps" and the folder itself does not count; an
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocks only when the Wi-Fi-only setting is on and Wi-Fi is not connected, reporting the
     * error and ending the task as ERROR.
     */
    public final boolean checkWifiAllowed() {
        if (Aplicacion.instance.settings.wifiOnly && !NetworkUtils.isWifiConnected()) {
            Aplicacion.instance.postErrorMessage(getApplicationContext().getString(R.string.err_no_wifi), Toast.LENGTH_LONG, 3);
            task.state = TaskState.ERROR;
            updateNotification();
            return false;
        }
        return true;
    }

    /**
     * Uses the storage helper's creation check, so folders reached through the storage access
     * framework are judged by it rather than by File permissions.
     */
    public final boolean checkWritable(String neededPath) {
        if (!SafFileHelper.canCreateIn(getApplicationContext(), new File(neededPath))) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_no_writable, Toast.LENGTH_LONG, 3);
            task.state = TaskState.ERROR;
            updateNotification();
            return false;
        }
        return true;
    }

    /**
     * Does nothing until a task exists. Final states show the done title, hide the bar and drop
     * the ongoing flag so the user can dismiss it; active states show a state-specific title, and
     * UNZIP switches to an indeterminate bar. Every call re-posts the worker as foreground under
     * the same notificationId.
     */
    public final void updateNotification() {
        if (task == null)
            return;
        if (notification == null) {
            setupNotification();
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        if (task.state == TaskState.CANCELLED || task.state == TaskState.DOWNLOADED || task.state == TaskState.ERROR) {
            notification.setContentTitle(getApplicationContext().getString(R.string.done_op));
            notification.setTicker(getApplicationContext().getString(R.string.done_op));
            bigTextStyle.setSummaryText(getApplicationContext().getString(R.string.done_op));
            // Zero max with determinate mode removes the progress bar.
            notification.setProgress(0, 0, false);
            notification.setContentText("");
            notification.setContentIntent(null);
            notification.setOngoing(false);
            notification.setSmallIcon(R.drawable.ic_nubeok);
        } else {
            String texto = Aplicacion.instance.getString(R.string.working);
            if (task.state == TaskState.DOWNLOADING) {
                texto = Aplicacion.instance.getString(R.string.downloading_data);
            } else if (task.state == TaskState.MOVING) {
                texto = Aplicacion.instance.getString(R.string.moving_data, task.name);
            } else if (task.state == TaskState.UNZIP) {
                texto = Aplicacion.instance.getString(R.string.unzipping);
                notification.setProgress(0, 0, true);
            }
            notification.setContentTitle(texto);
            notification.setContentText(getApplicationContext().getString(R.string.stop_op));
            bigTextStyle.setSummaryText(getApplicationContext().getString(R.string.stop_op));
        }
        bigTextStyle.bigText(task.getName() + " ->" + task.state.label);
        notification.setStyle(bigTextStyle);

        // From API 29 the foreground info carries a service type, and data sync is declared there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            setForegroundAsync(new ForegroundInfo(notificationId, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
        else
            setForegroundAsync(new ForegroundInfo(notificationId, notification.build()));

    }

    /**
     * progress is a percentage of 100; only the bar changes, so titles stay as the last
     * updateNotification set them.
     */
    @Override
    public void onProgress(int progress) {
        if (notification != null) {
            notification.setProgress(100, progress, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                setForegroundAsync(new ForegroundInfo(notificationId, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            else
                setForegroundAsync(new ForegroundInfo(notificationId, notification.build()));
        }
    }

    /**
     * Called by WorkManager when this work is cancelled, e.g. by the notification action;
     * CANCELLED is set before the downloader is stopped, so methods checking state after a
     * download returns delete the partial file.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        if (task != null)
            task.state = TaskState.CANCELLED;
        // 1) Parar descarga
        if (downloader != null)
            downloader.cancel();
        // 2) Parar descomprima
        if (unzipper != null)
            unzipper.cancel();
        updateNotification();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // A missing url fails the work before the receiver is registered, so the finally block is
        // never reached without registration.
        Data data = getInputData();
        String url = data.getString("url");
        if (url == null)
            return ListenableWorker.Result.failure();
        // Registrar el broadcast
        IntentFilter filter = new IntentFilter(getId().toString());

        // The flag argument is only available from API 33; NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, filter);
        }

        // The finally block unregisters the receiver even when a job method throws.
        try {
        // An ordinal lookup, not a search by DownloadType.code.
        DownloadType tipo = DownloadType.values()[data.getInt("tipo", 0)];
        String name = data.getString("name");
        String folder = data.getString("folder");
        // 1) Descargar el fichero
        task = createTask(name, url, tipo, folder);
        switch (task.type) {
            case CAPA:
                downloadAndOpen(url, false, false);
                break;
            case TRACK:
                downloadAndOpen(url, true, false);
                break;
            case TRACK_INTERNO:
                downloadAndOpen(url, true, true);
                break;
            case TEMA:
                // Styles are stored as downloaded, without extraction.
                downloadFile(url, new File(Aplicacion.instance.settings.stylesDir), false, false);
                break;
            case MAPA:
                // Maps go to the given folder or the maps folder by default and wait on the
                // Wi-Fi-only check.
                String destDir = (folder == null) ? Aplicacion.instance.settings.mapsDir : folder;
                downloadWhenAllowed(url, new File(destDir));
                break;
            case DEM:
                // Elevation data is extracted with overwrite, and the elevation provider is
                // reinitialized afterwards whatever the download outcome.
                downloadFile(url, new File(Aplicacion.instance.settings.demDir), true, true);
                CompositeElevationProvider.getDefault().reinitialize();
                break;
            case CURSOR:
                downloadFile(url, new File(Aplicacion.instance.settings.cursorDir), true, true);
                break;
            case GRAPHHOPPER:
                downloadGraphHopper(url);
                break;
            case AYUDA:
                downloadFile(url, new File(Aplicacion.instance.getFilesDir(), ".help"), true, false);
                break;
            case MUEVE:
                // Moves extract zip files unless the target folder is the styles folder.
                moveFromUri(url, folder, !Aplicacion.instance.settings.stylesDir.equals(folder));
                break;
            case WEAR_UP_MAP:
                sendFileToWear(url);
                break;
            case MAPAS_ON:
                downloadOnlineMapSource(url, data.getBoolean("keep", false));
                break;
            case PROFILE:
                downloadMapFile(url, data.getBoolean("append", false));
                break;
            case GENERIC:
                // Without a folder nothing happens and the task stays INIT.
                if (folder != null) {
                    downloadFile(url, new File(folder), true, false);
                }
                break;
        }
        } finally {
            //Desregistrar el broadcast
            getApplicationContext().unregisterReceiver(receiver);
        }
        // Success is returned even when the task ended in ERROR; outcome reaches the user only
        // through the notification and messages.
        return ListenableWorker.Result.success();
    }

    /**
     * Each code equals its ordinal, which doWork relies on when it indexes values(); reordering or
     * inserting entries changes which type an already enqueued index selects.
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
        TRACK_INTERNO(9),
        MUEVE_UNZIP(10),
        WEAR_UP_MAP(11),
        MAPAS_ON(12),
        PROFILE(13),
        GENERIC(14);
        public final int code;

        DownloadType(int code) {
            this.code = code;
        }
    }

    /**
     * Labels are read once, when the enum is first loaded, so they follow the language at that
     * moment and need the application instance to exist by then.
     */
    public enum TaskState {
        INIT(Aplicacion.instance.getString(R.string.pending)),
        DOWNLOADING(Aplicacion.instance.getString(R.string.downloading)),
        MOVING(Aplicacion.instance.getString(R.string.moving)),
        UNZIP(Aplicacion.instance.getString(R.string.unzip)),
        ERROR(Aplicacion.instance.getString(R.string.error)),
        DOWNLOADED(Aplicacion.instance.getString(R.string.done)),
        CANCELLED(Aplicacion.instance.getString(R.string.cancelled_5));

        public final String label;

        TaskState(String label) {
            this.label = label;
        }
    }

    /**
     * One per worker run; state starts at INIT and name can be replaced later, as moveFromUri does
     * with the source's display name.
     */
    public static class DownloadTask {
        public final String tag = "";
        public final String folder;
        public final String url;
        public final DownloadType type;
        public String name;
        public TaskState state = TaskState.INIT;

        public DownloadTask(String name, DownloadType type, String url, String folder) {
            super();
            this.folder = folder;
            this.name = name;
            this.url = url;
            this.type = type;
        }

        public CharSequence getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Opens a Wearable channel to nodeId on a path ending in the file name, registers a callback
     * that unregisters itself when the channel or its output closes, then sends the file. Each
     * Tasks.await blocks the worker's background thread until its step finishes; any failure sets
     * ERROR and removes the callback.
     */
    public final void sendOverChannel(File fileToSend, String nodeId, final Context context) {
        final ChannelClient client = Wearable.getChannelClient(context);
        final ChannelClient.ChannelCallback callback = new ChannelClient.ChannelCallback() {
            @Override
            public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                super.onChannelClosed(channel, closeReason, appSpecificErrorCode);
                client.unregisterChannelCallback(this);
            }

            @Override
            public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                super.onOutputClosed(channel, closeReason, appSpecificErrorCode);
                client.unregisterChannelCallback(this);
            }
        };

        try {
            final ChannelClient.Channel channel = Tasks.await(client.openChannel(nodeId, "/oruxmaps-ws-map/" + fileToSend.getName()));
            Tasks.await(client.registerChannelCallback(channel, callback));
            Tasks.await(client.sendFile(channel, Uri.fromFile(fileToSend)));
        } catch (Exception e) {
            task.state = TaskState.ERROR;
            client.unregisterChannelCallback(callback);
        }
    }
}
