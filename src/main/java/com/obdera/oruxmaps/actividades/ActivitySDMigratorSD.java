/*
 * Moves the app's data folders to another storage root picked from the external roots, then offers
 * to delete the copied originals. migrateTo turns down the current storage folder and records
 * selectedPath. It then either shows migration state 2 or starts the migration, depending on tree
 * access. getMigrationItems builds its destinations from selectedPath, so migrateTo must set that
 * field first. Each MoveTask pairs a source folder with a file-name regex and a callback that
 * points the matching settings field at the new folder. onMigrationComplete gets those items back
 * and can hand them to a background deletion.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.view.View;

import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.DialogWrapper;
import unnamed.MessageDialogFragment;
import unnamed.AppRestarter;
import unnamed.SafFileHelper;

public class ActivitySDMigratorSD extends ActivitySDMigrator {

    @Override
    public void prepareUi() {
        setActionBarNoBack(getString(R.string.sd_mig));
    }

    @Override
    public void migrateTo(String path) {

        // Both sides are turned into absolute paths, so a relative path naming the current storage
        // folder is still caught. In that case selectedPath stays as it was.
        if (new File(path).getAbsolutePath().equals(new File(aplicacion.getStorageDir()).getAbsolutePath())) {
            safeToast(R.string.err_already_sd);
            return;
        }

        selectedPath = path;

        // The copy starts only when a tree URI has been granted and SafFileHelper reports the
        // target as creatable. Otherwise state 2 is shown and nothing is copied yet.
        if (treeUri == null || !SafFileHelper.canCreateIn(this, new File(path)))
            showMigrationState(2, null);
        else
            startMigration();
    }

    @Override
    public void finalizeMigration() {

    }

    @Override
    public void showHelp() {
        MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.info_migrator, false)
                .showDialog(getSupportFragmentManager(), "info", true);
    }

    @Override
    public void onMigrationComplete(Object extra) {
        // The cast takes extra to be the list of MigrationItem built for this run; any other type
        // throws ClassCastException here.
        ArrayList migrationInfo=(ArrayList)extra;
        // Not cancelable, so one of the two buttons must be pressed. Each leads to
        // AppRestarter.restart.
        new DialogWrapper.DialogBuilder(this)
                .setMessage(getString(R.string.success_migration)+" "+getString(R.string.success_migration2))
                .setPositiveButton(getString(R.string.yes), (Dialog_, id_) -> onConfirmDelete(migrationInfo, Dialog_, id_))
                .setNegativeButton(getString(R.string.no), (Dialog_, id_) -> onCancelDelete(Dialog_, id_))
                .setTheme(2).setCancelable(false)
                .create().show();
    }

    @Override
    public String[] getStorageRoots() {
        return SafFileHelper.getExternalRootPaths(aplicacion);
    }

    /**
     * The dialog arguments are ignored; only the item list matters.
     */
    public final void onConfirmDelete(ArrayList<MigrationItem> migrationinfo,DialogInterface arg0, int arg1) {
        deleteInBackground(migrationinfo);
    }

    public final void onCancelDelete(DialogInterface arg0, int arg1) {
        AppRestarter.restart(aplicacion);
    }

    public final void deleteInBackground(final ArrayList<MigrationItem> migrationinfo) {
        // The progress dialog is shown on the UI thread before the work is handed to the worker
        // pool; deleteFiles dismisses it when done.
        displayProgressDialog(getString(R.string.deleting),null,false);
        aplicacion.getWorkerPool().execute(()->deleteFiles(migrationinfo));
    }

    /**
     * Runs on a worker thread. It deletes every copied source path of every item and does not
     * check the result of each delete. It then switches back to the UI thread to restart.
     */
    public final void deleteFiles(ArrayList<MigrationItem> migrationinfo){
        for (MigrationItem item:migrationinfo){
            for (String s:item.getCopiedSources()){
                SafFileHelper.deleteFile(aplicacion,new File(s));
            }
        }
        dismissProgressDialog();
        runOnUiThread(this::finishDeletion);
    }


    public final void finishDeletion() {
        AppRestarter.restart(aplicacion);
    }

    @Override
    public void maybelater(View v) {
        // Leaves without migrating and without changing any setting.
        finish();
    }

    @Override
    public ArrayList getMigrationItems() {
        ArrayList<MigrationItem> migrationinfo=new ArrayList<>();

        // The trailing separator matters for later prefix swaps. For example, if selectedPath is
        // "/sd", the maps destination becomes "/sd/" plus MAPS_DIR plus "/", and setPoiDir swaps
        // the old prefix for this one.
        final String t_dest = withTrailingSeparator((new File(selectedPath, AppConstants.MAPS_DIR)).getAbsolutePath());
        // The flags make the match case-insensitive and let "." span line breaks. There is no dot
        // before the suffix group, so "area.map", "x.MBTILES" and "MapsImages.db" all match.
        String onlineMaps = "(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$";
        migrationinfo.add(new MoveTask(aplicacion.settings.mapsDir, t_dest, onlineMaps, "dir_calibration", () -> setPoiDir(t_dest),true));

        final String r_dest = withTrailingSeparator((new File(selectedPath, AppConstants.ROUTES_DIR)).getAbsolutePath());
        String onlineRoutes = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$";
        migrationinfo.add(new MoveTask(aplicacion.settings.routesDir, r_dest, onlineRoutes, "dir_routes", () -> setRoutesDir(r_dest),true));

        final String s_dest = withTrailingSeparator((new File(selectedPath, AppConstants.STYLES_DIR)).getAbsolutePath());
        // Matches every name; the styles, cursor, custom waypoint, photo, routing and app-folder
        // tasks use it.
        String anyExts = ".*";
        migrationinfo.add(new MoveTask(aplicacion.settings.stylesDir, s_dest, anyExts, "dir_styles", () -> setStylesDir(s_dest),true));

        final String d_dest = withTrailingSeparator((new File(selectedPath, AppConstants.DEM_DIR)).getAbsolutePath());
        String demExts = "(?si).*\\.(hdr|dem|hgt)$";
        migrationinfo.add(new MoveTask(aplicacion.settings.demDir, d_dest, demExts, "dir_dem", () -> setDemDir(d_dest),true));

        final String o_dest = withTrailingSeparator((new File(selectedPath, AppConstants.OVERLAYS_DIR)).getAbsolutePath());
        String overExts = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$";
        migrationinfo.add(new MoveTask(aplicacion.settings.overlaysDir, o_dest, overExts, "dir_over", () -> setOverlayDir(o_dest),true));

        final String c_dest = withTrailingSeparator((new File(selectedPath, AppConstants.CACHES_DIR)).getAbsolutePath());
        String cachExts = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$";
        migrationinfo.add(new MoveTask(aplicacion.settings.cachesDir, c_dest, cachExts, "dir_caches", () -> setCachesDir(c_dest),true));

        final String cursor_dest = withTrailingSeparator((new File(selectedPath, AppConstants.CURSOR_DIR)).getAbsolutePath());
        migrationinfo.add(new MoveTask(aplicacion.settings.cursorDir, cursor_dest, anyExts, "dir_cursor", () -> setCursorDir(cursor_dest),true));

        final String wpt_dest = withTrailingSeparator((new File(selectedPath, AppConstants.CUSTOM_WPTS_DIR)).getAbsolutePath());
        migrationinfo.add(new MoveTask(aplicacion.settings.customWptsDir, wpt_dest, anyExts, "dir_customwpts", () -> setCustomWptsDir(wpt_dest),true));

        final String photos_dest = withTrailingSeparator((new File(selectedPath, AppConstants.PHOTOS_DIR)).getAbsolutePath());
        migrationinfo.add(new MoveTask(aplicacion.settings.photosDir, photos_dest, anyExts, "dir_fotos", () -> setPhotosDir(photos_dest),true));

        // When routingDir sits inside a folder named "graphhopper", that parent is moved whole.
        // For example, "/int/graphhopper/spain" moves "/int/graphhopper" to the routing
        // destination.
        final File routingFolder = new File(aplicacion.settings.routingDir);
        if (routingFolder.exists()) {
            File actualRoutingRoot = routingFolder;
            if (routingFolder.getParentFile() != null && routingFolder.getParentFile().getName().equals("graphhopper"))
                actualRoutingRoot = routingFolder.getParentFile();
            final String rt_dest = withTrailingSeparator(new File(selectedPath, AppConstants.ROUTING_DIR).getAbsolutePath());
            final File finalActualRoutingRoot = actualRoutingRoot;
            migrationinfo.add(new MoveTask(actualRoutingRoot.getAbsolutePath(), rt_dest, anyExts, null, () -> replaceRootDir(finalActualRoutingRoot, rt_dest),true));

        } else {
            // Nothing exists to copy, so an empty folder is made under selectedPath and the
            // setting is stored at once. The result of mkdirs is not checked.
            File newRoutingFolder = new File(selectedPath, AppConstants.ROUTING_DIR);
            newRoutingFolder.mkdirs();
            aplicacion.settings.routingDir = newRoutingFolder.getAbsolutePath();
            storeRelocatedPath("dir_r_pa", aplicacion.settings.routingDir);
        }
        final String orux_dest = withTrailingSeparator((new File(selectedPath, AppConstants.APP_DIR)).getAbsolutePath());
        // The app folder under the current storage root is the last task; its callback does
        // nothing, so no setting is repointed for it.
        migrationinfo.add(new MoveTask((new File(aplicacion.getStorageDir(), AppConstants.APP_DIR)).getAbsolutePath(), orux_dest, anyExts, null, () -> doNothing(),true));

        return migrationinfo;
    }

    public final void setPoiDir(String dir) {
        // This must read mapsDir before it is reassigned. For example, with mapsDir "/a/maps/",
        // POI path "/a/maps/p.db" and dir "/sd/maps/", the stored POI path becomes
        // "/sd/maps/p.db".
        if (aplicacion.settings.poiMapPath != null && aplicacion.settings.poiMapPath.startsWith(aplicacion.settings.mapsDir)) {
            aplicacion.settings.poiMapPath = aplicacion.settings.poiMapPath.replace(aplicacion.settings.mapsDir, dir);
            storeRelocatedPath("poi_map", aplicacion.settings.poiMapPath);
        }
        aplicacion.settings.mapsDir = dir;
        // Offline maps are reloaded after mapsDir changes, so the new folder is read.
        aplicacion.logger.offlineMaps.reload(true, true, null);
    }

    public final void setRoutesDir(String dir) {
        aplicacion.settings.routesDir=dir;
    }
    private void setStylesDir(String dir) {
        // updateMapStyles runs while stylesDir still holds the old folder.
        updateMapStyles(dir);
        aplicacion.settings.stylesDir=dir;
    }
    private void setDemDir(String dir) {
        aplicacion.settings.demDir=dir;
    }
    private void setOverlayDir(String dir) {
        aplicacion.settings.overlaysDir=dir;
    }
    private void setCachesDir(String dir) {
        aplicacion.settings.cachesDir=dir;
    }
    private void setCursorDir(String dir) {
        aplicacion.settings.cursorDir=dir;
    }
    private void setCustomWptsDir(String dir) {
        aplicacion.settings.customWptsDir=dir;
    }
    private void setPhotosDir(String dir) {
        aplicacion.settings.photosDir=dir;
    }
    public final void replaceRootDir(File oldFolder, String newFolder) {
        // The old root gets a trailing separator so it has the same form as the new destination.
        relocateRoutingDir(withTrailingSeparator(oldFolder.getAbsolutePath()), newFolder);
    }
    /**
     * No-op callback for the app-folder task.
     */
    public static void doNothing(){}
}
