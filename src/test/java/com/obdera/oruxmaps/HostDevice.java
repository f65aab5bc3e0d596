package com.obdera.oruxmaps;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.WatchService;

/**
 * The device Robolectric plays before the Application starts: it has mounted primary external storage, as a
 * phone has (Robolectric's default device has none, and Environment.isExternalStorageManager() fails on it).
 * The previous test's app process ends first: its folder watchers are closed, as the system closes a dead
 * process's inotify handles (Robolectric's FileObserver keeps one per watcher open otherwise, and the machine's
 * limit of them runs out over a long test run), and the folders its FileProvider shared are forgotten.
 * What lives once per process goes with it: Glide, and the tile folder the tile cache found for that app
 * (each test's app has its own cache folder; the cache's writer always reads the current app's).
 */
public class HostDevice implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test's app has its own data folder: the profiles folder found for an earlier test is forgotten.
        unnamed.ProfileUtils.prefsDir = null;
        endPreviousProcess();
        forgetSharedPaths();
    }

    /** Glide is torn down and the tile cache forgets the previous app's tile folder. */
    private static void endProcessSingletons(ClassLoader loader) {
        try {
            Class.forName("com.bumptech.glide.Glide", false, loader).getMethod("tearDown").invoke(null);
            Object tileCache = Class.forName("unnamed.TileCache", false, loader).getMethod("getInstance").invoke(null);
            tileCache.getClass().getField("tilesDir").set(tileCache, null);
        } catch (Exception e) {
            System.err.println("host: previous app's Glide or tile folder not dropped: " + e);
        }
    }

    /** FileProvider keeps the folders it shares per process: the previous test's app folders go with it. */
    private static void forgetSharedPaths() {
        try {
            Field cache = Class.forName("androidx.core.content.FileProvider", false, Thread.currentThread().getContextClassLoader())
                    .getDeclaredField("sCache");
            cache.setAccessible(true);
            Object paths = cache.get(null);
            synchronized (paths) {
                ((java.util.Map<?, ?>) paths).clear();
            }
        } catch (Exception e) {
            System.err.println("host: previous app's shared paths not forgotten: " + e);
        }
    }

    private static void endPreviousProcess() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> app = Class.forName("com.obdera.oruxmaps.Aplicacion", false, loader);
            Object previous = app.getField("instance").get(null);
            if (previous == null) return;
            endProcessSingletons(loader);
            Class<?> shadow = Class.forName("org.robolectric.shadows.ShadowFileObserver", false, loader);
            Field watchService = shadow.getDeclaredField("watchService");
            watchService.setAccessible(true);
            Class<?> extractor = Class.forName("org.robolectric.shadow.api.Shadow", false, loader);
            for (String name : new String[]{"mapFileWatcher", "dataFileWatcher"}) {
                Object observer = app.getField(name).get(previous);
                if (observer == null) continue;
                observer.getClass().getMethod("stopWatching").invoke(observer);
                Object s = extractor.getMethod("extract", Object.class).invoke(null, observer);
                ((WatchService) watchService.get(s)).close();
            }
        } catch (Exception e) {
            System.err.println("host: previous app's watchers not closed: " + e);
        }
    }
}
