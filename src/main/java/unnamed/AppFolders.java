/*
 * Prepares and checks the app's storage. prepareFolders builds the folder tree under the storage
 * root and seeds bundled assets. removeFolders creates the folders named in settings.
 * reportMissingFolders, called directly or through checkFoldersAsync on the worker pool, lists
 * every configured folder that cannot be written and passes the list to showDialog. backupDatabase
 * keeps two rotating copies of the track database beside it, and installAddon replaces the map
 * addon folder with a freshly unzipped bundled archive. All methods are static and read paths from
 * the shared Aplicacion.instance and its settings, so both must be set up before any call.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AppFolders {

    /**
     * force bypasses only the age limit: with backupMaxAgeDays at 0, or with no database file,
     * nothing is copied even when force is true.
     */
    public static void backupDatabase(boolean force) {

        File dbSource = new File(
                Aplicacion.instance.getStorageDir() + AppConstants.tracksDir,
                "oruxmapstracks.db");

        if (Aplicacion.instance.settings.backupMaxAgeDays == 0
                || !dbSource.exists()) {
            return;
        }

        // There are two backup slots beside the database, and each run overwrites only the older
        // one, so the newer copy survives while the other is being rewritten.
        File dbBackup = new File(
                Aplicacion.instance.getStorageDir() + AppConstants.tracksDir,
                "oruxmapstracks.db" + ".backup");
        File dbBackup2 = new File(
                Aplicacion.instance.getStorageDir() + AppConstants.tracksDir,
                "oruxmapstracks.db" + ".backup2");

        if (dbBackup.exists()) {
            // The newer slot decides the age test. On equal times, as right after both slots are
            // created empty, dbBackup counts as newest, so dbBackup2 is the first slot filled.
            File lastBackup = dbBackup.lastModified() >= dbBackup2
                    .lastModified() ? dbBackup : dbBackup2;
            File victim = lastBackup == dbBackup ? dbBackup2 : dbBackup;
            // force always copies, and otherwise skipAgeCheck turns
            // the age rule off. With 7 days the limit is 7 * 86400000 = 604800000 ms, computed in
            // long so large day counts cannot overflow int.
            if (force
                    || Aplicacion.instance.settings.skipAgeCheck
                    || System.currentTimeMillis()
                            - lastBackup.lastModified() > (long) Aplicacion.instance.settings.backupMaxAgeDays * 86400000L) {
                // The older slot is deleted and then rewritten from the live database in 128 KiB
                // chunks.
                victim.delete();
                byte[] buffer = new byte[131072];
                TrackDatabase localdb = TrackDatabase.getInstance();
                // Holds the TrackDatabase singleton's monitor for the whole copy, so code that
                // synchronizes on the same instance cannot run during it.
                synchronized (localdb) {
                    try (FileOutputStream fileOut = new FileOutputStream(victim);
                            FileInputStream fileIn = new FileInputStream(dbSource)) {
                        int actual;
                        while ((actual = fileIn.read(buffer)) >= 0) {
                            fileOut.write(buffer, 0, actual);
                        }
                    } catch (Exception e) {
                        // A failed copy is only logged: the victim slot may be partly written or
                        // absent, while the newer slot is left untouched.
                        Log.e("oruxmaps-->", "error backup");
                    }
                }
            }
        } else {
            // With no first slot, both slots are created empty and no copy is made. Because the
            // fresh files are dated now, the next calls skip copying until the age limit passes,
            // unless force or skipAgeCheck is set.
            try {
                dbBackup.createNewFile();
                dbBackup2.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    public static void checkFoldersAsync() {
        // Runs the check on the worker pool, so the storage probes and the dialog start happen on
        // a worker thread and not on the caller's thread.
        Aplicacion.instance.getWorkerPool().execute(AppFolders::reportMissingFolders);
    }

    /**
     * Creates every configured folder through SafFileHelper. extraDir is the only one checked for
     * null; a null value in any other path makes new File throw.
     */
    public static void removeFolders() {
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.tracksDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.overlaysDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.demDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.tvStylesDir));
        if (Aplicacion.instance.settings.extraDir != null) {
            SafFileHelper.createDirectories(Aplicacion.instance,
                    new File(Aplicacion.instance.settings.extraDir));
        }
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.mapsDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.offlineDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.geocacheIndexDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.tempDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.cachesDir));
        SafFileHelper.createDirectories(Aplicacion.instance,
                new File(Aplicacion.instance.settings.thumbsDir));
    }

    public static void installAddon() {
        // The addon folder is in app-private storage and is wiped first, so files from an earlier
        // addon never mix with the new one.
        File mapAddonDir = new File(Aplicacion.instance.getFilesDir(),
                "map_addons");
        SafFileHelper.deleteRecursive(Aplicacion.instance, mapAddonDir, true);
        // exists() covers the case where the delete left the folder in place; if the folder can be
        // neither kept nor created, nothing is installed.
        if (mapAddonDir.exists() || mapAddonDir.mkdirs()) {
            try {
                File file = new File(mapAddonDir, "addon.zip");
                FileUtils.copyFromAssets("addon.zip", file.getAbsolutePath());
                // Unzips into the folder that holds the archive and then deletes the archive. An
                // IOException skips the deletion, so the zip can be left behind.
                new Unzipper().unzip(file.getAbsolutePath(), file.getParent(),
                        true);
                file.delete();
            } catch (IOException ignored) {
            }
        }
    }

    public static void reportMissingFolders() {
        // Collects one entry per unwritable folder: a newline, the localized label, a colon and
        // the path. For example, if only the tracks folder fails, the text is a newline, the
        // tracks label, a colon and tracksDir, and then one closing newline.
        StringBuilder temp = new StringBuilder();

        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.mapsDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.pref_mapas))
                    .append(": ")
                    .append(Aplicacion.instance.settings.mapsDir);
        }
        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.tracksDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.pref_tracks))
                    .append(": ")
                    .append(Aplicacion.instance.settings.tracksDir);
        }
        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.demDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.dc_dem))
                    .append(": ")
                    .append(Aplicacion.instance.settings.demDir);
        }
        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.tvStylesDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.pref_app_tv_styles2))
                    .append(": ")
                    .append(Aplicacion.instance.settings.tvStylesDir);
        }
        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.cachesDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.menu_geocache))
                    .append(": ")
                    .append(Aplicacion.instance.settings.cachesDir);
        }
        if (!SafFileHelper.canCreateIn(Aplicacion.instance,
                new File(Aplicacion.instance.settings.overlaysDir))) {
            temp.append('\n')
                    .append(Aplicacion.instance.getString(R.string.pref_app_tv_pathover))
                    .append(": ")
                    .append(Aplicacion.instance.settings.overlaysDir);
        }

        // The dialog opens only when at least one of the six checks failed; the appended newline
        // ends the last entry.
        if (temp.length() > 0) {
            showDialog(temp.append('\n').toString());
        }
    }

    /**
     * Used as a filename filter. The dir argument is ignored and only the exact theme archive name
     * matches, so other zip files are kept.
     */
    public static boolean isVtmArchive(File dir, String name) {
        return name.equals("OruxMapsGP.vtm.zip");
    }

    public static void showDialog(String folders) {
        Intent dialog = new Intent(Aplicacion.instance, ActivityDialog.class);
        // These extras choose the dialog and carry the folder text; the key names and the value 4
        // must match what ActivityDialog reads.
        dialog.putExtra("dialogo", 4);
        dialog.putExtra("folders", folders);
        // Needed because the activity is started from the application context and not from an
        // Activity.
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Aplicacion.instance.startActivity(dialog);
    }

    /**
     * Builds the storage tree under getStorageDir, seeds bundled assets on first use and deletes
     * stale folders. It runs inside the app's own initialisation (which waits for it), so it must
     * not wait for that initialisation itself.
     */
    public static void prepareFolders() {
        String base = Aplicacion.instance.getStorageDir();
        // Scratch folder for shared files in the app cache. It is created on each call when
        // missing and does not depend on the storage root.
        File tempSharedDir = new File(Aplicacion.instance.getCacheDir(), "shared/");
        if (!tempSharedDir.exists()) tempSharedDir.mkdirs();

        // map sources
        File file = new File(base, AppConstants.mapFilesDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File onlinemapsources = new File(file, "onlinemapsources.xml");
        // no need to do anything if file exists
        if (!onlinemapsources.exists()) {
            // The source list acts as the first-run marker. The build flag decides whether a
            // bundled map file is seeded or the world base map folder is seeded.
            if (BuildFlags.spainBuild) {
                File spainMapFile = new File(file, "Espana.mbtiles");
                if (!spainMapFile.exists()) {
                    try {
                        FileUtils.copyFromAssets(spainMapFile.getName(),
                                file.getAbsolutePath() + File.separator + spainMapFile.getName());
                    } catch (IOException ignore) {
                    }
                }
            } else {
                File world = new File(file, "world");
                // mkdir returns true only when it creates the folder, so the two world assets are
                // copied once and never over an existing world folder.
                if (world.mkdir()) {
                    try {
                        FileUtils.copyFromAssets("OruxMapsImages.db",
                                world.getAbsolutePath() + File.separator + "OruxMapsImages.db");
                        FileUtils.copyFromAssets("world.otrk2.xml",
                                world.getAbsolutePath() + File.separator + "world.otrk2.xml");
                    } catch (IOException ignore) {
                    }
                }
            }

            // Default sources are loaded first and the xml is copied last. If a first run stops
            // before the xml exists, the next call repeats the whole seeding; a failed copy has
            // the same effect.
            MapDatabase.loadDefaultSources(null);
            try {
                FileUtils.copyFromAssets("onlinemapsources.mp3",
                        file.getAbsolutePath() + File.separator + "onlinemapsources.xml");
            } catch (IOException ignored) {
            }


        }
        File orux_intents = new File(file, "orux_intents2.txt");
        if (!orux_intents.exists()) {
            try {
                FileUtils.copyFromAssets("intents_orux.txt",
                        file.getAbsolutePath() + File.separator + "orux_intents2.txt");
                // A freshly copied intents file is imported at once; an existing file is imported
                // again only when forceRefresh is set.
                IntentRegistry.importIntents(orux_intents.getAbsolutePath(), false);

            } catch (IOException ignored) {
            }
        } else {
            if (Aplicacion.instance.settings.forceRefresh) {
                IntentRegistry.importIntents(orux_intents.getAbsolutePath(), false);
            }
        }
        File customonlinemaps = new File(file, "customonlinemaps");
        if (!customonlinemaps.exists()) {
            customonlinemaps.mkdir();
        }
        File wms_services = new File(file, "wms_services.xml");
        if (!wms_services.exists()) {
            try {
                FileUtils.copyFromAssets("wms_services.xml",
                        file.getAbsolutePath() + File.separator + "wms_services.xml");
            } catch (IOException ignored) {
            }
        }
        // When storage migration is pending and a second external files path exists at index 1,
        // the maps folder is also created there; with a single path this step is skipped.
        if (Aplicacion.instance.isStorageMigrationNeeded()) {
            String[] storagePaths = SafFileHelper.getExternalFilesDirPaths(Aplicacion.instance);
            if (storagePaths.length > 1) {
                file = new File(storagePaths[1], AppConstants.mapFilesDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
        // track repository
        File tracksRep = new File(base, AppConstants.tracksDir);
        if (!tracksRep.exists()) {
            tracksRep.mkdirs();
        }
        File backupRep = new File(base, AppConstants.backupDir);
        if (!backupRep.exists()) {
            backupRep.mkdirs();
        }
        File offlineRep = new File(base, AppConstants.offlineMapsDir);
        if (!offlineRep.exists()) {
            offlineRep.mkdirs();
        }
        // vtm repo
        File vtmRep = new File(base, AppConstants.vtmDir);
        if (!vtmRep.exists()) {
            vtmRep.mkdirs();
        }
        File vtmTheme = new File(vtmRep, "OruxMapsGP.vtm.zip");
        // The theme archive is replaced when forceRefresh is set or the file is missing. Matching
        // old copies are deleted first, and listFiles returns null if the folder cannot be listed.
        if (Aplicacion.instance.settings.forceRefresh || !vtmTheme.exists()) {
            File[] oldThemes = vtmRep.listFiles(AppFolders::isVtmArchive);
            if (oldThemes != null) {
                for (File zipFile : oldThemes) {
                    zipFile.delete();
                }
            }
            try {
                FileUtils.copyFromAssets("OruxMapsGP.vtm.zip", vtmTheme.getAbsolutePath());
            } catch (IOException ignored) {
            }
        }
        File gpxRep = new File(base, AppConstants.gpxDir);
        if (!gpxRep.exists()) {
            gpxRep.mkdirs();
        }

        // Three leftover folders under the root are deleted recursively when present.
        file = new File(base, AppConstants.obsoleteDir);
        if (file.exists()) {
            SafFileHelper.deleteRecursive(Aplicacion.instance, file, true);
        }
        file = new File(base, AppConstants.staleDir);
        if (file.exists()) {
            SafFileHelper.deleteRecursive(Aplicacion.instance, file, true);
        }
        file = new File(base, AppConstants.leftoverDir);
        if (file.exists()) {
            SafFileHelper.deleteRecursive(Aplicacion.instance, file, true);
        }

        // This path is built by string concatenation, so it lands inside the maps folder only if
        // mapFilesDir ends with a separator.
        file = new File(base, AppConstants.mapFilesDir + "OruxMapsCacheImages.db");
        if (file.exists()) {
            SafFileHelper.deleteFile(Aplicacion.instance, file);
        }


        File CacheRep = new File(base, AppConstants.cacheDir);
        if (!CacheRep.exists()) {
            CacheRep.mkdirs();
        }
        // customs wpts directory
        File customwptsRep = new File(base, AppConstants.customWaypointsDir);
        if (!customwptsRep.exists()) {
            customwptsRep.mkdirs();
        }
        // This seed file goes into settings.dataDir, not under the storage root. It is copied only
        // when absent, so edits made to it are kept.
        File customwpts = new File(Aplicacion.instance.settings.dataDir, "customwpts.txt");
        if (!customwpts.exists()) {
            try {
                FileUtils.copyFromAssets("customwpts.txt", customwpts.getAbsolutePath());
            } catch (IOException ignored) {
            }
        }
        File wptRep = new File(base, AppConstants.waypointsDir);
        if (!wptRep.exists()) {
            wptRep.mkdirs();
        }
        // Geocache directory
        File geocacheRep = new File(Aplicacion.instance.settings.cachesDir);
        if (!geocacheRep.exists()) {
            geocacheRep.mkdirs();
        }
        file = new File(Aplicacion.instance.settings.geocacheIndexDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Offline cleanup runs last, after every folder above has been created.
        OfflineCleanup.run();
    }
}
