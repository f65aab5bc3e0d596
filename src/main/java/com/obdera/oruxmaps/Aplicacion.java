/*
 * Holds the process-wide state of the app as its Application object: the thread pools, the
 * settings, the event bus, the main-thread handler, the login session and the start-up progress.
 * onCreate runs the setup steps in a fixed order. It then calls primeSettings, which starts
 * parallel start-up tasks on workerPool, joins them, and finally moves state from INICIANDO to
 * INICIADA. The toast helpers hop to the main thread through runOnMainThread and end in
 * showToastInternal, which picks a style from the tipo code. Other code reaches everything here
 * through the static instance, which the constructor assigns.
 */
package com.obdera.oruxmaps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.Widget;
import com.obdera.oruxmaps.wearable.WearableMobileListenerService;
import com.obdera.oruxmaps.workers.BackupsWorker;
import com.obdera.oruxmaps.workers.SicamiSyncWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.free.garminimg.GarminContext;
import org.obrenix.proj4j.Proj4Context;

import unnamed.AppDirectoryDefaults;
import unnamed.AppFolders;
import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.BackupRunner;
import unnamed.BitmapFactoryHelper;
import unnamed.BuildFlags;
import androidx.core.content.ContextCompat;
import unnamed.LocaleContextWrapper;
import unnamed.RideSummary;
import unnamed.CredentialsStore;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import unnamed.DeviceUtils;
import unnamed.CompositeElevationProvider;
import unnamed.EventBus;
import unnamed.EventBusImpl;
import unnamed.EventCallback;
import unnamed.HumiditySensor;
import unnamed.InfoPanel;
import unnamed.InstallationId;
import unnamed.KeyedEvent;
import unnamed.MapLoader2;
import unnamed.MapStyleManager;
import unnamed.MarkerLayer;
import unnamed.NewsChecker;
import unnamed.NotificationChannels;
import unnamed.NotificationEvent;
import unnamed.NotificationHelper;
import unnamed.ProfileUtils;
import unnamed.PrefsMigration;
import unnamed.ProfileManager;
import unnamed.RegexFileObserver;
import unnamed.TemperatureSensorTracker;
import unnamed.ServiceLauncher;
import unnamed.ServiceManager;
import unnamed.SessionRequest;
import unnamed.SettingsLoader;
import unnamed.StorageUtils;
import unnamed.ImageDiskCache;
import unnamed.ToastFactory;
import unnamed.TrackTypes;
import unnamed.Waypoint;

/**
 * Also serves as the WorkManager configuration provider. Most fields are public and shared across
 * the pools' threads without locking, apart from startupLatch, which is volatile.
 */
public class Aplicacion extends MultiDexApplication implements androidx.work.Configuration.Provider {
    /**
     * Assigned in the constructor, before onCreate runs, so static callers and methods such as
     * createNotificationChannels can use it during setup.
     */
    public static Aplicacion instance;
    public static Locale locale;
    public static Locale fallbackLocale;
    public boolean playServicesAvailable;

    /**
     * Wall-clock milliseconds of the last widget refresh. refreshWidgets compares against it to
     * allow at most one unforced refresh every 10 seconds.
     */
    public long lastWidgetUpdate;

    public AppLogger logger;
    public MarkerLayer helper;
    public RegexFileObserver mapFileWatcher, dataFileWatcher;
    public GarminContext garminContext;
    public Proj4Context proj4Context;
    public CompositeElevationProvider demManager;

    public MessageDigest ms;
    /**
     * Starts as INICIANDO and is set to INICIADA only as the very last step of initTask; isStarted
     * reports this.
     */
    public AppState state;

    public PowerManager.WakeLock alarmWakeLock;
    public RideSummary session;
    /**
     * Starts with a count of one. It is volatile because initTask sets it to null on a pool thread
     * while onStartupReady may read it from another thread.
     */
    public volatile CountDownLatch startupLatch;

    public String installationId;
    /**
     * Set by migrateStorage; reported by isStorageMigrationNeeded.
     */
    public boolean b_migracion;
    /**
     * Changed only through setInBackground; while it is true, showNotification returns at once.
     */
    public boolean inBackground;
    public final AppSettings settings = new AppSettings();
    public MapStyleManager mapManager;
    public final EventBus eventBus = new EventBusImpl();
    public final ServiceManager tracker = new ServiceManager();
    public final InfoPanel messenger;
    public MapLoader2 dispatcher;
    public final Handler mainHandler;
    /**
     * A plain HashMap shared through putExtra and removeExtra, with no synchronization of its own.
     */
    public final HashMap extras;
    public String storageDir;

    /**
     * Subscribed in onCreate under NotificationEvent.EVENT only, so the cast matches what that key
     * delivers; each event becomes a showNotification call.
     */
    public final EventCallback eventListener = (event) -> onEvent((NotificationEvent) event);
    public final ExecutorService workerPool;
    public final ExecutorService fixedPool;
    public final ExecutorService backgroundPool;
    /**
     * Holds the last task from primeSettings until that task clears it. awaitPendingInit blocks on
     * it while it is set.
     */
    public Future initTask;


    /**
     * Builds the handler, the executors and the start-up latch before onCreate. The Handler is
     * created on the thread that constructs the Application, and mainHandler posts to that
     * thread's looper.
     */
    public Aplicacion() {
        super();
        extras = new HashMap();
        mainHandler = new Handler();
        messenger = new InfoPanel();
        mapManager = MapStyleManager.getInstance();
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        state = AppState.INICIANDO;
        startupLatch = new CountDownLatch(1);
        dispatcher = new MapLoader2();
        Aplicacion.instance = this;
        int poolCount = Runtime.getRuntime().availableProcessors();
        // Pool sizes follow the core count. With 8 cores, desired is 8 + 4 = 12, so workerPool
        // gets max(8, 12) = 12 threads and backgroundPool gets max(4, 6) = 6. With 4 cores,
        // desired is 6, so the pools get 8 and 4 threads.
        int desiredPoolSize = poolCount + (poolCount / 2);
        workerPool = Executors.newFixedThreadPool(Math.max(8, desiredPoolSize));
        fixedPool = Executors.newFixedThreadPool(3);
        backgroundPool = Executors.newFixedThreadPool(Math.max(4, desiredPoolSize / 2));

        // If SHA-1 is not available, ms stays null, and hashSha1 then returns its input unchanged.
        try {
            ms = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
        }
        // Configured once here with queueing turned off, before any toast helper in this class can
        // run.
        ToastFactory.Builder.getInstance().allowQueue(false).apply();
    }


    // Asegurarse ANTES de cada uso que el context ha sido seteado
    public GarminContext getGarminContext() {
        if (this.garminContext == null)
            this.garminContext = GarminContext.setContext(instance);
        return this.garminContext;
    }


    // Asegurarse ANTES de cada uso que el context ha sido seteado
    public Proj4Context getProj4Context() {
        if (this.proj4Context == null)
            this.proj4Context = Proj4Context.setContext(instance);
        return this.proj4Context;
    }

    /**
     * Starts WearableMobileListenerService only when one of the two companion packages is
     * installed. getPackageInfo throws when a package is absent, and that exception clears the
     * flag. A failure to start the service is ignored.
     */
    public void startWearableServices() {
        boolean isWearSupported = true;
         try {
             getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
         } catch (Exception e) {
            isWearSupported = false;
         }
        // samsung?
        if (!isWearSupported) {
            try {
                getPackageManager().getPackageInfo("com.samsung.android.app.watchmanager", PackageManager.GET_META_DATA);
                isWearSupported = true;
            } catch (Exception e) {
                isWearSupported = false;
            }
        }
        if (isWearSupported) {
            Intent wearableIntent = new Intent(this, WearableMobileListenerService.class);
            try {
                startService(wearableIntent);
            } catch (Exception ignore) {
            }
        }
    }

    public String getStorageDir() {
        return this.storageDir;
    }

    public void setDispatcher(MapLoader2 m) {
        this.dispatcher = m;
    }

    /**
     * Writes through the file log of logger, which stays null until onCreate assigns it.
     * dataFileWatcher also uses this method as its callback, passing the event code, path and file
     * name as depth, tag and message.
     */
    public final void postLog(int deep, String tag, String m) {
        logger.getFileLog().log(deep, tag, m);
    }

    /**
     * Computed on the first call and cached in the field for later calls.
     */
    public String getInstallationId() {
        if (installationId == null)
            installationId = InstallationId.getInstallationId(this);
        return installationId;
    }


    /**
     * Receives the raw event code from mapFileWatcher by way of onMapEvent.
     */
    public final void setMapProgress(int p) {
        this.mapManager.onEvent(p);
    }


    public String getProcessLabel() {
        return InstallationId.getShortInstallationId(this);
    }

    /**
     * Throttled unless force is set. If the last refresh was at t = 0, a call at 8000 ms is
     * skipped and a call at 10001 ms runs. The timestamp is stored before any widgets are looked
     * up, so a call that finds no widgets still starts a new 10-second window. Any exception from
     * the widget manager is swallowed.
     */
    public void refreshWidgets(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - this.lastWidgetUpdate > 10000) {
            this.lastWidgetUpdate = now;
            try {
                // Update Widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                ComponentName thisAppWidget = new ComponentName(this, Widget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    Widget.updateWidgetViews(this);
                }
            } catch (Exception ignore) {
            }
        }
    }

    public ExecutorService getWorkerPool() {
        return workerPool;
    }

    public ExecutorService getFixedPool() {
        return fixedPool;
    }

    public ExecutorService getBackgroundPool() {
        return backgroundPool;
    }


    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Integer percent of the heap limit in use, with the fraction truncated. For example, 96 MB
     * used of a 256 MB limit gives 9600 / 256 = 37. It returns 0 when maxMemory is not positive.
     */
    public long getMemoryUsagePercent() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        return max > 0 ? (used * 100 / max) : 0;
    }


    public RideSummary getSession() {
        return this.session;
    }

    /**
     * Returns the hex form of the SHA-1 digest of the UTF-8 bytes. BigInteger drops leading zero
     * digits, so the result can be shorter than 40 characters. If ms is null or the encoding
     * fails, the plain input is returned.
     */
    public String hashSha1(String password) {
        String out = password;
        try {
            if (ms != null) {
                byte[] sha1hash = ms.digest(password.getBytes("UTF-8"));
                out = new BigInteger(1, sha1hash).toString(16);
            }
        } catch (UnsupportedEncodingException ignore) {
        }
        return out;
    }


    /**
     * Tipo 5 matches no case in showToastInternal, so this shows the plain style.
     */
    public void showMessage(String texto, int duration) {
        postMessage(texto, duration, 5);
    }

    public void showMessage(int id, int duration, int tipo) {
        showToastResourceOnMain(id, duration, tipo);
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Counts only ConnectionResult.SUCCESS as available. onCreate stores the result once in
     * playServicesAvailable, and isPlayServicesAvailable returns that stored value.
     */
    public final boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }


    public boolean isMainThread() {
        return (Thread.currentThread() == getMainLooper().getThread());
    }

    public boolean isStorageMigrationNeeded() {
        return this.b_migracion;
    }

    public boolean isStarted() {
        return this.state == AppState.INICIADA;
    }


    /**
     * Returns true only when settings.SD_ASK is set and StorageUtils.isReady agrees. An exception
     * from either check gives false.
     */
    public final boolean isStorageReady() {


        try {
            // Primero, preguntar si puede usar el almacenamiento
            if (settings.SD_ASK) {
                try {
                    return StorageUtils.isReady(this);
                } catch (Exception e2) {
                }
            }
        } catch (Exception e) {
        }
        return false;

    }


    public final void onEvent(NotificationEvent e) {
        showNotification(e.text, e.bitmap);
    }


    /**
     * Null runnables are ignored. The runnable always goes into the queue, even when the caller is
     * already on the main thread.
     */
    public void postDelayed(Runnable r, long delay) {
        if (r != null)
            mainHandler.postDelayed(r, delay);
    }

    /**
     * Removes any pending posts of the same Runnable instance before posting it again. Repeated
     * calls therefore push the run later, and only the last schedule runs.
     */
    public void repostDelayed(Runnable r, long delay) {
        if (r != null) {
            mainHandler.removeCallbacks(r);
            mainHandler.postDelayed(r, delay);
        }
    }

    /**
     * On the main thread the runnable runs before this returns. From any other thread it is only
     * queued, so the caller cannot assume it has finished.
     */
    public void runOnMainThread(Runnable r) {
        if (r != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();  // Already on main thread, run immediately
            } else {
                mainHandler.post(r);
            }
        }
    }

    public void postToMainThread(Runnable r) {
        if (r != null)
            mainHandler.post(r);
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object removeExtra(String key) {
        return extras.remove(key);
    }

    /**
     * Fills the runtime settings. versionCode keeps its previous value if the package lookup
     * fails, and startPage is reset to 0 on every call.
     */
    public final void loadConfig() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            settings.versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // When BuildFlags.b is set, each "ñ" in the about text is replaced with "ny".
        settings.aboutText = (BuildFlags.b) ? getString(R.string.msg_acercade0).replace("ñ", "ny") : getString(R.string.msg_acercade0);

        // densidad de la pantalla
        settings.density = getResources().getDisplayMetrics().density;

        // INICIALIZA LAS VARIABLES DE FUNCIONAMIENTO
        ProfileUtils.loadFirstTimeFlags(settings);


        settings.startPage = 0;
        settings.humidityState = HumiditySensor.readState();
        settings.sensorAvailable = TemperatureSensorTracker.hasSensor();
        settings.deviceFlags = DeviceUtils.getDeviceFlags();
    }

    public MarkerLayer getHelper() {
        if (this.helper == null) this.helper = new MarkerLayer();
        return helper;
    }

    /**
     * Picks the storage root and records whether storage migration applies. onCreate calls this
     * only on API 30 and above.
     */
    public final void migrateStorage() {
        SharedPreferences sp = ProfileUtils.getDefaultPrefs();

        boolean storageMigrationPending = false;
        // Migration is pending below API 30, and from API 30 on when the app lacks all-files
        // access.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager())
                storageMigrationPending = true;
        } else
            storageMigrationPending = true;

        String folder = null;
        // This is true only when migration is pending and "_a11_mig" was already saved. When
        // migration is pending but not yet recorded and the installation file exists, the whole
        // block below is skipped.
        this.b_migracion = storageMigrationPending && sp.getBoolean("_a11_mig", false);
        boolean missingSetupFile = !InstallationId.hasInstallationFile(this);
        if (this.b_migracion || missingSetupFile) {
            File mediaStorage = getExternalFilesDir(null);
            // The default is the app's external files folder, or the internal files folder when
            // there is none. A saved "ma_fo_ap" value takes precedence. If the chosen volume is
            // not mounted, the internal folder is used instead and saved back.
            folder = (mediaStorage == null) ? getFilesDir().getAbsolutePath() : mediaStorage.getAbsolutePath();
            this.storageDir = folder = sp.getString("ma_fo_ap", folder);
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(folder)))) {
                this.storageDir = folder = getFilesDir().getAbsolutePath();
                sp.edit().putString("ma_fo_ap", folder).apply();
            }

            // Runs on the first recorded migration and whenever the installation file is missing.
            // Example: pending, "_a11_mig" false and the file missing gives b_migracion false at
            // first. The flags and folder are then saved, b_migracion becomes true, the folder
            // settings are reloaded from the current profile, and the folders are removed.
            if (!b_migracion || missingSetupFile) {
                this.b_migracion = true;
                sp.edit().putBoolean("_a11_mig", true).putBoolean("_a11_mig_for", true).putString("ma_fo_ap", folder).apply();
                new SettingsLoader().loadDirs(ProfileUtils.getProfilePrefs(ProfileUtils.getCurrentProfile()));
                AppFolders.removeFolders();
            }
        }
    }

    /**
     * NotificationChannel needs API 26, and onCreate calls this only at that level or above. The
     * method returns early when there is no notification service. Both channels have their sound
     * turned off and share the app name as their title.
     */
    public final void createNotificationChannels() {
        NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        NotificationChannels.ensureCreated();
        NotificationChannel nc = new NotificationChannel("channel_02",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        nc.setDescription(getString(R.string.msg_tracking2));
        nc.setSound(null, null);
        nm.createNotificationChannel(nc);

        NotificationChannels.ensureCreated();
        nc = new NotificationChannel("gen_chan",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        nc.setDescription(getString(R.string.app_name));
        nc.setSound(null, null);
        nm.createNotificationChannel(nc);
    }


    public void setStorageDir(String s) {
        this.storageDir = s;
    }

    /**
     * Requires a non-null session whose title and notes are both non-null and non-empty.
     */
    public boolean hasCredentials() {
        return this.session != null && this.session.title != null &&
                this.session.notes != null &&
                !this.session.title.isEmpty() && !this.session.notes.isEmpty();
    }

    public MapLoader2 getDispatcher() {
        return this.dispatcher;
    }

    /**
     * Only builds the path under the cache folder; this method does not create the directory.
     */
    public File getTempDir() {
        File tmp = new File(getCacheDir(), "temp");
        return tmp;
    }


    /**
     * Reloads the stored session and the profile settings. With clear set, it also refreshes the
     * waypoint and track type registries. It then calls tracker.pauseAll in every case. Start-up
     * task f2 calls it with clear set to false.
     */
    public void reloadSession(boolean clear) {
        this.session = CredentialsStore.load();
        ProfileUtils.loadProfileSettings();
        if (clear) {
            Waypoint.getTypeRegistry().refresh();
            TrackTypes.reload();
        }
        this.tracker.pauseAll();
    }

    /**
     * Keeps the session in memory and also saves it through CredentialsStore.
     */
    public void setSession(RideSummary c) {
        this.session = c;
        CredentialsStore.save(c);
    }

    public final void showToastResource(int id, int duration, int tipo) {
        showToastInternal(getString(id), duration, false, false, tipo);
    }

    public final void showToast(String s, int duration, int tipo) {
        showToastInternal(s, duration, false, false, tipo);
    }

    public final void showToastWithStyle(String s, int duration, int tipo) {
        showToastInternal(s, duration, true, false, tipo);
    }

    public void showErrorMessage(String texto, int duration) {
        postErrorMessage(texto, duration, 5);
    }


    /**
     * Tipo 1 to 4 select info, success, warning and error styles; any other value gives the plain
     * style. Toasts need a thread with a looper, which is why the post and show wrappers go
     * through runOnMainThread. Any failure in show is swallowed.
     */
    public final void showToastInternal(String texto, int duration, boolean styled, boolean centered, int tipo) {
        Toast toast = null;
        switch (tipo) {
            case 1:
                toast = ToastFactory.info(this, texto, duration);
                break;
            case 2:
                toast = ToastFactory.success(this, texto, duration);
                break;
            case 3:
                toast = ToastFactory.warning(this, texto, duration);
                break;
            case 4:
                toast = ToastFactory.error(this, texto, duration);
                break;
            default:
                toast = ToastFactory.plain(this, texto, duration);
                break;

        }

        if (centered)
            toast.setGravity(17, 0, 0);
        try {
            toast.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Goes through showToastWithStyle, while postErrorMessage below goes through showToast; the
     * only difference between them is the styled argument.
     */
    public void postMessage(String texto, int duration, int tipo) {
        runOnMainThread(() -> showToastWithStyle(texto, duration, tipo));
    }

    public void postErrorMessage(String texto, int duration, int tipo) {
        runOnMainThread(() -> showToast(texto, duration, tipo));
    }

    public void showShortToastResource(int id, int duration) {
        showToastResourceOnMain(id, duration, 5);
    }

    /**
     * The one wrapper that shows a centered toast.
     */
    public void postToast(int id, int duration, int tipo) {
        runOnMainThread(() -> showCenteredToastResource(id, duration, tipo));
    }

    public void showToastResourceOnMain(int id, int duration, int tipo) {
        runOnMainThread(() -> showToastResource(id, duration, tipo));
    }

    public final void showCenteredToastResource(int id, int duration, int tipo) {
        showToastInternal(getString(id), duration, true, true, tipo);
    }


    /**
     * Shows only non-empty exception messages, through postErrorMessage with duration 1 and the
     * plain tipo 5. An exception without a message produces no output.
     */
    public final void reportError(Exception e) {
        String s;
        if ((s = e.getMessage()) != null && !s.isEmpty())
            showErrorMessage(s, 1);
    }

    /**
     * The lock is created once and acquired with a 5-second timeout. While it is still held, the
     * call does nothing, so the timeout is not extended.
     */
    public final void acquireWakeLock() {
        if (alarmWakeLock == null) {
            alarmWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(268435482, "myApp:wakeLockAlarms");
        }
        if (!alarmWakeLock.isHeld()) {
            alarmWakeLock.acquire(5000L);
        }
    }

    /**
     * Does nothing while the app is in the background. On API 29 and above it shows a
     * notification. Below that level it opens ActivityMap2 with the "weakup" extra, and
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context rather
     * than from an activity.
     */
    public final void showNotification(String text, Bitmap bitmap) {
        if (inBackground)
            return;
        acquireWakeLock();
        if (Build.VERSION.SDK_INT >= 29) {
            NotificationHelper.show(text, bitmap);
        } else {
            Intent intent = new Intent(this, ActivityMap2.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("weakup", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(this, intent, null);
        }
    }

    /**
     * Submits five tasks to workerPool. f3 loads the elevation provider, f2 handles preferences
     * and the profile when DLOAD is set, and f1 prepares folders and map styles. f4 waits for f3,
     * f2 and f1, then starts services. initTask ends start-up. Each join swallows its own failure,
     * so one failed task does not stop the joins that follow it. f4 and initTask block pool
     * threads while they wait, and workerPool has at least 8 threads, so f1 to f3 still find
     * threads to run on.
     */
    public final void primeSettings(boolean storageReady) {
        if (settings.DLOAD) {
            try {
                AppDirectoryDefaults.setDefaultPreferences();
                PrefsMigration.migratePreferences();
            } catch (Exception e) {
                reportError(e);
            }
        }

        // modelo digital del terreno
        Future<?> f3 = workerPool.submit(() -> {
            eventBus.post(new KeyedEvent(getString(R.string.ini_dem)));
            try {
                demManager = CompositeElevationProvider.getDefault();
            } catch (Exception e) {
                reportError(e);
            }
        });

        Future<?> f2 = workerPool.submit(() -> {
            if (settings.DLOAD) {
                try {
                    eventBus.post(new KeyedEvent(getString(R.string.ini_prefs)));
                    instance.getInstallationId();
                    BackupRunner.runPending();
                    AppDirectoryDefaults.initDirectories(instance.settings.DEFAULT_DIR);
                    ProfileManager.importProfiles(false);
                    AppFolders.installAddon();
                    ImageDiskCache.getShared().clearCache(null);
                    reloadSession(false);
                } catch (Exception e) {
                    reportError(e);
                }
            }
        });


        // datos de ficheros
        Future<?> f1 = workerPool.submit(() -> {
            // On API 30 and above this always runs. Below that, it runs only when
            // WRITE_EXTERNAL_STORAGE has been granted.
            if (Build.VERSION.SDK_INT >= 30 || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
                try {
                    eventBus.post(new KeyedEvent(getString(R.string.ini_files)));
                    AppFolders.prepareFolders();
                    eventBus.post(new KeyedEvent(getString(R.string.ini_mapsforge_t)));
                    MapStyleManager.reloadMapStyles();
                } catch (Exception e) {
                    reportError(e);
                }
            }
        });


        Future<?> f4 = workerPool.submit(() -> {
            try {
                f3.get();
            } catch (Exception e) {
            }
            try {
                f2.get();
            } catch (Exception e) {
            }
            try {
                f1.get();
            } catch (Exception e) {
            }
            try {
                eventBus.post(new KeyedEvent(getString(R.string.ini_services)));
                ServiceLauncher.startServices();
                tracker.restoreServices(storageReady);
            } catch (Exception e) {
                reportError(e);
            }
        });

        // Waits for f1, then for the start-up latch, then for the other tasks, and only after all
        // of them sets the state.
        initTask = workerPool.submit(() -> {
            long t0 = System.currentTimeMillis();
            try {
                f1.get();
            } catch (Exception e) {
            }
            try {
                eventBus.post(new KeyedEvent(getString(R.string.ini_maps, "")));
                logger.setStage(26);
                NewsChecker.checkForNews();
            } catch (Exception e) {
                reportError(e);
            }
            try {
                // The wait uses what is left of a 6-second budget counted from t0. If f1 and the
                // news check took 2500 ms, it waits at most 3500 ms. Once more than 6 seconds have
                // passed, the timeout is not positive and await returns at once.
                startupLatch.await(6000 - (System.currentTimeMillis() - t0), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            // After this, onStartupReady sees null and does nothing, so a late signal after the
            // timeout has no effect.
            startupLatch = null;
            try {
                eventBus.post(new KeyedEvent(getString(R.string.ini_maps, "")));
                logger.setStage(5);
            } catch (Exception e) {
                reportError(e);
            }

            try {
                f3.get();
            } catch (Exception e) {
            }
            try {
                f2.get();
            } catch (Exception e) {
            }
            try {
                f4.get();
            } catch (Exception e) {
            }
            eventBus.post(new KeyedEvent(getString(R.string.ini_services)));
            // Start-up lasts at least 3 seconds. For example, dt = 1200 ms leads to a sleep of
            // 1800 ms.
            long dt = System.currentTimeMillis() - t0;
            if (dt < 3000L) {
                try {
                    Thread.sleep(3000L - dt);
                } catch (Exception e) {
                }
            }
            this.state = AppState.INICIADA;
            initTask = null;
        });

    }

    /**
     * Both watchers must already exist; onCreate creates them before it submits this method to
     * workerPool.
     */
    public final void startFileWatchers() {
        mapFileWatcher.startWatching();
        dataFileWatcher.startWatching();
    }

    @Override
    public void attachBaseContext(Context context) {
        // The base context is wrapped with the locale before the framework attaches it, so
        // resources resolved through this context, including those in onCreate, use that locale.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(context));
    }

    /**
     * The order matters. logger is set before primeSettings because initTask calls
     * logger.setStage. Storage migration runs before the configuration and profile are loaded.
     * awaitStartupSignal runs before primeSettings, so the latch may already be counted down when
     * initTask waits on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The app's process is up: services that feed it (the mock-location replay) run while this holds.
        settings.appRunning = true;
        this.logger = AppLogger.getInstance();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26)
            createNotificationChannels();

        if (sdk > 29) {
            migrateStorage();
        }


        // 24MB cache
        BitmapFactoryHelper.setCacheBytes(24 * 1024 * 1024);

        AndroidGraphicFactory.createInstance(this);

        this.playServicesAvailable = checkPlayServices();
        getGarminContext();
        getProj4Context();

        loadConfig();
        this.session = CredentialsStore.load();

        ProfileUtils.loadProfileSettings();
        // A SessionRequest runs only when the stored session has a negative startTime and
        // credentials are present.
        if (this.session.startTime < 0 && hasCredentials())
            new SessionRequest().execute();


        // Read once here, and the result reaches tracker.restoreServices through primeSettings and
        // f4.
        boolean estorageIsReady = isStorageReady();

        // prepara para que se inicie y cargue el dispatcher
        awaitStartupSignal();

        primeSettings(estorageIsReady);

        eventBus.subscribe(NotificationEvent.EVENT, eventListener);

        BackupsWorker.enqueuePeriodic();

        // Periodic sync is scheduled only when sicamiSyncEnabled is set.
        if (settings.sicamiSyncEnabled) {
            SicamiSyncWorker.schedulePeriodicSync(
                    180,
                    24
            );
        }

        // mapFileWatcher watches settings.routeFolder for .zip and .xml names, and (?si) makes the
        // match case-insensitive. Its events go to onMapEvent. dataFileWatcher watches
        // settings.mapsDir for the listed map file types and logs each event through postLog. Both
        // start watching on a pool thread rather than on the main thread.
        mapFileWatcher = new RegexFileObserver(settings.routeFolder, (event, path, name) -> {
            onMapEvent(event, path, name);
        }, "(?si).*\\.(zip|xml)$");
        dataFileWatcher = new RegexFileObserver(settings.mapsDir, (event, path, name) -> {
            postLog(event, path, name);
        }, "(?si).*\\.(ozf2|pdf|tif|tiff|map|rmap|mbtiles|img)$");
        workerPool.execute(() -> startFileWatchers());

    }

    /**
     * WorkManager starts on its first use with the default configuration, also where no start-up
     * provider ran before onCreate (BackupsWorker is enqueued from there).
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * When BuildFlags.f is off or BuildFlags.d is on, the latch is released at once, so initTask
     * does not wait on it. Otherwise the dispatcher starts loading and calls onStartupReady when
     * done. If starting fails, the error is reported and initTask waits out its 6-second budget
     * instead.
     */
    public final void awaitStartupSignal() {
        if (!BuildFlags.f || BuildFlags.d) {
            startupLatch.countDown();
            return;
        }
        try {
            this.dispatcher.startLoading(Aplicacion.this, () -> onStartupReady());
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Blocks the caller until initTask ends. Because initTask runs for at least 3 seconds, a call
     * made early in start-up can block that long. Any failure or interruption is ignored.
     */
    public void awaitPendingInit() {
        if (initTask != null) {
            try {
                initTask.get(); // Blocks until initialization completes
            } catch (Exception e) {
                // ignored - best effort
            }
        }
    }

    public final void onStartupReady() {
        // Copied to a local first, because initTask can set the field to null between the null
        // check and the countDown call.
        CountDownLatch latch = startupLatch;
        if (latch != null)
            latch.countDown();
    }

    @Override
    public void onTrimMemory(int level) {
        // The bitmap cache trims itself at the given level before the framework's own handling
        // runs.
        BitmapFactoryHelper.trimMemory(level);
        super.onTrimMemory(level);
    }

    public final void onMapEvent(int event, String path, String name) {
        // Only the event code is forwarded.
        setMapProgress(event);
    }

    /**
     * The app moves only from INICIANDO to INICIADA, in initTask; nothing shown here sets it back.
     */
    public enum AppState {
        INICIANDO, INICIADA
    }
}
