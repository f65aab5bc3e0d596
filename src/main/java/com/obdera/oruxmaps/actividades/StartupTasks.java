/*
 * Static helpers that build Runnables for start-up work and for follow-up work on an activity. The
 * wrappers hold the activity through a WeakReference, so the Runnable does not keep it alive.
 * After the background step, they post the command to the activity only if it still exists.
 * runStartup clears a shared cache, reinitializes the default elevation provider and prunes the
 * shared image disk cache.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;

import unnamed.DistanceCalc;
import unnamed.ActivityNav;
import unnamed.ImageDiskCache;
import unnamed.Track;
import unnamed.CompositeElevationProvider;
import unnamed.RouteTracker;
import unnamed.AppFolders;
import unnamed.FileUtils;

public abstract class StartupTasks {
    public static Runnable createStartupTask() {
        return () -> runStartup();
    }

    static public void runStartup() {
        FileUtils.clearSharedCache();
        CompositeElevationProvider.getDefault().reinitialize();
        ImageDiskCache.getShared().evictOldFiles();
        ImageDiskCache.getShared().trimExpired();
    }

    static public void runOnActivity(WeakReference weakReference, Runnable command) {
        ImageDiskCache.getShared().clearAll();
        // The activity may have been collected while the work ran; in that case the command is
        // dropped.
        MiSherlockFragmentActivity.UiThreadRunner actividad = (MiSherlockFragmentActivity.UiThreadRunner) weakReference.get();
        if (actividad != null) {
            actividad.postRunnable(command);
        }

    }

    static public void runOnActivityAfterLoad(WeakReference weakReference, Runnable command) {
        // The session reload and the cache clear both run before the command is posted.
        Aplicacion.instance.reloadSession(true);
        ImageDiskCache.getShared().clearCache(null);
        MiSherlockFragmentActivity.UiThreadRunner actividad = (MiSherlockFragmentActivity.UiThreadRunner) weakReference.get();
        if (actividad != null) {
            actividad.postRunnable(command);
        }

    }

    static public void launchActivity(MiSherlockFragmentActivity.UiThreadRunner actividad) {
        ActivityNav.launch((MiSherlockFragmentActivity) actividad);
    }

    static public void initMapDatabase(WeakReference weakReference) {
        try {
            AppFolders.prepareFolders();
            Aplicacion.instance.logger.reload(31);
        } catch (Exception e) {
            // On failure an error toast is shown, but the activity is still launched below.
            Aplicacion.instance.showToastResourceOnMain(R.string.err_mapdbinit, 1, 3);
        }
        MiSherlockFragmentActivity.UiThreadRunner actividad = (MiSherlockFragmentActivity.UiThreadRunner) weakReference.get();
        if (actividad != null) {
            actividad.postRunnable(() -> launchActivity(actividad));
        }
    }

    static public void showDistance(double xant, double yant, double xpos, double ypos) {
        Track ruta = RouteTracker.getInstance().getCurrentRoute();
        // Nothing is shown without a current route. The first result of the distance computation
        // is scaled by distanceFactor and formatted with two decimals and the unit, so 1.2345
        // becomes 1.23.
        if (ruta != null)
            Aplicacion.instance.postErrorMessage(String.format(Aplicacion.fallbackLocale, "%s: %.2f %s",
                    Aplicacion.instance.getString(R.string.dist),
                    DistanceCalc.compute(ruta, xant, yant, xpos, ypos, false, true)[0] * Aplicacion.instance.settings.distanceFactor,
                    Aplicacion.instance.settings.distanceUnit),
                    1,
                    4);
    }

    public static Runnable wrapInActivity(MiSherlockFragmentActivity.UiThreadRunner actividad, Runnable command) {
        try {
            // Looper.prepare throws if the current thread already has a Looper; the empty catch
            // lets the wrapper still be built on such a thread.
            Looper.prepare();
        }catch (Exception e) {};
        WeakReference weakReference = new WeakReference(actividad);
        return () -> runOnActivity(weakReference, command);
    }

    public static Runnable wrapInActivityAfterLoad(MiSherlockFragmentActivity.UiThreadRunner actividad, Runnable command) {
        try {
            Looper.prepare();
        }catch (Exception e) {};
        WeakReference weakReference = new WeakReference(actividad);
        return () -> runOnActivityAfterLoad(weakReference, command);
    }

    public static Runnable wrapInitMapDatabase(MiSherlockFragmentActivity.UiThreadRunner actividad) {
        WeakReference weakReference = new WeakReference(actividad);
        // Unlike the other two wrappers, this one does not prepare a Looper.
        return () -> initMapDatabase(weakReference);
    }

    public static Runnable wrapShowDistance(double xant, double yant, double xpos, double ypos) {
        return () -> {showDistance(xant, yant, xpos, ypos);};
    }

}
