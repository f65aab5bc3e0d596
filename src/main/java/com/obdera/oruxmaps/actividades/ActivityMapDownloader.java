/*
 * Lets the user download map tiles from an online source for one or more areas passed in the
 * intent's "latlon" extra, either as a new map or by resuming a stored MBTILES or OTRK map.
 * onCreate reads the areas and posts the source picker; applySelectedMap builds one checkbox per
 * layer; startDownload builds the tile sections, creates mapStore and runs mapStore.start on the
 * worker pool. The download listener turns each tile status into a handler message, and
 * manageHandlerMessage counts them and ends the run through onAllTilesDone or finishDownload. For
 * sources with a daily tile limit, the day's count is kept in preferences under "t_li_" plus the
 * source code.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.AlertDialogWrapper;
import unnamed.AppConstants;
import unnamed.CachedProjection;
import unnamed.DialogWrapper;
import unnamed.DirectMapModel;
import unnamed.MapDownloader;
import unnamed.MapGeometry;
import unnamed.MapModel;
import unnamed.MapProjection;
import unnamed.MapSource;
import unnamed.MapSourceLoader;
import unnamed.MessageDialogFragment;
import unnamed.NetworkUtils;
import unnamed.OnlineMapSource;
import unnamed.OruxMapLoader;
import unnamed.ProfileUtils;
import unnamed.ProgressDialog;
import unnamed.KeyboardUtils;
import unnamed.SafFileHelper;
import unnamed.ScreenCapture;
import unnamed.TileInfo;
import unnamed.FileUtils;

public class ActivityMapDownloader extends MiSherlockFragmentActivity {

    /**
     * Expected number of tiles for the current run, set by prepareTiles or collectResumeTiles;
     * manageHandlerMessage treats the run as complete when okCount plus errorCount reaches it.
     */
    public long totalTiles;
    /**
     * Reset to zero in startDownload and incremented only in manageHandlerMessage, on the
     * handler's thread.
     */
    public int okCount;
    public int errorCount;
    /**
     * Pixel size of one tile of the selected source, set in applySelectedMap; pixel coordinates
     * are divided by it to get tile column and row indices.
     */
    public int tileSize;
    /**
     * Read from the "continuar" intent extra; when true the activity only offers resuming a stored
     * map.
     */
    public boolean resume;
    public EditText mapNameInput;
    public CheckBox noStopCheck;
    public CheckBox mbtilesCheck;
    /**
     * One checkbox per entry of selectedMap.tiles, at the same index; each checkbox's tag holds
     * that index.
     */
    public CheckBox[] tileChecks;
    public TextView tilesText;
    public TextView mbText;
    public TextView nameText;
    public Button downloadButton;
    public Button resumeButton;
    public ProgressDialog progressDialog;
    /**
     * Either a MapDownloader writing an .mbtiles file or a DirectMapModel, chosen in
     * startDownload; the listener closes any store that reports but is no longer this one.
     */
    public MapModel mapStore;
    public OnlineMapSource selectedMap;
    public PowerManager.WakeLock wakeLock;
    public String progressFormat;
    public String mapFileName;
    public String outputPath;
    /**
     * Tiles already downloaded today from a limited source, loaded by loadPreviousCount and added
     * to the new count when the run ends.
     */
    public int previousCount;
    /**
     * True from showProgress until dismissProgress; while false, handler messages are ignored and
     * finishDownload does nothing.
     */
    public boolean downloading;
    /**
     * Snapshot of the no-stop checkbox taken in startDownload; when false, the run is cancelled
     * once errors exceed four.
     */
    public boolean noStop;
    /**
     * When false, tiles are written under the app storage folder and moveMapFile moves the
     * finished map into the maps directory.
     */
    public boolean inDefaultDir;
    public final Handler messageHandler = new MiSherlockFragmentActivity.ActivityHandler(this);
    /**
     * Areas to download, one per group of four values in the "latlon" extra.
     */
    public final ArrayList<BoundingBox> boxes = new ArrayList<>();
    /**
     * Start at the opposite extremes so the first box replaces them; with no boxes they keep these
     * values.
     */
    public double minLat = Double.MAX_VALUE;
    public double minLon = Double.MAX_VALUE;
    public double maxLat = -Double.MAX_VALUE;
    public double maxLon = -Double.MAX_VALUE;

    /**
     * Click handlers only forward to the methods that do the work.
     */
    private void onMapButtonClick(View v) {
        pickSource();
    }

    private void onResumeButtonClick(View v) {
        pickResumeSource();
    }

    private void onDownloadButtonClick(View v) {
        startDownload(null, mbtilesCheck.isChecked());
    }

    /**
     * Array generators for Stream.toArray in the two source pickers.
     */
    public static String[] newSourceArray(int count) {
        return new String[count];
    }

    public static String[] newResumeArray(int count) {
        return new String[count];
    }

    /**
     * Only MBTILES and OTRK maps can be resumed; pickResumeSource uses this as its filter.
     */
    public static boolean isResumable(MapSource s) {
        return s.getMapType() == MapSource.MapType.MBTILES || s.getMapType() == MapSource.MapType.OTRK;
    }

    /**
     * Rebuilds the layer checkboxes in rows of five, labelled with each layer's two-digit tileId,
     * and disables layers on which the area is too small to matter.
     */
    public final void setupTileChecks() {
        tileChecks = new CheckBox[selectedMap.tiles.length];
        CompoundButton.OnCheckedChangeListener checkListener =
                (buttonView, isChecked) -> onTileCheckChanged(buttonView, isChecked);
        LinearLayout root = (LinearLayout) findViewById(R.id.Rl_botones);
        root.removeAllViews();

        final int ROW_SIZE = 5;
        // Ceiling division: 12 layers give 12 / 5 = 2 full rows plus 1 for the remainder, so 3
        // rows, the last holding two boxes.
        int rowCount = tileChecks.length / ROW_SIZE +
                ((tileChecks.length % ROW_SIZE) > 0 ? 1 : 0);
        int color = aplicacion.settings.textColor;
        // Same value as the tileSize field, read here directly from the source.
        int tileSize = selectedMap.getTileSize();

        int index = 0;
        for (int r = 0; r < rowCount; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(row);
            for (int c = 0; c < ROW_SIZE; c++) {
                if (index >= tileChecks.length) break;

                tileChecks[index] = new CheckBox(this);
                tileChecks[index].setText(
                        String.format(Aplicacion.fallbackLocale, "%02d", selectedMap.tiles[index].tileId));
                // The tag keeps the layer index on the checkbox; the listener itself only recounts
                // tiles.
                tileChecks[index].setTag(index);
                tileChecks[index].setOnCheckedChangeListener(checkListener);
                tileChecks[index].setTextColor(color);
                row.addView(tileChecks[index]);

                // Disable layers where the selected area spans less than a quarter of a tile
                MapGeometry projection = selectedMap.tiles[index].getProjection();
                int[] p1 = new int[] { 0, 0 };
                int[] p2 = new int[] { 0, 0 };
                // Only the corner pair min/min and max/max is projected, so the span covers every
                // box together rather than each box alone.
                projection.latLonToPixel(minLat, minLon, p1);
                projection.latLonToPixel(maxLat, maxLon, p2);
                int px = Math.abs(p1[0] - p2[0]);
                int py = Math.abs(p1[1] - p2[1]);
                // With 256-pixel tiles the limit is 64 pixels; the layer is disabled only when
                // both the width and the height fall below it.
                if (px < (tileSize / 4) && py < (tileSize / 4)) {
                    tileChecks[index].setEnabled(false);
                }

                index++;
            }
        }
    }

    /**
     * The stored value is an eight-digit date followed by the count; substring(8) skips the date.
     * A value saved on another day, or a count that fails to parse, leaves previousCount
     * unchanged.
     */
    public final void loadPreviousCount() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        String saved = prefs.getString("t_li_" + selectedMap.getCode(), "");
        if (!saved.isEmpty() && saved.startsWith(today)) {
            try {
                previousCount = Integer.parseInt(saved.substring(8));
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Offers to delete the partial map after a stopped run; accepting calls deleteMap, and keeping
     * it just closes the dialog.
     */
    public final void confirmDelete(String message) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithButtons(
                getString(R.string.warning),
                message + "\n" + getString(R.string.confirma_borrado_mapa),
                true, R.string.delete, R.string.keep);
        dialog.setAcceptListener(() -> deleteMap());
        dialog.showDialog(getSupportFragmentManager(), "borrar", true);
    }

    /**
     * Shown when the finished map could not be moved into the maps directory; accepting leaves the
     * activity.
     */
    public final void showFileError() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(
                null,
                getString(R.string.err_file3,
                        new File(mapStore.getPath()).getParent(),
                        aplicacion.settings.mapsDir),
                false, 1);
        dialog.setAcceptListener(() -> exitActivity());
        dialog.showDialog(getSupportFragmentManager(), "info", true);
    }

    /**
     * Registers the new map with the offline map list before telling the user how many tiles were
     * missed.
     */
    public final void showFinished() {
        scanMapFolder();
        MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(
                null,
                getString(R.string.finalizado) +
                        (errorCount > 0 ? " " + getString(R.string.missed) + " " + errorCount : ""),
                false, 2);
        dialog.setAcceptListener(() -> exitFromDialog());
        dialog.showDialog(getSupportFragmentManager(), "info", true);
    }

    /**
     * Sets downloading before the dialog exists, so messages arriving early are counted; the
     * progress maximum is totalTiles cast to int.
     */
    public final void showProgress() {
        downloading = true;
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.setTitleRes(R.string.descargando)
                .setCustomMessage(String.format(progressFormat, totalTiles, okCount, errorCount))
                .setCancelable(false)
                .setCancelButton(getString(R.string.cancel), (dialog, btn) -> onCancelDownload(dialog, btn));
        builder.setMax2((int) totalTiles);
        ProgressDialog progress = builder.create();
        progressDialog = progress;
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * A null source means a new download built from the checked layers and boxes; otherwise the
     * sections come from the stored map being resumed, with OTRK handling chosen when mbtiles is
     * false.
     */
    public final void startDownload(MapSource source, boolean mbtiles) {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getWindowToken());
        noStop = noStopCheck.isChecked();

        ArrayList<MapModel.MapSection> tiles = new ArrayList<>();
        if (source == null) {
            // prepareTiles shows its own toast on failure, so nothing more is done here.
            if (!prepareTiles(tiles)) return;
        } else {
            collectResumeTiles(tiles, source, !mbtiles);
        }

        if (mbtiles) {
            mapStore = new MapDownloader(
                    new java.io.File(aplicacion.settings.mapsDir + File.separator +
                            mapFileName + ".mbtiles").getAbsolutePath());
        } else {
            mapStore = new DirectMapModel();
        }

        downloadButton.setEnabled(false);
        resumeButton.setEnabled(false);
        wakeLock.acquire();
        // Counters are reset before showProgress so the first progress message shows zero done.
        okCount = errorCount = 0;
        showProgress();
        ArrayList<MapModel.MapSection> sectionsList = tiles;
        MapSource currentSource = source;
        // mapStore.start runs on the worker pool; results come back through downloadListener.
        aplicacion.getWorkerPool().execute(() -> runDownloadTask(sectionsList, currentSource));
    }

    /**
     * Adds the finished map to the offline map list on the worker pool, looking in the maps
     * directory when the map was moved there.
     */
    public final void scanMapFolder() {
        String folder = mapStore.getPath();
        File written = new File(folder);
        // Outside the default maps directory the map has been moved into the maps directory.
        final File file = inDefaultDir ? written : new File(aplicacion.settings.mapsDir, written.getName());
        if (!file.exists()) return;
        aplicacion.getWorkerPool().execute(() -> loadMapFile(file));
    }

    /**
     * Counts the tiles of every checked layer and box and shows the count and an estimated size.
     * Each box's two corners are projected to pixels and divided by tileSize; e.g. with 256-pixel
     * tiles, corners (300,100) and (900,700) give columns 1 to 3 and rows 0 to 2, so 3 x 3 = 9
     * tiles. A tile shared by two boxes is counted once per box.
     */
    public final long updateTileCount() {
        long total = 0;
        int[] pixelTmp = new int[] { 0, 0 };
        int[] p1 = new int[] { 0, 0 };

        for (int i = 0; i < tileChecks.length; i++) {
            if (tileChecks[i].isChecked()) {
                for (BoundingBox box : boxes) {
                    p1 = selectedMap.tiles[i].getProjection().latLonToPixel(box.lat1, box.lon1, p1);
                    pixelTmp[0] = p1[0];
                    pixelTmp[1] = p1[1];
                    p1 = selectedMap.tiles[i].getProjection().latLonToPixel(box.lat2, box.lon2, p1);
                    int endX = p1[0];
                    int endY = p1[1];
                    int x1 = pixelTmp[0] / tileSize;
                    int y1 = pixelTmp[1] / tileSize;
                    int x2 = endX / tileSize;
                    int y2 = endY / tileSize;
                    total += (long) (x2 - x1 + 1) * (y2 - y1 + 1);
                }
            }
        }

        // About 15 KB per tile: 1000 tiles give 1000 * 15 / 1000 = 15 MB.
        long megabytes = total * 3 * 5 / 1000; // ~15KB per tile, estimate
        tilesText.setText(String.format(Aplicacion.fallbackLocale, "%s %d", getString(R.string.tiles), total));
        mbText.setText(String.format(Aplicacion.fallbackLocale, "%s %d", getString(R.string.mb), megabytes));
        // Same 2048 MB limit that prepareTiles refuses to go past.
        if (megabytes > 2048) {
            mbText.setTextColor(Color.RED);
        } else {
            mbText.setTextColor(aplicacion.settings.textColor);
        }
        return total;
    }

    /**
     * Stops a run early, whether the user cancelled or errors exceeded the limit. Returning when
     * not downloading makes a second call do nothing, and dismissProgress clears the flag so later
     * tile messages are dropped.
     */
    public final void finishDownload(String extra) {
        if (!downloading) return;
        dismissProgress();
        if (selectedMap.getMaxTiles() > 0) {
            // Tiles fetched before stopping still count toward the daily limit.
            previousCount += okCount;
            SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
            String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
            // Saves today's date followed by the updated count, the format loadPreviousCount
            // parses.
            prefs.edit().putString("t_li_" + selectedMap.getCode(), today + previousCount).apply();
        }
        mapStore.close();
        downloadButton.setEnabled(true);
        resumeButton.setEnabled(true);
        if (wakeLock.isHeld()) wakeLock.release();
        // Skips the delete dialog when the activity is closing, leaving the partial map in place.
        if (destroyed || isFinishing()) return;
        // The partial map is kept unless the user confirms deletion, which calls mapStore.deleteFile.
        confirmDelete(extra);
    }

    /**
     * Resumes a stored map, writing MBTILES maps through the mbtiles store and OTRK maps through
     * the direct store; any other type only gets an error toast.
     */
    public final void startMapDownload(MapSource source) {
        if (source.getMapType().equals(MapSource.MapType.MBTILES)) {
            startDownload(source, true);
        } else if (source.getMapType().equals(MapSource.MapType.OTRK)) {
            startDownload(source, false);
        } else {
            safeToast(R.string.mapdown_err, 3);
        }
    }

    /**
     * Clears downloading even when the dialog cannot be dismissed; any exception from dismissing
     * is swallowed.
     */
    public final void dismissProgress() {
        downloading = false;
        try {
            if (progressDialog != null && !destroyed && !isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the UI thread after moveMapFile; when the activity is closing the error becomes a
     * toast instead of a dialog.
     */
    public final void onMoveFailed() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        dismissProgress();
        if (destroyed || isFinishing()) {
            String errMsg = getString(R.string.err_file3,
                    new File(mapStore.getPath()).getParent(),
                    aplicacion.settings.mapsDir);
            safeToast(errMsg, 3);
        } else {
            showFileError();
        }
    }

    /**
     * Ends a successful run; when the activity is closing, the result is shown as a toast instead
     * of the finish dialog.
     */
    public final void onDownloadComplete() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        dismissProgress();
        if (destroyed || isFinishing()) {
            String msg = getString(R.string.finalizado) +
                    (errorCount > 0 ? " " + getString(R.string.missed) + " " + errorCount : "");
            safeToast(msg, 1);
        } else {
            showFinished();
        }
    }

    /**
     * Applies the chosen source: enables the buttons, loads the day's count for limited sources
     * and rebuilds the layer checkboxes.
     */
    public final void applySelectedMap(OnlineMapSource source) {
        selectedMap = source;
        downloadButton.setEnabled(true);
        resumeButton.setEnabled(true);
        tileSize = selectedMap.getTileSize();
        if (selectedMap.getMaxTiles() > 0) {
            loadPreviousCount();
        }
        nameText.setText(selectedMap.getCode());
        setupTileChecks();

        // The mbtiles option is offered, and preselected, only when the first layer uses a
        // CachedProjection.
        if (selectedMap.tiles[0].getProjection() instanceof CachedProjection) {
            mbtilesCheck.setVisibility(View.VISIBLE);
            mbtilesCheck.setChecked(true);
        } else {
            mbtilesCheck.setVisibility(View.GONE);
            mbtilesCheck.setChecked(false);
        }

        // In resume mode the next step is choosing which stored map to continue.
        if (resume) pickResumeSource();
    }

    /**
     * Only downloadable online sources appear in the source picker.
     */
    public final boolean isValidSource(MapSource s) {
        return s instanceof OnlineMapSource && ((OnlineMapSource) s).isDownloadable();
    }

    /**
     * Runs on the worker pool; a file that fails to load is not added to the map list.
     */
    public final void loadMapFile(File file) {
        MapSource map = null;
        try {
            map = MapSourceLoader.detectAndLoad(file, false);
        } catch (Exception ignored) {}
        if (map != null) {
            aplicacion.logger.getOfflineMaps().addMap(map);
        }
    }

    /**
     * Continuing despite the missing Wi-Fi opens the source picker; exiting closes the activity.
     */
    public final void onRetryWifi(DialogInterface dialog, int which) {
        messageHandler.post(() -> pickSource());
    }

    public final void onExitWifi(DialogInterface dialog, int which) {
        finish();
    }

    public final void showWifiWarning() {
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(R.string.err_no_wifi2)
                .setPositiveButton(R.string.continuar, (d, w) -> onRetryWifi(d, w))
                .setNegativeButton(R.string.exit2, (d, w) -> onExitWifi(d, w))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on the worker pool and moves the whole map folder into the maps directory, then reports
     * back on the UI thread.
     */
    public final void moveMapFile() {
        File source = new File(mapStore.getPath());
        File dest = new File(aplicacion.settings.mapsDir, source.getName());
        boolean ok = SafFileHelper.moveDirectory(Aplicacion.instance, source, dest);
        if (ok) {
            runOnUiThread(() -> onDownloadComplete());
        } else {
            runOnUiThread(() -> onMoveFailed());
        }
    }

    /**
     * which indexes the same sorted list used to build the dialog's names, so the chosen entry
     * matches what was shown.
     */
    public final void onSourceSelected(List<MapSource> maps, DialogInterface dialog, int which) {
        applySelectedMap((OnlineMapSource) maps.get(which));
    }

    public final void onSourceCancelled(DialogInterface dialog, int which) {
        finish();
    }

    public final void onResumeSelected(List<MapSource> maps, DialogInterface dialog, int which) {
        startMapDownload(maps.get(which));
    }

    public final void onResumeCancelled(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Any layer checkbox change recounts the tiles and refreshes the estimate.
     */
    public final void onTileCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateTileCount();
    }

    /**
     * Runs for each tile status posted by postResult: what 1 is a success, anything else an error.
     * The completion test comes before the error test, so the last tile ends the run normally even
     * with errors; without no-stop, the fifth error cancels it.
     */
    @Override
    public void manageHandlerMessage(Message msg) {
        if (destroyed || isFinishing() || !downloading) return;
        if (msg.what == 1) {
            okCount++;
        } else {
            errorCount++;
        }

        String progressMsg = String.format(progressFormat, totalTiles, okCount, errorCount);
        progressDialog.setMessage(progressMsg);
        progressDialog.setProgress(okCount + errorCount);
        if (okCount + errorCount == totalTiles) {
            onAllTilesDone();
        } else if (!noStop && errorCount > 4) {
            finishDownload(getString(R.string.canceled_4));
        }
    }

    /**
     * Called only when the user accepts the delete dialog.
     */
    public final void deleteMap() {
        mapStore.deleteFile();
    }

    /**
     * Goes through onKeyDown with a null event; the back key branch finishes without reading the
     * event.
     */
    public final void exitActivity() {
        KeyEvent fakeBack = null;
        onKeyDown(KeyEvent.KEYCODE_BACK, fakeBack);
    }

    /**
     * Reads the areas, binds the views, sets up the wake lock and posts the first dialog, the
     * Wi-Fi warning or the source picker.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (finishIfAppNotStarted())
            return;

        progressFormat = getString(R.string.mensajeprogreso);

        File mapsDir = new File(aplicacion.settings.mapsDir);
        // The result decides whether tiles are written straight into the maps directory or into
        // the storage folder and moved afterwards.
        inDefaultDir = FileUtils.createFreeFile(mapsDir);

        setContentView(R.layout.mapdownloader);
        this.resume = getIntent().getBooleanExtra("continuar", false);
        setActionBar(getString(this.resume ? R.string.resume : R.string.qa_map_creator));

        // Save bounding box
        double[] aLatLon = getIntent().getDoubleArrayExtra("latlon");
        if (aLatLon != null) {
            // Each box takes four values: lat1, lon1, lat2, lon2; the array length must be a
            // multiple of four or i + 3 runs past the end. The minimum comes only from first
            // corners and the maximum only from second corners.
            for (int i = 0; i < aLatLon.length; i += 4) {
                BoundingBox box = new BoundingBox();
                box.lat1 = MapProjection.clampLatitude(aLatLon[i]);
                box.lon1 = MapProjection.normalizeLongitude(aLatLon[i + 1]);
                if (box.lat1 < minLat) minLat = box.lat1;
                if (box.lon1 < minLon) minLon = box.lon1;
                box.lat2 = MapProjection.clampLatitude(aLatLon[i + 2]);
                box.lon2 = MapProjection.normalizeLongitude(aLatLon[i + 3]);
                if (box.lat2 > maxLat) maxLat = box.lat2;
                if (box.lon2 > maxLon) maxLon = box.lon2;
                boxes.add(box);
            }
        }

        mapNameInput = (EditText) findViewById(R.id.Et_map_name);
        tilesText = (TextView) findViewById(R.id.Tv_tiles);
        mbText = (TextView) findViewById(R.id.Tv_mb);
        mbtilesCheck = (CheckBox) findViewById(R.id.cb_mbtiles);
        noStopCheck = (CheckBox) findViewById(R.id.Cb_nostop);
        resumeButton = (Button) findViewById(R.id.Bt_resume);
        downloadButton = (Button) findViewById(R.id.Bt_download);
        nameText = (TextView) findViewById(R.id.tv_nombre);

        ImageButton mapPickerButton = (ImageButton) findViewById(R.id.bt_map);
        mapPickerButton.setOnClickListener(v -> onMapButtonClick(v));
        downloadButton.setEnabled(false);
        resumeButton.setEnabled(false);

        // Resume mode hides the area section and the download button; new mode shows zero counts
        // and hides the resume button.
        if (resume) {
            findViewById(R.id.Sv_descarga).setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            resumeButton.setOnClickListener(v -> onResumeButtonClick(v));
        } else {
            tilesText.setText(String.format("%s 0", getString(R.string.tiles)));
            mbText.setText(String.format("%s 0.0", getString(R.string.mb)));
            downloadButton.setOnClickListener(v -> onDownloadButtonClick(v));
            resumeButton.setVisibility(View.GONE);
        }

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while tiles download with the screen off; it
        // is acquired in startDownload and released when the run ends.
        if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());

        // The first dialog is posted to the handler, so it opens after onCreate returns.
        if (Aplicacion.instance.settings.warnNoWifi && !NetworkUtils.isWifiConnected()) {
            messageHandler.post(() -> showWifiWarning());
        } else {
            messageHandler.post(() -> pickSource());
        }

        ScreenCapture.setAutoOrientation(this);
    }

    /**
     * Releases the wake lock and closes the store so an unfinished run does not keep either after
     * the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (mapStore != null) mapStore.close();
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home acts like back; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            KeyEvent fakeBack = null;
            onKeyDown(KeyEvent.KEYCODE_BACK, fakeBack);
        }
        return true;
    }

    public final void exitFromDialog() {
        KeyEvent fakeBack = null;
        onKeyDown(KeyEvent.KEYCODE_BACK, fakeBack);
    }

    /**
     * Cancelling passes an empty message, so the dialog shows only the delete question.
     */
    public final void onCancelDownload(DialogInterface dialog, int which) {
        finishDownload("");
    }

    public final void handleStartError(int error) {
        showStartError(error);
    }

    /**
     * Runs on the worker pool; the last argument is true when resuming. A nonzero start error is
     * sent back to the UI thread.
     */
    public final void runDownloadTask(ArrayList<MapModel.MapSection> sections, MapSource source) {
        int error = mapStore.start(sections, this.outputPath, this.mapFileName, this.downloadListener, source != null);
        if (error != 0) {
            messageHandler.post(() -> handleStartError(error));
        }
    }

    /**
     * Synchronized because statuses may come from download threads; only the current mapStore's
     * statuses reach the handler.
     */
    public final MapModel.Callback2 downloadListener = new MapModel.Callback2() {
        @Override
        synchronized public void onStatus(Status2 status, MapModel source) {
            if (source == ActivityMapDownloader.this.mapStore) {
                ActivityMapDownloader.this.postResult(status);
            } else {
                source.close();
            }
        }
    };

    /**
     * Maps start error codes 1 to 3 to messages; any other code leaves the message null.
     * Re-enables the buttons so the user can try again.
     */
    public final void showStartError(int error) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        dismissProgress();
        String msg = null;
        switch (error) {
            case 1:
                msg = getString(R.string.error_file_create4, getString(R.string.err_map), getString(R.string.pref_mapas));
                break;
            case 2:
                msg = getString(R.string.err_db);
                break;
            case 3:
                msg = getString(R.string.nada_que_bajar);
        }
        safeToast(msg);
        mapStore.close();
        downloadButton.setEnabled(true);
        resumeButton.setEnabled(true);
    }

    /**
     * Records the day's count, closes the store, then either finishes at once or moves the map
     * into the maps directory on the worker pool.
     */
    public final void onAllTilesDone() {

        if (selectedMap.getMaxTiles() > 0) {
            SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
            String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
            // Writes previousCount plus okCount without changing the field, unlike finishDownload.
            prefs.edit().putString("t_li_" + selectedMap.getCode(), today + (previousCount + okCount)).apply();
        }
        mapStore.close();
        downloadButton.setEnabled(true);
        resumeButton.setEnabled(true);
        if (inDefaultDir) {
            onDownloadComplete();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                // The move has no tile count, so the dialog switches to an indeterminate bar while
                // it runs.
                progressDialog.setIndeterminate2(true);
                progressDialog.setMessage(getString(R.string.moving_map));
            }
            aplicacion.getWorkerPool().execute(() -> moveMapFile());
        }
    }

    /**
     * Called from the listener, possibly off the UI thread; the handler passes the message to
     * manageHandlerMessage on its own thread.
     */
    public final void postResult(MapModel.Callback2.Status2 status) {
        messageHandler.sendEmptyMessage(status == MapModel.Callback2.Status2.OK ? 1 : 2);
    }

    /**
     * Checks the request in order: at least one tile, the daily limit, the size limit, a name, and
     * no existing map with that name. Then it fills sections with one range per checked layer and
     * box. Returns false after showing a toast at the first failed check.
     */
    public final boolean prepareTiles(ArrayList<MapModel.MapSection> sections) {
        long total = updateTileCount();
        if (total == 0) {
            safeToast(R.string.error_tiles, 3);
            return false;
        }
        if (selectedMap.getMaxTiles() > 0) {
            // With a limit of 1000, 800 already used and 300 requested, 1100 exceeds it; the
            // second toast shows the 200 still allowed.
            if (previousCount + total > selectedMap.getMaxTiles()) {
                safeToast(getString(R.string.error_tiles_max) + selectedMap.getMaxTiles(), 2);
                safeToast(getString(R.string.error_tiles_max_down) + (selectedMap.getMaxTiles() - previousCount), 2);
                return false;
            }
        }
        long megabytes = total * 15 / 1000;
        if (megabytes > 2048) {
            safeToast(R.string.error_mb, 3);
            return false;
        }
        this.mapFileName = mapNameInput.getText().toString().trim();
        if (this.mapFileName.isEmpty()) {
            safeToast(R.string.error_name, 3);
            return false;
        }
        // Rejects the name if a folder of that name exists, or, for an mbtiles download, a file
        // with the .mbtiles suffix.
        if (new File(aplicacion.settings.mapsDir + File.separator + this.mapFileName).exists()
                || (mbtilesCheck.isChecked() && new File(aplicacion.settings.mapsDir + File.separator + this.mapFileName + ".mbtiles").exists())) {
            safeToast(R.string.error_file, 3);
            return false;
        }
        this.totalTiles = total;

        int[] pixelTmp = new int[] { 0, 0 };
        int[] p1 = new int[] { 0, 0 };

        for (int i = 0; i < this.tileChecks.length; i++) {
            if (this.tileChecks[i].isChecked()) {
                MapModel.MapSection section = new MapModel.MapSection(this.selectedMap, i);
                for (BoundingBox box : this.boxes) {
                    p1 = this.selectedMap.tiles[i].getProjection().latLonToPixel(box.lat1, box.lon1, p1);
                    pixelTmp[0] = p1[0];
                    pixelTmp[1] = p1[1];
                    p1 = this.selectedMap.tiles[i].getProjection().latLonToPixel(box.lat2, box.lon2, p1);
                    int endX = p1[0];
                    int endY = p1[1];
                    int tileW = tileSize;
                    int x1 = pixelTmp[0] / tileW;
                    int y1 = pixelTmp[1] / tileW;
                    int x2 = endX / tileW;
                    int y2 = endY / tileW;
                    section.addRange(x1, y1, x2, y2);
                }
                sections.add(section);
            }
        }
        // The output folder is named after the map and ends with a separator, under the maps
        // directory or under the storage folder when the map will be moved later.
        this.outputPath = new File(this.inDefaultDir ? aplicacion.settings.mapsDir : aplicacion.getStorageDir() + AppConstants.mapsFolder, this.mapFileName).getAbsolutePath() + File.separator;
        return true;
    }

    /**
     * Rebuilds the tile ranges of a stored map for resuming, matching each stored layer to the
     * selected source's layer with the same tileId and skipping layers with no match. Sets
     * outputPath, mapFileName and totalTiles.
     */
    public final void collectResumeTiles(ArrayList<MapModel.MapSection> sections, MapSource pickedMap, boolean isOtrk) {

        int total = 0;
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        int[] pixel = new int[]{0, 0};

        this.outputPath = pickedMap.getPath();

        // For OTRK maps, try to load the stored map from its folder
        MapSource defaultMap = pickedMap;
        if (isOtrk) {
            try {
                // For OTRK maps the layer data comes from the first otrk2 file in the map's
                // folder; if none is found or loading fails, the picked map is used as is.
                File[] files = new File(this.outputPath).listFiles(FileUtils.otrk2Filter);
                if (files != null && files.length > 0) {
                    defaultMap = OruxMapLoader.loadMap(files[0], null);
                }
            } catch (Exception e) {
                // Fall back to the picked map
                defaultMap = pickedMap;
            }
        }

        this.mapFileName = defaultMap.getCode();

        for (TileInfo tileInfo : defaultMap.tiles) {
            int newTileId = -1;

            // Find the matching layer of the selected source
            for (int i = 0; i < this.selectedMap.tiles.length; i++) {
                if (this.selectedMap.tiles[i].tileId == tileInfo.tileId) {
                    newTileId = i;
                    break;
                }
            }
            if (newTileId < 0) {
                continue;
            }

            if (defaultMap.mapType == MapSource.MapType.MBTILES) {
                // Only layers aligned at tile bounds can be resumed
                if (tileInfo.isAxisAligned()) {
                    MapModel.MapSection section = new MapModel.MapSection(this.selectedMap, newTileId);
                    pixel = tileInfo.getProjection().latLonToPixel(tileInfo.getBound(1), tileInfo.getBound(2), pixel);
                    // Adding 32 rounds pixel positions before dividing; with 256-pixel tiles,
                    // pixel 500 gives 532 / 256 = 2. The start is kept at 0 or more.
                    x1 = Math.max(0, (pixel[0] + 32) / tileSize);
                    y1 = Math.max(0, (pixel[1] + 32) / tileSize);
                    pixel = tileInfo.getProjection().latLonToPixel(tileInfo.getBound(0), tileInfo.getBound(3), pixel);
                    // The end is the last whole tile: pixel 1010 gives 1042 / 256 - 1 = 3, and it
                    // is capped at tileX - 1 and tileY - 1.
                    x2 = Math.min((pixel[0] + 32) / tileSize - 1, tileInfo.tileX - 1);
                    y2 = Math.min((pixel[1] + 32) / tileSize - 1, tileInfo.tileY - 1);
                    section.addRange(x1, y1, x2, y2);
                    sections.add(section);
                    total += (x2 - x1 + 1) * (y2 - y1 + 1);
                }
            } else if (tileInfo.tiles == null) {
                // A layer without a tile list is a full tileX by tileY grid starting at corner 0's
                // tile, rounded to the nearest tile: pixel (600,300) with 256-pixel tiles gives
                // start (2,1), and a 4 by 3 grid ends at (5,3), 12 tiles.
                total += tileInfo.tileX * tileInfo.tileY;
                pixel = this.selectedMap.tiles[newTileId].getProjection().latLonToPixel(tileInfo.getCorner(0).latitude, tileInfo.getCorner(0).longitude, pixel);
                x1 = (pixel[0] + tileSize / 2) / tileSize;
                y1 = (pixel[1] + tileSize / 2) / tileSize;
                x2 = x1 + tileInfo.tileX - 1;
                y2 = y1 + tileInfo.tileY - 1;
                MapModel.MapSection section = new MapModel.MapSection(this.selectedMap, newTileId);
                section.addRange(x1, y1, x2, y2);
                sections.add(section);
            } else {
                MapModel.MapSection section = new MapModel.MapSection(selectedMap, newTileId);
                for (Rect rc : tileInfo.tiles) {
                    // Rows run from rc.bottom up to rc.top: left 2, right 4, bottom 1, top 3 give
                    // 3 * 3 = 9 tiles.
                    total += (rc.right - rc.left + 1) * (rc.top - rc.bottom + 1);
                    section.addRange(rc.left, rc.bottom, rc.right, rc.top);
                }
                sections.add(section);
            }
        }
        this.totalTiles = total;
    }

    /**
     * Lists every downloadable online source sorted by code; cancelling closes the activity.
     */
    public final void pickSource() {
        List<MapSource> filteredMaps = aplicacion.logger.getAllMaps().stream()
                .filter(this::isValidSource)
                .sorted(Comparator.comparing(MapSource::getCode))
                .collect(Collectors.toList());
        String[] sourceNames = filteredMaps.stream().map(MapSource::getCode).toArray(ActivityMapDownloader::newSourceArray);
        new AlertDialogWrapper.Builder(this)
                .setTitleRes(R.string.sel_map_source)
                .setItems(sourceNames, (d, w) -> onSourceSelected(filteredMaps, d, w))
                .setNegativeButton(R.string.cancel, (d, w) -> onSourceCancelled(d, w))
                .create().styleAndShow();
    }

    /**
     * Lists stored maps that can be resumed, sorted by code; with none, the activity shows a toast
     * and closes instead of opening an empty dialog.
     */
    public final void pickResumeSource() {
        List<MapSource> resumableMaps = aplicacion.logger.getMaps().stream()
                .filter(ActivityMapDownloader::isResumable)
                .sorted(Comparator.comparing(MapSource::getCode))
                .collect(Collectors.toList());
        String[] sourceNames = resumableMaps.stream().map(MapSource::getCode).toArray(ActivityMapDownloader::newResumeArray);
        if (resumableMaps.isEmpty()) {
            safeToast(R.string.no_map_resume, 3);
            finish();
            return;
        }
        new AlertDialogWrapper.Builder(this)
                .setTitleRes(R.string.resume_but)
                .setItems(sourceNames, (d, w) -> onResumeSelected(resumableMaps, d, w))
                .setNegativeButton(R.string.cancel, (d, w) -> onResumeCancelled(d, w))
                .create().styleAndShow();
    }

    /**
     * One area, as the two corners read in onCreate, with latitudes clamped and longitudes
     * normalized.
     */
    public static class BoundingBox {
        public double lat1;
        public double lon1;
        public double lat2;
        public double lon2;
    }
}
