/*
 * Lets the user pair pixel positions on a picked image with geographic positions on a live map,
 * fits a transform from those pairs, previews the image over the map and saves it as a new offline
 * map. A pixel is added from the image pane (cursor mode) and its map position is then taken from
 * the map centre (location mode), so the two modes alternate and undo walks the same sequence
 * backward. `points`, the track's waypoints and demoView's markers are kept index-aligned, and
 * edits made from the list dialog are pushed to all three. buildTransform feeds buildMapSource,
 * which feeds both the preview overlay and saveMap; saveMap runs on a worker pool and finishes the
 * activity on the UI thread.
 */
package com.obdera.oruxmaps.actividades;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.SplitView;
import com.obdera.oruxmaps.misviews.zoomage.MyView;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.BitmapUtils;
import unnamed.CoordinateFormatter;
import unnamed.CoordinateInputDialog;
import unnamed.AppConstants;
import unnamed.Disposable;
import unnamed.DisposableContainer;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.EventType;
import unnamed.FileUtils;
import unnamed.GpsTracker;
import unnamed.GroundOverlay;
import unnamed.ImageDrawable;
import unnamed.ImageMarker;
import unnamed.ListDialogBuilder;
import unnamed.ImageOverlay;
import unnamed.MapModel;
import unnamed.MapSource;
import unnamed.MeshOverlay;
import unnamed.MediaPathResolver;
import unnamed.Model;
import unnamed.MapCalibrationXml;
import unnamed.PixelPoint;
import unnamed.Providers;
import unnamed.ProfileUtils;
import unnamed.ResultListener;
import unnamed.SafFileHelper;
import unnamed.ScreenCapture;
import unnamed.AndroidSchedulers;
import unnamed.TileInfo;
import unnamed.Track;
import unnamed.TrackLayer;
import unnamed.SingleTrackOverlay;
import unnamed.TrackPoint;
import unnamed.Waypoint;

public class ActivityCalibrator extends MiSherlockFragmentActivity implements CoordinateInputDialog.OnCoordinatesSetListener {
    /**
     * Holds one numbered waypoint per located control point; trackOverlay draws it on the map, and
     * its size gates both preview and save.
     */
    public final Track track = new Track();
    /**
     * Entry 0, added in onCreate, carries the preview image as an extra waypoint; meshOverlay
     * draws from this list, and overlay, un_overlay and setOpacity all read index 0.
     */
    public final ArrayList tracks = new ArrayList();
    public MyView demoView;
    public TextView infoText1;
    public TextView infoText2;
    public TextView percentText;
    /**
     * Preview opacity in 0..255, set from the slider percentage in setOpacity and applied whenever
     * the preview is rebuilt.
     */
    public int alpha = 255;
    public boolean overlayShown;
    public boolean onExternalStorage;
    /**
     * True while the next add takes a pixel from the image centre; false while it takes a location
     * from the map for the last pixel added.
     */
    public boolean cursorMode = true;
    public RecyclerView listView;
    public View pointer1AddButton;
    public View pointer2AddButton;
    /**
     * Control points in creation order: speed and bearing hold image pixel x and y, minLongitude
     * holds longitude and maxLongitude latitude, with NaN while no location is set.
     */
    public final List points = new ArrayList();
    public View pointer1;
    public View openMapButton;
    public TextView coordinatesText;
    /**
     * Path of the loaded image; when the picker returns a content URI this is the copy made in the
     * app temp dir.
     */
    public String filePath;
    public final SingleTrackOverlay trackOverlay = new SingleTrackOverlay();
    public final MeshOverlay meshOverlay;
    public final DisposableContainer disposables = new DisposableContainer();
    /**
     * Kept in a field so onPause can unsubscribe the same instance that onResume subscribed.
     */
    public final ResultListener resultListener;
    public TextView noPointsText;
    public BottomSheetBehavior bottomSheet;
    public TouchMapController mapController;
    public ActivityCalibrator() {
        resultListener = this::onEventReceived;
        // The anonymous subclass hands the mesh the live tracks list, so changes to tracks.get(0)
        // appear after loadItems without registering anything again.
        meshOverlay = new MeshOverlay(){
            @Override
            public ArrayList getTrackList(){
                return ActivityCalibrator.this.tracks;
            }
        };
    }

    /**
     * Handler for REFRESH_MAP bus events; skipped once the activity is finishing so the map is not
     * redrawn during teardown.
     */
    private void onEventReceived(EventType event) {
        if (!isFinishing()) mapController.refresh();
    }

    /**
     * A collapsed sheet goes to half expanded; any other state collapses it.
     */
    private void toggleBottomSheet(View view) {
        bottomSheet.setState(bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_HALF_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Run after the split view finishes resizing, so the map re-centres on its own current
     * location within the new size.
     */
    private void recenterOnLocation() {
        final Location location = mapController.getLocation();
        navigateTo(location.getLatitude(), location.getLongitude());
    }

    /**
     * Markers, waypoints and points are emptied together so they stay index-aligned; the list and
     * the empty-list text are then refreshed.
     */
    private void resetPoints() {
        demoView.clearOverlays();
        track.setWaypoints(new ArrayList<>());
        points.clear();
        trackOverlay.loadItems(null, -1);
        listView.getAdapter().notifyDataSetChanged();
        noPointsText.setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Request code 4 is handled in onActivityResult, which centres the map on the chosen result.
     */
    public final void openSearch(String query) {
        final Intent intent = new Intent(this, ActivitySearch.class);
        intent.putExtra("cadena", query);
        intent.putExtra("show", true);
        this.startActivityForResult(intent, 4);
    }

    /**
     * Index 0 is latitude and 1 longitude, as the range checks show; 3 and 4 carry pixel x and y,
     * which onItemClick passes in. NaN or out-of-range input is ignored.
     */
    @Override
    public void onCoordinatesSet(double[] coordinates, CoordinateInputDialog dialog) {
        if (Double.isNaN(coordinates[0]) || Double.isNaN(coordinates[1])) {
            return;
        }
        if (coordinates[1] < -180 || coordinates[1] > 180) return;
        if (coordinates[0] < -90 || coordinates[0] > 90) return;
        // moveMapMode is set only by menu choice 2, so that dialog just moves the map; otherwise
        // the result edits the point picked from the list.
        if (moveMapMode && mapController.hasMap()) {
            navigateTo(coordinates[0], coordinates[1]);
        } else if (editingPoint != null) {
            editingPoint.minLongitude = coordinates[1];
            editingPoint.maxLongitude = coordinates[0];
            editingPoint.speed = (float) coordinates[3];
            editingPoint.bearing = (float) coordinates[4];
            updatePointsFromOverlays();
            listView.getAdapter().notifyDataSetChanged();
            // The preview is removed and rebuilt so it uses the edited calibration.
            if (overlayShown) {
                un_overlay(null);
                overlay(null);
            }
        }
    }

    /**
     * corner is the image-relative position in 0..1; for a 2000x1000 image, (0.5, 0.25) gives
     * pixel (1000, 250). The label is the marker count before adding plus one, so the first marker
     * reads "1". Location mode follows so the next add supplies this point's map position.
     */
    public final void addPoint(float[] corner) {
        final ImageMarker overlay = new ImageMarker(this);
        overlay.setPosition(corner[0], corner[1]);
        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.bola_53);
        overlay.setIcon(BitmapUtils.drawLabel(icon, String.valueOf(demoView.getOverlays().size() + 1)), 0.5f, 0.5f);
        demoView.addOverlay(overlay);
        demoView.postInvalidate();
        final TrackPoint point = new TrackPoint();
        point.speed = corner[0] * demoView.getImageWidth();
        point.bearing = corner[1] * demoView.getImageHeight();
        points.add(point);
        overlay.setPoint(point);
        enterLocationMode();
    }

    /**
     * Precondition: reached only in location mode, right after addPoint, so the last entry of
     * points is the pixel still waiting for a location, which is taken from the map controller's
     * current location. The waypoint is numbered by the waypoint count plus one, then cursor mode
     * returns.
     */
    public final void addPointAtLocation() {
        final Location location = mapController.getLocation();
        final TrackPoint point = (TrackPoint) points.get(points.size() - 1);
        point.maxLongitude = location.getLatitude();
        point.minLongitude = location.getLongitude();

        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.bola_53);
        final Bitmap numberedIcon = BitmapUtils.drawLabel(icon, String.valueOf(track.getWaypoints().size() + 1));

        final Waypoint waypoint = new Waypoint(track, 0, 0, point.minLongitude, point.maxLongitude, 0, new Date(), 0, "", "");
        waypoint.pointX = 0.5f;
        waypoint.pointY = 0.5f;
        waypoint.setBitmap(numberedIcon, true);

        track.addWaypoint(waypoint, false);
        trackOverlay.loadItems(null, -1);
        enterCursorMode();
        mapController.refresh();

        // Rebuild the preview so it includes the new pair.
        if (overlayShown) {
            un_overlay(null);
            overlay(null);
        }
    }

    /**
     * Each point becomes one column: source holds pixel (x, y), target holds (longitude,
     * latitude), and Model fits the mapping from pixel to geographic values. Every entry of points
     * goes in.
     */
    public final Model buildTransform() {
        final int size = points.size();
        double[][] source = new double[2][size];
        double[][] target = new double[2][size];

        for (int i = 0; i < size; i++) {
            final TrackPoint point = (TrackPoint) points.get(i);
            source[0][i] = point.speed;
            source[1][i] = point.bearing;
            target[0][i] = point.minLongitude;
            target[1][i] = point.maxLongitude;
        }

        return new Model(2, source, target, true);
    }

    /**
     * Shows progress and copies the content on the worker pool; copyImageToTemp hands the copy
     * back to the UI thread.
     */
    public final void loadImageAsync(Uri uri, String filename) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> copyImageToTemp(filename, uri));
    }

    /**
     * The drawable loads off the main thread and is shown on the main scheduler; meanwhile any old
     * points are cleared, cursor mode starts and the path is stored. The open button gives way to
     * pointer2.
     */
    public final void loadImage(String path) {
        try {
            Disposable task = ImageDrawable
                    .load(ActivityCalibrator.this, path)
                    .subscribeOn(Providers.getView())
                    .observeOn(AndroidSchedulers.getMainScheduler())
                    .subscribe(result -> showImagePreview((ImageDrawable.LoadResult) result), error -> onImageLoadError((Throwable) error));
            disposables.canSplit(task);
            resetPoints();
            enterCursorMode();
            filePath = path;
            findViewById(R.id.open).setVisibility(View.GONE);
            findViewById(R.id.pointer2).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * saveMap runs on the worker pool; the progress dialog is dismissed by finishAfterSave or by
     * saveMap's error branches.
     */
    public final void saveMapAsync(String mapName) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> saveMap(mapName));
    }

    /**
     * Describes the loaded image as a single-level map of 512-pixel tiles whose projection string
     * lists every control pair and whose four corners come from the fitted transform.
     */
    public final MapSource buildMapSource() {
        String filename = new File(filePath).getName();
        int pos = filename.lastIndexOf(".");
        // Strips the last extension only: "Plan.v2.jpg" becomes "Plan.v2"; a name whose only dot
        // is at index 0 is kept whole.
        if (pos > 0) filename = filename.substring(0, pos);

        // onExternalStorage picks the maps dir directly or app storage plus mapsSubdir; saveMap
        // moves the result to the maps dir in the second case.
        File targetDir = new File(onExternalStorage ? aplicacion.settings.mapsDir : aplicacion.getStorageDir() + AppConstants.mapsSubdir, filename);
        final MapSource mapSource = new MapSource();
        mapSource.setMapType(MapSource.MapType.OTRK);
        mapSource.setLayerName("4.1");
        mapSource.tiles = new TileInfo[1];
        mapSource.setCode(new File(filePath).getName());
        mapSource.setPath(targetDir.getAbsolutePath() + File.separator);
        mapSource.setExtraInfo(targetDir.getParent());
        // "ThinPlate," followed by x,y,longitude,latitude for each point, e.g.
        // "ThinPlate,1000.0,250.0,2.1,41.3,..." for points in list order.
        mapSource.setProjection("ThinPlate," + (String) points.stream().map(i -> formatPoint((TrackPoint) i)).collect(Collectors.joining(",")));
        mapSource.setTileSize(512);
        int height = demoView.getImageHeight();
        int width = demoView.getImageWidth();
        // Ceiling division: width 1300 gives 2 full tiles plus 1 partial, so 3; width 1024 gives
        // exactly 2.
        int tilesX = width / 512 + (width % 512 == 0 ? 0 : 1);
        int tilesY = height / 512 + (height % 512 == 0 ? 0 : 1);

        double[] source = new double[2];
        double[] target = new double[2];

        // Geographic position of the four image corners
        final Model transform = buildTransform();
        // The same two arrays are reused for each corner; the far corners use width - 1 and height
        // - 1, the last valid pixel index.
        source[0] = 0;
        source[1] = 0;
        transform.evaluate(source, target);
        PixelPoint tl = new PixelPoint(0, 0, target[0], target[1], 0);
        source[0] = width - 1;
        source[1] = 0;
        transform.evaluate(source, target);
        PixelPoint tr = new PixelPoint(width - 1, 0, target[0], target[1], 0);
        source[0] = 0;
        source[1] = height - 1;
        transform.evaluate(source, target);
        PixelPoint bl = new PixelPoint(0, height - 1, target[0], target[1], 0);
        source[0] = width - 1;
        source[1] = height - 1;
        transform.evaluate(source, target);
        PixelPoint br = new PixelPoint(width - 1, height - 1, target[0], target[1], 0);
        // Zoom is derived from the image height and the geographic span between the top-left and
        // bottom-left corners at 512-pixel tiles.
        int zoom = TrackLayer.zoomFor(512, height, tl.latitude, tl.longitude, bl.latitude, bl.longitude);
        mapSource.tiles[0] = new TileInfo(mapSource, height, width, zoom, tilesX, tilesY);
        // Corners are passed as top-left, bottom-right, top-right, bottom-left; overlay reads
        // indices 0 and 1.
        mapSource.tiles[0].setCorners(tl, br, tr, bl);
        return mapSource;
    }

    /**
     * One control pair as pixel x, pixel y, longitude, latitude, in default number formatting.
     */
    public static String formatPoint(TrackPoint point) {
        return point.speed + "," + point.bearing + "," + point.minLongitude + "," + point.maxLongitude;
    }

    /**
     * Location mode: the map pane's add button is shown, the image pane's hidden, and the help
     * texts swapped.
     */
    public final void enterLocationMode() {
        cursorMode = false;
        pointer1AddButton.setVisibility(View.VISIBLE);
        pointer2AddButton.setVisibility(View.INVISIBLE);
        infoText2.setVisibility(View.GONE);
        infoText1.setVisibility(View.VISIBLE);
    }

    /**
     * Cursor mode: the image pane's add button is shown and the map pane's hidden.
     */
    public final void enterCursorMode() {
        cursorMode = true;
        pointer1AddButton.setVisibility(View.INVISIBLE);
        pointer2AddButton.setVisibility(View.VISIBLE);
        infoText2.setVisibility(View.VISIBLE);
        infoText1.setVisibility(View.GONE);
    }

    /**
     * Reuses the back-key branch so a menu exit asks for confirmation; the null event is never
     * read there.
     */
    public final void requestExit() {
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    public final void onImageLoaded(File file) {
        dismissProgressDialog();
        loadImage(file.getAbsolutePath());
    }

    /**
     * Runs on the worker pool; a null name falls back to "img_cal". Any failure dismisses progress
     * and shows an error, success hands the file to the UI thread.
     */
    public final void copyImageToTemp(String filename, Uri uri) {
        try {
            File tempFile = new File(aplicacion.getTempDir(), filename == null ? "img_cal" : filename);
            FileUtils.copyStreamToFile(getContentResolver().openInputStream(uri), tempFile.getAbsolutePath(), null, 0);
            runOnUiThread(() -> onImageLoaded(tempFile));
        } catch (Exception e) {
            dismissProgressDialog();
            safeToast(R.string.err_loading_img, 3);
        }
    }

    /**
     * Replaces the view's image with a drawable sized from the load result; does nothing once the
     * view is gone.
     */
    public final void showImagePreview(ImageDrawable.LoadResult args) {
        if (demoView != null) {
            try {
                ImageDrawable drawable = new ImageDrawable(demoView, args.width, args.height);
                demoView.setImageDrawable(drawable);
            } catch (Exception e) {
                safeToast(R.string.err_loading_img, 3);
            }
        }
    }

    public final void onImageLoadError(Throwable error) {
        safeToast(R.string.err_loading_img, 3);
    }

    /**
     * which indexes entries_list_ira_entr2: 0 opens search when a map is loaded, 1 centres on the
     * last GPS fix if one exists, 2 opens a typed-coordinate dialog with moveMapMode set.
     */
    public final void onMoveMenuChoice(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                if (mapController.hasMap()) onSearchRequested();
                break;
            case 1:
                final Location gpsLocation = GpsTracker.getInstance().getBestLastLocation(true);
                if (gpsLocation != null) navigateTo(gpsLocation.getLatitude(), gpsLocation.getLongitude());
                break;
            case 2:
                moveMapMode = true;
                new CoordinateInputDialog(this, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.NaN, Double.NaN, false, false, this, R.string.qa_move_map2);
                break;
            default:
                break;
        }
    }

    /**
     * UI-thread end of a successful save.
     */
    public final void finishAfterSave() {
        safeToast(R.string.map_new, 1);
        dismissProgressDialog();
        finish();
    }

    /**
     * Runs on a worker thread. The extension comes from the image, lowercased, or ".img" when
     * there is none; it is appended only if the typed name lacks it, so "hike" with "Plan.JPG"
     * gives "hike.jpg".
     */
    public final void saveMap(String name) {
        final String filename = new File(filePath).getName();
        String extension;
        final int pos = filename.lastIndexOf(".");
        if (pos > 0) extension = filename.substring(pos).toLowerCase(Locale.ROOT);
        else extension = ".img";
        String file = name;
        if (!name.endsWith(extension)) file += extension;
        final MapSource mapSource = buildMapSource();
        mapSource.setCode(file);
        // The folder is the parent of buildMapSource's path plus the typed name, not the image
        // name.
        File targetDir = new File(new File(mapSource.getPath()).getParentFile().getAbsolutePath(), name);
        mapSource.setPath(targetDir.getAbsolutePath() + File.separator);
        if (targetDir.exists()) {
            // Append a numeric suffix until the directory name is free
            int count = 2;
            String duplicatePath = targetDir.getAbsolutePath() + "_" + count;
            while (new File(duplicatePath).exists()) {
                count++;
                duplicatePath = targetDir.getAbsolutePath() + "_" + count;
            }
            mapSource.setPath(duplicatePath + File.separator);
            targetDir = new File(mapSource.getPath());
            int pos2 = file.lastIndexOf(".");
            String newName = file;
            // Example: "hike.jpg" at count 2 becomes "hike_2.jpg"; a name without a dot becomes
            // "hike_2".
            if (pos2 > 0) newName = file.substring(0, pos2) + "_" + count + file.substring(pos2);
            else newName += "_" + count;
            file = newName;
            mapSource.setCode(file);
        }
        final File outputFile = new File(targetDir, file);

        // The suffix loop leaves targetDir nonexistent, so mkdirs failing here means the folder
        // could not be created.
        if (targetDir.mkdirs()) {
            SafFileHelper.copyFile(aplicacion, new File(filePath), outputFile, null, 0);

            // Only temp copies are deleted; an image picked by file path stays where it was.
            if (filePath.startsWith(aplicacion.getTempDir().getAbsolutePath())) {
                new File(filePath).delete();
            }

            final TileInfo tile = mapSource.tiles[0];
            final int tilesX = tile.tileX;
            final int tilesY = tile.tileY;
            // One section at level 0 covering the full tile grid from (0, 0) to (tilesX - 1,
            // tilesY - 1).
            final MapModel.MapSection region = new MapModel.MapSection(mapSource, 0);
            region.setBounds(0, 0, tilesX - 1, tilesY - 1);
            final ArrayList regions = new ArrayList<MapModel.MapSection>();
            regions.add(region);

            final boolean success = MapCalibrationXml.writeMapFile(targetDir.getAbsolutePath(), file, "4.1", regions);
            // On a write failure the whole new folder is removed so no half-written map remains.
            if (!success) {
                SafFileHelper.deleteRecursive(aplicacion, targetDir, true);
                safeToast(getString(R.string.error_file_create3), 3);
                dismissProgressDialog();
                return;
            }

            // The map was built under app storage, so it is moved into the maps dir; if the move
            // fails the map is still registered at its old path and the user is shown both
            // folders.
            if (!onExternalStorage) {
                final File sourceDir = new File(targetDir.getAbsolutePath());
                final File destDir = new File(aplicacion.settings.mapsDir, sourceDir.getName());
                final boolean moved = SafFileHelper.moveDirectory(Aplicacion.instance, sourceDir, destDir);
                if (moved) {
                    mapSource.setPath(destDir.getAbsolutePath() + File.separator);
                    mapSource.setExtraInfo(destDir.getParent());
                } else {
                    safeToast(getString(R.string.err_file3, new File(targetDir.getPath()).getParent(), aplicacion.settings.mapsDir), 3);
                }
            }

            aplicacion.logger.getOfflineMaps().addMap(mapSource);
            runOnUiThread(() -> finishAfterSave());
        } else {
            safeToast(R.string.error_file_create2, 3);
            dismissProgressDialog();
        }
    }

    /**
     * Skipped while paused; navigateTo posts this call with a delay.
     */
    public final void centerMapOn(double lat, double lon) {
        if (!paused) {
            mapController.centerAt(lat, lon);
            mapController.refresh();
        }
    }

    /**
     * In cursor mode the view centre must lie on the image, 0..1 on both axes, or nothing happens;
     * a pixel equal to an existing one, compared exactly, is refused. In location mode the map
     * centre completes the last point.
     */
    public void add(View addButton) {
        if (cursorMode) {
            final float[] corner = demoView.getXYCenter();
            if (corner[0] >= 0 && corner[0] <= 1 && corner[1] >= 0 && corner[1] <= 1) {
                final float x = corner[0] * demoView.getImageWidth();
                final float y = corner[1] * demoView.getImageHeight();
                for (Object p : points) {
                    final TrackPoint point = (TrackPoint) p;
                    if (point.speed == x && point.bearing == y) {
                        safeToast(R.string.alr_exists, 3);
                        return;
                    }
                }
                addPoint(corner);
            }
        } else {
            addPointAtLocation();
        }
        // Runs for every branch, including the refused ones, so the list and empty text always
        // match points.
        noPointsText.setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);
        listView.getAdapter().notifyDataSetChanged();
    }

    public void caca(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupList must run before resetPoints, which notifies the adapter, and tracks gets its
        // entry 0 before any preview code reads it.
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.main_calibrator);
        setActionBarNoBack(getString(R.string.map_cal));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        demoView = (MyView) findViewById(R.id.demoView);
        coordinatesText = (TextView) findViewById(R.id.coordinates);
        demoView.setMaxScale(4f);
        infoText1 = (TextView) findViewById(R.id.info1);
        infoText2 = (TextView) findViewById(R.id.info2);
        openMapButton = findViewById(R.id.openMap);
        pointer1 = findViewById(R.id.pointer1);
        View filtros = findViewById(R.id.filter_fragment);
        final FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab_filter);

        // The sheet starts hidden; the callback shows the action button only while the sheet is
        // collapsed.
        bottomSheet = BottomSheetBehavior.from(filtros);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        actionButton.setOnClickListener(this::toggleBottomSheet);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View arg0, float arg1) {
            }

            @Override
            public void onStateChanged(View arg0, int arg1) {
                actionButton.setVisibility(arg1 == BottomSheetBehavior.STATE_COLLAPSED ? View.VISIBLE : View.INVISIBLE);
            }
        });

        final View mapController2View = findViewById(R.id.mapaview);
        final View mapControllerView = findViewById(R.id.mapaview_old);

        final SplitView splitView = (SplitView) findViewById(R.id.split_view);
        splitView.setOnResizeFinalizeListener(() -> recenterOnLocation());

        final ViewGroup holder = (ViewGroup) findViewById(R.id.mapViewHolder);
        // Wraps the two map views and their holder; the rest of the activity reaches the map only
        // through this controller.
        mapController = new TouchMapController((MapViewContract) mapController2View, (MapViewContract) mapControllerView, holder);
        mapController.loadPreferences(ProfileUtils.getProfilePrefs(aplicacion.settings.profileName));
        // trackOverlay draws the located waypoints and meshOverlay draws the preview from tracks.
        trackOverlay.setTrackLayer(track, true, false, false);
        mapController.showItem(trackOverlay);
        mapController.showItem(meshOverlay);
        mapController.setLocationListener(location -> updateCoordinates(location));
        pointer1AddButton = pointer1.findViewById(R.id.add);
        pointer2AddButton = findViewById(R.id.pointer2).findViewById(R.id.add);
        noPointsText = (TextView) findViewById(R.id.no_points);
        // Both add buttons stay hidden until an image or map brings up a mode.
        pointer1AddButton.setVisibility(View.INVISIBLE);
        pointer2AddButton.setVisibility(View.INVISIBLE);
        SeekBar seekBar = (SeekBar) findViewById(R.id.slider);
        int colorFilter = getResources().getColor(R.color.gray_r);
        seekBar.getProgressDrawable().setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        percentText = (TextView) findViewById(R.id.tv);

        // The slider starts at 100, matching the initial alpha of 255.
        int seekBarProgress = 100;
        seekBar.setProgress(seekBarProgress);
        percentText.setText(String.format(Aplicacion.fallbackLocale, "%d/100", seekBarProgress));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                setOpacity(progress);
            }
        });

        // The returned flag decides whether buildMapSource places maps directly in the maps dir.
        onExternalStorage = FileUtils.createFreeFile(new File(aplicacion.settings.mapsDir));

        setupList();
        tracks.add(new Track());
        resetPoints();
        ScreenCapture.setAutoOrientation(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.options_menu_cal, menu);
        return true;
    }

    /**
     * Releases the map controller and any pending image-load tasks.
     */
    @Override
    public void onDestroy() {
        if (mapController != null) mapController.destroy();
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Back shows a confirmation and consumes the key; only "yes" finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new DialogWrapper.DialogBuilder(this)
                    .setMessage(getString(R.string.exit_cal))
                    .setTheme(3)
                    .setPositiveButton(R.string.yes, this::onExitConfirmed)
                    .setNegativeButton(R.string.no, null)
                    .setCancelable(false)
                    .create().show();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    public final void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Gets the search query from the intent
        String cadena;
        // A search query is stored as a recent suggestion and then handed to ActivitySearch when
        // not empty.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            cadena = intent.getStringExtra(SearchManager.QUERY);
            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, MySuggestionProvider.authority, 1);
            suggestions.saveRecentQuery(cadena, null);
            cadena = intent.getStringExtra(SearchManager.QUERY);
            if (cadena != null && !cadena.isEmpty()) {
                openSearch(cadena);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still falls through to the superclass result.
        final int id = item.getItemId();
        if (id == R.id.menu_ok)
            confirmSave();
        else if (id == R.id.menu_exit)
            requestExit();
        else if (id == R.id.menu_help)
            help(null);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the map and drops the refresh subscription; onResume restores both.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapController != null) mapController.pauseView();
        Aplicacion.instance.eventBus.unsubscribe(EventType.REFRESH_MAP, resultListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapController != null) mapController.resumeView();
        Aplicacion.instance.eventBus.subscribe(EventType.REFRESH_MAP, resultListener);
    }

    @Override
    public void onStart() {
        // Start and stop are forwarded so the map view follows the activity lifecycle.
        super.onStart();
        if (mapController != null) mapController.startView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null) mapController.stopView();
    }

    public void openImage(View button) {
        pickImage();
    }

    /**
     * Result code 99 from request 777 carries the chosen map name.
     */
    public void openMap(View button) {
        startActivityForResult(new Intent(this, ActivityMapSelector3.class), 777);
    }

    /**
     * Needs more than three located waypoints, at least four. The centre is the mean of corners 0
     * and 1; the local track is tracks.get(0), shadowing the field. Does nothing if already shown.
     */
    public void overlay(View button) {
        if (!overlayShown) {
            if (track.getWaypoints().size() > 3) {
                final MapSource mapSource = buildMapSource();
                final Track track = (Track) tracks.get(0);
                final double latitude = (mapSource.tiles[0].getCorner(0).latitude + mapSource.tiles[0].getCorner(1).latitude) / 2;
                final double longitude = (mapSource.tiles[0].getCorner(0).longitude + mapSource.tiles[0].getCorner(1).longitude) / 2;
                final ImageOverlay overlay = new ImageOverlay(mapSource, track, 0, 0, longitude, latitude);
                overlay.setPointAX(mapSource.tiles[0].getCorner(0).latitude);
                overlay.setPointDX(mapSource.tiles[0].getCorner(1).latitude);
                overlay.setPointAY(mapSource.tiles[0].getCorner(0).longitude);
                overlay.setPointBY(mapSource.tiles[0].getCorner(1).longitude);
                overlay.imagePath = new File(filePath).getAbsolutePath();
                track.addExtraWaypoint(overlay);
                overlay.setAlpha(alpha);
                meshOverlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
                overlayShown = true;
            } else
                safeToast(R.string.info_cal_more, 2);
        }
    }

    /**
     * Clears the extra waypoints of tracks.get(0); the flag is reset even when nothing was shown.
     */
    public void un_overlay(View button) {
        if (overlayShown) {
            ((Track) tracks.get(0)).setExtraWaypoints(new ArrayList());
            meshOverlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
            mapController.refresh();
        }
        overlayShown = false;
    }

    public void undo(View view) {
        if (points.isEmpty()) {
            safeToast(R.string.no_undo, 2);
        } else {
            // Cursor mode means the last step was a map location: it is cleared to NaN and its
            // waypoint dropped, returning to location mode for the same pixel. Otherwise the last
            // pixel and its marker go, returning to cursor mode.
            if (cursorMode) {
                final TrackPoint point = (TrackPoint) points.get(points.size() - 1);
                point.minLongitude = Double.NaN;
                point.maxLongitude = Double.NaN;
                ArrayList waypoints = new ArrayList<>(track.getWaypoints());
                waypoints.remove(waypoints.size() - 1);
                track.setWaypoints(waypoints);
                trackOverlay.loadItems(null, -1);
                enterLocationMode();
            } else {
                final TrackPoint point = (TrackPoint) points.remove(points.size() - 1);
                demoView.removeOverlay(point);
                enterCursorMode();
            }
            listView.getAdapter().notifyDataSetChanged();
            noPointsText.setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);
            mapController.refresh();
            demoView.postInvalidate();
            // Rebuild the preview from the shortened calibration.
            if (overlayShown) {
                un_overlay(null);
                overlay(null);
            }
        }
    }

    /**
     * Uses the trimmed text, falling back to the image file name when it is empty.
     */
    public final void saveMapWithName(TextInputEditText text, String filename, DialogInterface dialog, int which) {
        String name = text.getText() == null ? null : text.getText().toString().trim();
        if (name == null || name.isEmpty()) name = filename;
        saveMapAsync(name);
    }

    public void closeDrawer(View button) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Move options are offered only once a map is loaded.
     */
    public void doSearch(View button) {
        if (!mapController.hasMap()) return;
            new ListDialogBuilder()
                    .show(this, this::onMoveMenuChoice, R.array.entries_list_ira_entr2, getString(R.string.move_to));
    }

    public final void updateCoordinates(Location location) {
        // Element 2 of the formatter's result is shown.
        coordinatesText.setText(CoordinateFormatter.formatLocation(location, 0, MapSource.getCurrentConfig(), null)[2]);
    }

    /**
     * Saving needs more than three pairs and a fit that reproduces each pair. The name dialog is
     * prefilled with the image name, extension included; saveMap does not append it twice.
     */
    public final void confirmSave() {
        if (track.getWaypoints().size() > 3) {
            if (validateCalibration()) {
                View view = View.inflate(this, R.layout.map_name, null);
                String name = new File(filePath).getName();
                final TextInputEditText text = view.findViewById(R.id.et_value);
                text.setText(name);
                new DialogFactory.Builder(this)
                        .setCustomView(view)
                        .setConfirmButtonRes(R.string.yes, (d, w) -> saveMapWithName(text, name, d, w))
                        .setCancelButtonRes(R.string.no, null)
                        .create().show();
            } else {
                safeToast(R.string.err_test, 3);
            }
        } else
            new DialogWrapper.DialogBuilder(this)
                    .setTheme(1)
                    .setMessage(R.string.info_cal_more)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
    }

    public void help(View button) {
        new DialogWrapper.DialogBuilder(this)
                .setMessage(R.string.info_cal)
                .setTitle(R.string.qa_orux_help)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    public final void pickImage() {
        // Storage migration selects the system document picker (request 2, images and PDFs);
        // otherwise the in-app chooser (request 1) filters by extension, ignoring case.
        if (aplicacion.isStorageMigrationNeeded()) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); // NOT ALLOW MULTIPLE FILES
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","application/pdf"});
            i.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(i, 2);
        } else {
            final Intent intent = new Intent(this, MiFileChooserActivity.class);
            intent.putExtra("multi_selection", false);
            intent.putExtra("regex_filename_filter", "(?si).*\\.(jpeg|jpg|png|webp|pdf|tif)$");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Pushes each point's latitude and longitude into its waypoint and its pixel into its marker
     * as a 0..1 fraction, e.g. x 1000 on a 2000-wide image gives 0.5. The bounds checks cover a
     * point that has no waypoint yet. The map is re-centred on its own location to redraw.
     */
    public final void updatePointsFromOverlays() {
        final List waypoints = track.getWaypoints();
        final List<ImageMarker> overlays = demoView.getOverlays();
        for (int i = 0; i < points.size(); i++) {
            final TrackPoint point = (TrackPoint) points.get(i);
            if (i < waypoints.size()) {
                Waypoint waypoint = (Waypoint) waypoints.get(i);
                waypoint.latitude = point.maxLongitude;
                waypoint.longitude = point.minLongitude;
            }
            if (i < overlays.size()) {
                ImageMarker overlay = overlays.get(i);
                overlay.setPosition(point.speed / demoView.getImageWidth(), point.bearing / demoView.getImageHeight());
            }
        }
        trackOverlay.loadItems(null, -1);
        demoView.postInvalidate();
        final Location location = mapController.getLocation();
        navigateTo(location.getLatitude(), location.getLongitude());
    }

    /**
     * Set by onItemClick; the point that onCoordinatesSet edits when moveMapMode is false.
     */
    public TrackPoint editingPoint;
    public boolean moveMapMode;

    public final void setupList() {
        listView = (RecyclerView) findViewById(R.id.listView);
        final PointAdapter adapter = new PointAdapter(getLayoutInflater());
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Fits the transform and checks that each pixel maps back within 0.1 of its stored longitude
     * and latitude; e.g. 2.05 against 2.0 passes, 2.2 fails. An exception while fitting or
     * evaluating also fails.
     */
    public final boolean validateCalibration() {
        final double[] values = new double[2];
        final double[] results = new double[2];
        try {
            final Model transform = buildTransform();
            for (Object p : points) {
                final TrackPoint point = (TrackPoint) p;
                values[0] = point.speed;
                values[1] = point.bearing;
                transform.evaluate(values, results);
                if (!(Math.abs(results[0] - point.minLongitude) <= 0.1) || !(Math.abs(results[1] - point.maxLongitude) <= 0.1)) return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Percentage to alpha uses integer division: 50 gives 12750 / 100 = 127. Only the first extra
     * waypoint, the preview, is updated.
     */
    public final void setOpacity(int value) {
        percentText.setText(String.format(Aplicacion.fallbackLocale,"%d/100", value));
        // Percentage to 0-255 alpha
        alpha = 255 * value / 100;
        final List overlays = ((Track) tracks.get(0)).getExtraWaypoints();
        if (overlays != null && !overlays.isEmpty()) {
            final GroundOverlay overlay = (GroundOverlay) overlays.get(0);
            overlay.setAlpha(alpha);
            mapController.refresh();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        // Request codes: 1 in-app file chooser, 2 document picker, 4 search, 777 map selector.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    final List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
                    final int size = files == null ? 0 : files.size();
                    // Only the first selected file is loaded.
                    if (size > 0) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                        loadImage(files.get(0).getAbsolutePath());
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    ClipData clipData = data.getClipData();
                    // The document picker may return the file as the first clip item or as plain
                    // data; either gives the URI.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        uri = clipData.getItemAt(0).getUri();
                    } else {
                        uri = data.getData();
                    }
                    loadImageAsync(uri, MediaPathResolver.resolve(this, uri));
                }
                break;
            case 4:
                aplicacion.removeExtra("poi_data");
                if (data != null) {
                    double latitude = data.getDoubleExtra("lat", 0);
                    double longitude = data.getDoubleExtra("lon", 0);
                    // A result with latitude or longitude exactly 0 is treated as no position; the
                    // map is refreshed regardless.
                    if (latitude != 0 && longitude != 0 && mapController.hasMap()) {
                        navigateTo(latitude, longitude);
                    }
                }
                mapController.refresh();
                break;
            case 777:
                if (data == null || resultCode != 99)
                    break;
                final String mapName = data.getStringExtra("mapaName");
                if (mapName == null)
                    break;
                // Choosing a map reveals pointer1 and the coordinate text and hides the open-map
                // button.
                pointer1.setVisibility(View.VISIBLE);
                openMapButton.setVisibility(View.GONE);
                coordinatesText.setVisibility(View.VISIBLE);
                final MapSource map = aplicacion.logger.findMap(mapName);
                if (map != null) {
                    final Location location = mapController.getLocation();
                    MapSource mapSource = mapController.getProvider();
                    if (mapSource != null)
                        mapSource.saveLastPosition(location, mapController.getZoomLevel());
                    // The middle zoom level is the default, e.g. 9 levels give 4; a location of
                    // exactly 0,0 uses the level returned by the map's last saved position
                    // instead.
                    int level = map.tiles.length / 2;
                    if (location.getLatitude() == 0 && location.getLongitude() == 0)
                        level = map.loadLastPosition(location);
                    mapController.switchMap(map, level, 1, false, false, location, false);
                }
                break;
        }
    }

    /**
     * Centring is posted 10 ms later through centerMapOn, which skips it while paused.
     */
    public final void navigateTo(double latitude, double longitude) {
        aplicacion.postDelayed(() -> centerMapOn(latitude, longitude), 10);
    }

    @Override
    public void finish() {
        // Stores the current position and zoom on the loaded map so it reopens there.
        if (mapController != null) {
            final MapSource mapSource = mapController.getProvider();
            if (mapSource != null) {
                final Location location = mapController.getLocation();
                mapSource.saveLastPosition(location, mapController.getZoomLevel());
            }
        }
        super.finish();
    }

    /**
     * Adapter over points; each bind rebuilds the row from the point at that position.
     */
    public class PointAdapter extends RecyclerView.Adapter {
        public final LayoutInflater inflater;
        public final View.OnClickListener itemClickListener = this::onItemClick;

        public PointAdapter(final LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * A row shows the 1-based number, the pixel rounded to whole numbers and the formatted
         * latitude/longitude, or "--" when either is NaN; the point is the tag the click handler
         * reads.
         */
        public View bindView(int position, View itemView) {
            final TrackPoint point = (TrackPoint) points.get(position);
            final TextView indexView = (TextView) itemView.findViewById(R.id.index);
            final TextView xyView = (TextView) itemView.findViewById(R.id.xy);
            final TextView latLonView = (TextView) itemView.findViewById(R.id.latlon);
            indexView.setText(String.valueOf(position + 1));
            xyView.setText(String.format(Aplicacion.fallbackLocale, "(%.0f/%.0f)", point.speed, point.bearing));
            if (!Double.isNaN(point.maxLongitude) && !Double.isNaN(point.minLongitude))
                latLonView.setText(CoordinateFormatter.formatCoordinates(point.maxLongitude, point.minLongitude, 0, MapSource.getCurrentConfig(), null)[2]);
            else
                latLonView.setText("--");
            itemView.setTag(point);
            itemView.setOnClickListener(itemClickListener);
            return itemView;
        }

        /**
         * Opens the coordinate dialog prefilled with this point's latitude, longitude and pixel;
         * clearing moveMapMode makes the result edit this point.
         */
        public final void onItemClick(final View view) {
            final TrackPoint point = (TrackPoint) view.getTag();
            moveMapMode = false;
            editingPoint = point;
            new CoordinateInputDialog(ActivityCalibrator.this, point.maxLongitude, point.minLongitude, 0, point.speed, point.bearing, false, true, ActivityCalibrator.this, R.string.qa_move_map2);
        }

        @Override
        public PointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use the dash_item_row_dragable3 layout, inflated without attaching to the
            // parent.
            return new PointViewHolder(inflater.inflate(R.layout.dash_item_row_dragable3, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PointViewHolder) holder, position);
        }

        public void bindHolder(PointViewHolder holder, int position) {
            bindView(position, holder.itemView);
        }

        @Override
        public int getItemCount() {
            // One row per control point, located or not.
            return points.size();
        }

        /**
         * Plain holder; binding reads the row views through bindView.
         */
        public class PointViewHolder extends RecyclerView.ViewHolder {
            public PointViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
