/*
 * Edits a stored track as a route on a map. The track is loaded on a worker thread and shown
 * through a RouteEditorOverlay and a PathDrawer, and taps, drags and drawn strokes become edits to
 * points, waypoints and segments. Each edit pushes an UndoAction onto one shared stack, and
 * undoing it restores the route. Most edits then reload the overlay, set the modified flag and
 * redraw. Loading, simplifying, area deletion and saving run on worker threads and return through
 * runOnUiThread. The saved track's id goes back to the caller in the result intent.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import unnamed.ArrayUtils;
import unnamed.CancelableTask;
import unnamed.CompositeElevationProvider;
import unnamed.CoordinateInputDialog;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DropdownController;
import unnamed.ElevationTools;
import unnamed.GeoPoint;
import unnamed.IconUtil;
import unnamed.KeyboardUtils;
import unnamed.ListDialogBuilder;
import unnamed.MapGeometry;
import unnamed.MapOverlay;
import unnamed.MessageDialogFragment;
import unnamed.OnlineMapSource;
import unnamed.PathDrawer;
import unnamed.RouteEditorOverlay;
import unnamed.TelLinkMovementMethod;
import unnamed.TileInfo;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPath;
import unnamed.TrackPoint2;
import unnamed.VibrationHelper;
import unnamed.Waypoint;
import unnamed.WaypointIcon;
import unnamed.WaypointTypeDialog;
import unnamed.MapSource;

/**
 * Acts as the map's gesture callback, the listener for the coordinate dialog and the listener for
 * the waypoint-type dialog, so all of these edit the same route and undo stack.
 */
public class ActivityRouteEditor extends ActivityAbstractMap
        implements CoordinateInputDialog.OnCoordinatesSetListener,
        TouchMapController.GestureCallback, WaypointTypeDialog.OnWaypointSelectedListener {

    /**
     * POINT edits single hovered points and waypoints. FREE uses the drawer's stroke as an area
     * selection. DRAW splices or appends the drawn stroke into the route when the gesture ends.
     */
    public enum EditMode { POINT, FREE, DRAW }

    /**
     * Renders the route and does hit-testing. Its hover hit (a track point) and hover point (a
     * waypoint) are the selection that POINT-mode commands act on.
     */
    public final RouteEditorOverlay overlay = new RouteEditorOverlay();
    /**
     * Collects touch strokes. In FREE mode its track is the selection polygon tested with
     * isInside; in DRAW mode its track becomes new route points.
     */
    public final PathDrawer drawer = new PathDrawer();
    /**
     * Stays null until the background load delivers a track, so several callbacks return early
     * while it is null.
     */
    public Track route;
    /**
     * Kept so that cancelling the progress dialog or destroying the activity can stop a load that
     * is still running.
     */
    public CancelableTask loadTask;
    public EditMode mode = EditMode.POINT;
    /**
     * Set by every edit. When it is false, the confirm action finishes without asking to save.
     */
    public boolean modified;
    /**
     * Ensures the view is fitted to the route only once, on the first refresh after the route and
     * view size are both ready.
     */
    public boolean fitted;
    /**
     * True between a successful drag start in onPan and onGestureEnd. While it is set, scroll
     * deltas move the grabbed item instead of panning or drawing.
     */
    public boolean dragging;
    /**
     * Icon index given to waypoints created by addWaypointAtLocation; onWaypointSelected replaces
     * it.
     */
    public int waypointIcon = 1;
    public ImageView typeButton;

    /**
     * Holds the undo history. Entries are popped one per undo press and never redone; the stack is
     * cleared in onDestroy.
     */
    public final Stack<UndoAction> undoStack = new Stack<>();

    @Override
    public int getLayoutId() {
        return R.layout.route_editor;
    }

    @Override
    public void setupController() {
        setActionBarNoBack(getString(R.string.route_ed));
        // The map gets this activity as view listener and gesture callback before the overlay and
        // drawer are shown, so refreshMapView and the gesture methods below receive its events.
        mapController.setUseSecondarySource(true);
        mapController.setViewListener(this);
        mapController.setGestureCallback(this);

        mapController.showItem(overlay);
        overlay.setDrawing(true);
        mapController.showItem(drawer);
        drawer.setDrawing(true);

        // A missing "track" extra yields -1. If the load then returns null, onTrackLoaded finishes
        // the activity with an error toast.
        long trackId = getIntent().getLongExtra("track", -1);
        loadRouteById(trackId);

        final AmazingSpinner sp = (AmazingSpinner) findViewById(R.id.sp_selector);
        String[] opts = getResources().getStringArray(R.array.edit_selector);
        // The spinner's starting position 0 matches the POINT default of the mode field. Later
        // selections go through onModeSelected.
        new DropdownController(sp, opts, 0).setListener(this::onModeSelected);

        typeButton = (ImageView) findViewById(R.id.ib_tipo);
        typeButton.setOnClickListener(this::onTypeClick);

        ((ImageButton) findViewById(R.id.Bt_clear)).setOnClickListener(this::onClearClick);
        ((ImageButton) findViewById(R.id.Bt_del)).setOnClickListener(this::onDeleteClick);
        ((ImageButton) findViewById(R.id.Bt_split)).setOnClickListener(this::onSplitClick);
        ((ImageButton) findViewById(R.id.Bt_add)).setOnClickListener(this::onAddClick);
        ((ImageButton) findViewById(R.id.Bt_wpt)).setOnClickListener(this::onWptClick);
        ((ImageButton) findViewById(R.id.Bt_undo)).setOnClickListener(this::onUndoClick);
        ((ImageButton) findViewById(R.id.Bt_tools)).setOnClickListener(this::onToolsClick);
    }

    @Override
    public MapSource getCurrentMap() {
        // A non-online map is kept only when its last tile layer contains the lat/lon passed in
        // the intent. Otherwise the map found by name under the same key is used, and the activity
        // finishes if there is none.
        MapSource map = findMapOrDefault("R_E");
        if (map == null) { finish(); return null; }
        if (!(map instanceof OnlineMapSource)) {
            double lat = getIntent().getDoubleExtra("lat", 0.0);
            double lon = getIntent().getDoubleExtra("lon", 0.0);
            TileInfo last = map.tiles[map.tiles.length - 1];
            if (!last.contains(lat, lon, 0, 0)) {
                map = findMapByName("R_E");
                if (map == null) { finish(); return null; }
            }
        }
        return map;
    }

    @Override
    public void refreshMapView() {
        // Called both by the map view and by onTrackLoaded. Whichever comes last, once the view
        // has a width, the route exists and a map is set, triggers the one-time fit.
        if (!fitted && viewWidth > 0 && route != null && mapController.hasMap()) {
            fitToRoute();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling before super.onDestroy keeps a running load from delivering its track to this
        // activity. The cleared stack drops references to route objects.
        if (loadTask != null) loadTask.cancel();
        loadTask = null;
        undoStack.clear();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 99 is the waypoint editor started by addPoint. The edited waypoint comes
        // back through the application's "wpt_mod" extra, not through the intent.
        if (route != null && requestCode == 99 && resultCode == RESULT_OK) {
            Waypoint original = overlay.getHoverPoint();
            Object result = aplicacion.removeExtra("wpt_mod");
            if (result instanceof Waypoint && original != null) {
                Waypoint modified = (Waypoint) result;
                undoStack.add(new WaypointSwapAction(original, modified));
                // The edited waypoint takes the original's list position. If the original is no
                // longer in the list, indexOf gives -1 and Math.max puts the new waypoint first.
                ArrayList<Waypoint> wpts = new ArrayList<>(route.getWaypoints());
                int idx = wpts.indexOf(original);
                wpts.remove(original);
                wpts.add(Math.max(idx, 0), modified);
                route.setWaypoints(wpts);
                overlay.setRoute(route);
                this.modified = true;
                mapController.redraw();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // TouchMapController.GestureCallback

    @Override
    public void onPan(float x, float y) {
        // Starts a drag when an overlay item is under the touch; otherwise records an undo entry
        // for the route point found there.
        if (route == null || mapController.getOverlayManager() == null) return;
        int[] p = mapController.transformPoint((int)x, (int)y, null);
        MapOverlay.ViewParams hit = overlay.findHitAt(p[0], p[1]);
        if (hit != null) {
            UndoAction action;
            if (hit.transform != null) {
                // hit.transform marks a waypoint hit and hit.projection a track point. Each move
                // action saves the hit's origin values so that undo can put the item back.
                action = new MoveWaypointAction(hit.transform, hit.originX, hit.originY);
            } else {
                action = new MovePointAction(hit.projection, hit.originX, hit.originY);
            }
            undoStack.add(action);
            VibrationHelper.vibrateTick();
            dragging = true;
            // Clearing gesturing keeps the map from panning while the item is dragged. onScroll
            // then sends the deltas to overlay.dragBy.
            mapController.gesturing = false;
            mapController.redraw();
            modified = true;
        } else {
            double[] coords = new double[2];
            mapController.getOverlayManager().pixelToLatLon(p[0], p[1], coords);
            // When nothing is hit, the touch is converted to lat/lon and the overlay looks for a
            // route position there. The recorded RemovePointAction undoes by removing the point at
            // ref's segment and index.
            PointRef ref = overlay.findInsertPoint(coords[0], coords[1]);
            if (ref != null) {
                undoStack.add(new RemovePointAction(ref));
                modified = true;
                mapController.redraw();
            }
        }
    }

    @Override
    public boolean onPinch(float x, float y) {
        // Only POINT mode selects by touch. Both hover states are cleared first so the selection
        // reflects this touch alone.
        if (route == null || mode != EditMode.POINT) return true;
        overlay.clearHoverHit();
        overlay.clearHoverPoint();
        int[] p = mapController.transformPoint((int)x, (int)y, null);
        // A count above 1 means both a track point and a waypoint were picked up, so the user
        // chooses which one stays selected.
        if (overlay.updateHover(p[0], p[1]) > 1) {
            new DialogWrapper.DialogBuilder(this)
                    .setTitle(R.string.options)
                    .setMessage(R.string.select_wpt_point)
                    .setPositiveButton(R.string.only_points, this::onPickPoints)
                    .setNegativeButton(R.string.waypoints, this::onPickWaypoints)
                    .create().show();
        }
        mapController.redraw();
        return true;
    }

    /**
     * Keeping only track points means dropping the hovered waypoint and leaving the hover hit.
     */
    public final void onPickPoints(DialogInterface dlg, int w) {
        overlay.clearHoverPoint();
        mapController.redraw();
    }

    /**
     * Keeping waypoints means dropping the hovered track point and leaving the hovered waypoint.
     */
    public final void onPickWaypoints(DialogInterface dlg, int w) {
        overlay.clearHoverHit();
        mapController.redraw();
    }

    @Override
    public boolean onScroll(boolean freeMove, float x1, float y1, float x2, float y2) {
        if (dragging) {
            // Uses x2 and y2 as the drag offset passed to the overlay, which moves the grabbed
            // item.
            overlay.dragBy(x2, y2);
            mapController.redraw();
            return true;
        }
        // POINT mode, and scrolls flagged as free movement, return true without drawing. FREE and
        // DRAW feed the first touch coordinate, converted to map pixels, into the stroke and
        // return false.
        if (mode == EditMode.POINT || freeMove) return true;
        int[] p = mapController.transformPoint((int)x1, (int)y1, null);
        drawer.onTouchMove(p);
        mapController.redraw();
        return false;
    }

    @Override
    public boolean onGestureStart(float x, float y) {
        // During a drag, and in FREE or DRAW mode, the method returns false; in FREE and DRAW the
        // touch first starts a new stroke at the converted map pixel. POINT mode returns true.
        if (dragging) return false;
        if (mode == EditMode.POINT) return true;
        int[] p = mapController.transformPoint((int)x, (int)y, null);
        drawer.onTouchDown(p);
        return false;
    }

    @Override
    public void onGestureEnd() {
        if (dragging) {
            dragging = false;
            // The move action at the top of the stack is the one pushed in onPan. Its redo only
            // records the item's final coordinates in lastLat and lastLon, and undo still restores
            // the origin.
            if (!undoStack.isEmpty()) {
                UndoAction top = undoStack.peek();
                if (top instanceof MoveWaypointAction) {
                    ((MoveWaypointAction) top).redo();
                } else if (top instanceof MovePointAction) {
                    ((MovePointAction) top).redo();
                }
            }
            // The overlay commits the dragged position before the selection is cleared, so the
            // next hover test sees the moved item.
            overlay.commitEdit();
            overlay.clearHoverHit();
            overlay.clearHoverPoint();
            mapController.redraw();
            modified = true;
        } else {
            if (mode != EditMode.POINT) {
                // Closes the stroke. FREE mode keeps it in the drawer as the selection area; DRAW
                // mode takes its track, resets the drawer and splices the points into the route.
                drawer.finishSegment();
                if (mode == EditMode.DRAW) {
                    Track t = drawer.getTrack();
                    drawer.reset();
                    insertDrawnSegment(t);
                }
            }
            updateScaleBar();
        }
    }

    // WaypointTypeDialog.OnWaypointSelectedListener

    @Override
    public void onWaypointSelected(WaypointIcon wp) {
        // Only the icon index and the button image change. Existing waypoints keep their icons;
        // the index applies to later waypoints.
        waypointIcon = wp.iconIndex;
        typeButton.setImageDrawable(new BitmapDrawable(getResources(), wp.getBitmap()));
    }

    // CoordinateInputDialog.OnCoordinatesSetListener

    @Override
    public void onCoordinatesSet(double[] c, CoordinateInputDialog dlg) {
        // c holds latitude, longitude and altitude. NaN or out-of-range values (latitude outside
        // -90..90, longitude outside -180..180) are ignored without feedback.
        if (Double.isNaN(c[0]) || Double.isNaN(c[1]) || c[1] < -180 || c[1] > 180 || c[0] < -90 || c[0] > 90) {
            return;
        }
        RouteEditorOverlay.HitInfo hit = overlay.getHoverHit();
        // The hover indexes are checked against the current segment list, because segments may
        // have changed since the hover was set.
        if (hit == null || hit.routeIndex >= route.getSegments().size()) return;
        TrackPath seg = route.getSegments().get(hit.routeIndex);
        if (hit.pointIndex >= seg.size()) return;
        TrackPoint2 tp = seg.pointAt(hit.pointIndex);
        // The point's current coordinates are captured as the undo origin before they are
        // overwritten. Altitude is changed too but is not restored by undo.
        undoStack.add(new MovePointAction(tp, tp.latitude, tp.longitude));
        tp.latitude = c[0];
        tp.longitude = c[1];
        tp.altitude = (float) c[2];
        overlay.clearHoverHit();
        overlay.clearHoverPoint();
        // The overlay items are rebuilt for the current provider and zoom, so the moved point is
        // redrawn at its new place.
        overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
        modified = true;
        mapController.redraw();
    }

    // Menu click handlers

    public final void onClearClick(View v) {
        clearSelection();
    }

    private void onDeleteClick(View v) {
        deleteSelected();
    }

    private void onSplitClick(View v) {
        splitAtPoint();
    }

    public final void onAddClick(View v) {
        addPoint();
    }

    public final void onWptClick(View v) {
        addWaypointAtLocation();
    }

    public final void onUndoClick(View v) {
        undo();
    }

    public final void onToolsClick(View v) {
        showToolsMenu();
    }

    public final void onDeletePointsOnly(DialogInterface dlg, int w) { deleteSelection(true, false); }
    public final void onDeleteWaypointsOnly(DialogInterface dlg, int w) { deleteSelection(false, true); }
    public final void onDeleteAll(DialogInterface dlg, int w) { deleteSelection(true, true); }

    private void onTypeClick(View v) {
        // The chosen type comes back through onWaypointSelected.
        WaypointTypeDialog.showTypeDialog(getSupportFragmentManager(), "wps", true);
    }

    public final void onModeSelected(int position) {
        // Spinner positions map 0 to POINT and 1 to FREE; every other position means DRAW.
        EditMode newMode = position == 0 ? EditMode.POINT : (position == 1 ? EditMode.FREE : EditMode.DRAW);
        setMode(newMode);
    }

    // Menu handling

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Item ids are dispatched in onOptionsItemSelected: 4 shows help, 3 opens the map
        // selector, 0 cancels and 1 confirms. The group and order values use the same numbers.
        m.add(4, 4, 0, "")
                .setIcon(IconUtil.tinted(R.drawable.botones_ayuda, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.add(3, 3, 0, "")
                .setIcon(IconUtil.tinted(R.drawable.botones_site, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.add(0, 0, 0, "")
                .setIcon(IconUtil.tinted(R.drawable.botones_ko, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.add(1, 1, 0, "")
                .setIcon(IconUtil.tinted(R.drawable.botones_ok, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
            // The cancel item and the home button both finish with RESULT_CANCELED and discard
            // edits without asking.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case 1:
                // Confirming with no edits finishes like cancel. With edits, the user must confirm
                // before saveRoute runs.
                if (modified) {
                    new DialogWrapper.DialogBuilder(this)
                            .setTheme(3)
                            .setMessage(R.string.save_exit)
                            .setPositiveButton(R.string.ok, this::onSaveConfirmed)
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return true;
            case 3:
                openMapSelector();
                return true;
            case 4:
                showHelp();
                return true;
            default:
                return false;
        }
    }

    public final void onSaveConfirmed(DialogInterface dlg, int w) {
        saveRoute();
    }

    public final void saveRoute() {
        // The progress dialog cannot be cancelled, so the activity stays until writeRoute posts
        // onRouteSaved.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(this::writeRoute);
    }

    public final void writeRoute() {
        // Runs on a worker thread and changes the route directly before saving. Clearing the
        // source path leaves the saved track with none.
        route.accumulateSegments();
        route.setSourcePath(null);
        // stored whole, points and waypoints, as a new track (an update writes only the track and segment rows)
        TrackDbOps.saveTrackAndGetId(route);
        runOnUiThread(this::onRouteSaved);
    }

    public final void onRouteSaved() {
        dismissProgressDialog();
        Intent intent = new Intent();
        // The caller gets the saved track's database id under "tk_id" together with RESULT_OK.
        intent.putExtra("tk_id", route.dbId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showHelp() {
        String msg = getString(R.string.editor_info0) + getString(R.string.editor_info3);
        MessageDialogFragment.newInstance(getString(R.string.qa_orux_help), msg, false)
                .showDialog(getSupportFragmentManager(), "info", true);
    }

    // Core operations

    public final void setMode(EditMode newMode) {
        // Both hover selections are cleared on every switch, so a selection made in one mode never
        // carries into another.
        mode = newMode;
        overlay.clearHoverHit();
        overlay.clearHoverPoint();
        if (mode == EditMode.DRAW) {
            // DRAW mode starts from an empty stroke drawn with the user's draw color and width.
            // The other modes use fixed colors and a width of three times the screen density.
            drawer.reset();
            drawer.setDrawingEnabled(false);
            drawer.setLineColor(aplicacion.settings.drawColor);
            drawer.setLineWidth(aplicacion.settings.drawWidth);
        } else {
            drawer.setDrawingEnabled(true);
            drawer.setSegmentColor(0x80A0A0A0);
            drawer.setLineColor(0xFF000000);
            drawer.setLineWidth(aplicacion.settings.density * 3.0f);
        }
        mapController.redraw();
    }

    /**
     * Picks the deepest tile layer at which the route's extent still fits in 92% of the view, then
     * centers the map on the route.
     */
    public final void fitToRoute() {
        MapSource map = mapController.getProvider();
        if (map == null) return;

        fitted = true;

        // Uses bounds[0] and bounds[1] as latitudes and bounds[2] and bounds[3] as longitudes, as
        // the center calculation does. A route with no latitude extent is only set on the overlay,
        // not fitted.
        if (route.bounds[1] > route.bounds[0] && viewWidth > 0) {
            float s = mapController.getZoom();
            // The view size is divided by the current zoom to get the pixel budget. For example, a
            // 1000×800 view at zoom 1 gives dx 920 and dy 736.
            int dx = (int)(viewWidth * 0.92f / s);
            int dy = (int)(viewHeight * 0.92f / s);
            double centerLat = (route.bounds[0] + route.bounds[1]) / 2.0;
            double centerLon = (route.bounds[2] + route.bounds[3]) / 2.0;

            // deepest layer at which the whole route still fits in the view
            int layer = 0;
            int[] tl = {0, 0};
            int[] br = {0, 0};
            int[] cr = {0, 0};
            for (int i = 0; i < map.tiles.length; i++) {
                MapGeometry geom = map.tiles[i].getProjection();
                geom.latLonToPixel(route.bounds[1], route.bounds[2], tl);
                geom.latLonToPixel(route.bounds[1], route.bounds[3], br);
                geom.latLonToPixel(route.bounds[0], route.bounds[2], cr);
                // tl to br measures the width along one latitude, and tl to cr the height along
                // one longitude. The loop stops at the first layer where either side reaches the
                // budget. If a route is 600 px wide at layer 3 and 1200 px at layer 4, layer is 3.
                // If no layer fits, layer stays 0.
                if (Math.abs(tl[0] - br[0]) >= dx || Math.abs(tl[1] - cr[1]) >= dy) {
                    break;
                }
                layer = i;
            }
            Location loc = new Location("");
            loc.setLatitude(centerLat);
            loc.setLongitude(centerLon);
            mapController.switchMap(map, layer, 1.0f, true, true, loc, false);
            mapController.centerAt(centerLat, centerLon);
            mapController.zoomBy2(1.0f);
        }

        overlay.setRoute(route);
        updateScaleBar();
        mapController.redraw();
    }

    public final void loadRouteById(long trackId) {
        // The progress dialog can be cancelled: onProgressCancelled cancels the task and finishes
        // the activity.
        displayProgressDialog(getString(R.string.proceso_largo), this::onProgressCancelled, false);
        final CancelableTask task = new CancelableTask() {
            @Override
            public void run() {
                // The track is loaded on the task's thread. The cancelled flag is checked only
                // after the load, so a cancelled load still runs to the end but delivers nothing.
                Track t = TrackDbOps.loadTrack(trackId, true, true, false);
                if (t != null) t.setLoaded(true);
                if (cancelled) return;
                runOnUiThread(() -> onTrackLoaded(t));
                // loadTask is cleared after the UI callback has been posted, not after it has run.
                loadTask = null;
            }

            public final void onTrackLoaded(Track t) {
                dismissProgressDialog();
                // Checked again on the UI thread, because the activity may have been cancelled,
                // destroyed or finished after the track was posted.
                if (cancelled || destroyed || isFinishing()) return;
                route = t;
                // A null load means the id was not found or could not be read. The editor closes
                // and shows a generic error toast.
                if (route == null) {
                    finish();
                    aplicacion.postToast(R.string.error, 0, 3);
                } else {
                    refreshMapView();
                }
            }
        };
        loadTask = task;
        task.start();
    }

    public final void onProgressCancelled(DialogInterface dlg) {
        if (loadTask != null) loadTask.cancel();
        finish();
        loadTask = null;
    }

    public final void addPoint() {
        // A hovered track point takes priority: it gets a coordinate dialog filled with its
        // current position and altitude, with this activity as the coordinates listener. Otherwise
        // the hovered waypoint is opened in the waypoint editor.
        RouteEditorOverlay.HitInfo hit = overlay.getHoverHit();
        if (hit != null && hit.routeIndex < route.getSegments().size()
                && hit.pointIndex < route.getSegments().get(hit.routeIndex).size()) {
            TrackPoint2 tp = route.getSegments().get(hit.routeIndex).pointAt(hit.pointIndex);
            CoordinateInputDialog dlg = new CoordinateInputDialog(
                    this, tp.latitude, tp.longitude, tp.altitude, Double.NaN, Double.NaN,
                    true, false, this, R.string.qa_move_map2);
        } else {
            Waypoint wp = overlay.getHoverPoint();
            if (wp == null) {
                aplicacion.postToast(R.string.nothing_to_edit, 0, 4);
            } else {
                Intent i = new Intent(this, ActivityWptCreation.class);
                // "notsave" is passed to the waypoint editor and the waypoint goes in through an
                // application extra. The edited copy comes back through onActivityResult under
                // request code 99.
                i.putExtra("notsave", true);
                aplicacion.putExtra("wpt_to_edit", wp);
                startActivityForResult(i, 99);
            }
        }
    }

    public final void addWaypointAtLocation() {
        Location loc = mapController.getLocation();
        // The waypoint is placed at the map's current location, with elevation from the default
        // elevation provider and the last chosen icon index.
        float elev = CompositeElevationProvider.getDefault().getElevation(loc.getLatitude(), loc.getLongitude());
        Waypoint wp = new Waypoint(route, 0, 0,
                loc.getLongitude(), loc.getLatitude(), elev, new Date(), waypointIcon, null, "");
        route.addWaypoint(wp, false);
        undoStack.add(new AddWaypointAction(wp));
        refreshOverlay();
    }

    public final void refreshOverlay() {
        // Shared last step of most edits: rebuilds the overlay items for the current map and zoom,
        // sets modified and redraws. undo also goes through here, so undoing marks the route
        // modified too.
        overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
        modified = true;
        mapController.redraw();
    }

    public final void clearSelection() {
        aplicacion.postToast(R.string.select_clear, 0, 1);
        // Resetting the drawer drops any FREE-mode area selection along with both hover
        // selections.
        drawer.reset();
        overlay.clearHoverHit();
        overlay.clearHoverPoint();
        mapController.redraw();
    }

    public final void deleteSelected() {
        boolean[] sel = findSelectionState();
        // Exactly one kind selected means it is deleted straight away. Reaching the sel[0] branch
        // means both kinds are selected, so the user picks points, waypoints or both.
        if (sel[0] ^ sel[1]) {
            aplicacion.postToast(R.string.delet_points, 0, 1);
            deleteSelection(sel[0], sel[1]);
        } else if (sel[0]) {
            new DialogFactory.Builder(this)
                    .setTitleRes(R.string.delete_all)
                    .setConfirmButtonRes(R.string.only_points, this::onDeletePointsOnly)
                    .setCancelButtonRes(R.string.waypoints, this::onDeleteWaypointsOnly)
                    .setNeutralButtonRes(R.string.only_both, this::onDeleteAll)
                    .create().show();
        } else {
            aplicacion.postToast(R.string.nothing_sel, 0, 2);
        }
    }

    public final void deleteSelection(boolean points, boolean waypoints) {
        // POINT mode deletes the hovered items on the UI thread, FREE mode deletes everything
        // inside the drawn area on a worker, and DRAW mode deletes nothing.
        if (mode == EditMode.POINT) {
            deletePoints(points, waypoints);
        } else if (mode == EditMode.FREE) {
            deleteSelectionAsync(points, waypoints);
        }
    }

    public final void deletePoints(boolean points, boolean waypoints) {
        boolean changed = false;
        // The composite is pushed before anything is known to change. If nothing matches, an empty
        // entry stays on the stack and one undo press uses it up without changing anything.
        CompositeAction composite = new CompositeAction();
        undoStack.add(composite);

        if (points) {
            RouteEditorOverlay.HitInfo hit = overlay.getHoverHit();
            if (route != null && hit != null && hit.routeIndex < route.getSegments().size()) {
                TrackPath seg = route.getSegments().get(hit.routeIndex);
                if (hit.pointIndex < seg.size()) {
                    // The removed point is saved with its segment and index, so InsertPointAction
                    // can put it back at the same place.
                    PointRef ref = new PointRef();
                    ref.routeIndex = hit.routeIndex;
                    ref.pointIndex = hit.pointIndex;
                    ref.point = seg.pointAt(hit.pointIndex);
                    seg.removePoint(hit.pointIndex);
                    composite.add(new InsertPointAction(ref));
                    changed = true;
                    modified = true;
                }
            }
            overlay.clearHoverHit();
        }

        if (waypoints) {
            Waypoint wp = overlay.getHoverPoint();
            if (wp != null) {
                ArrayList<Waypoint> wpts = new ArrayList<>(route.getWaypoints());
                wpts.remove(wp);
                route.setWaypoints(wpts);
                composite.add(new RemoveWaypointAction(wp));
                changed = true;
                modified = true;
                overlay.clearHoverPoint();
            }
        }

        if (changed) {
            drawer.reset();
            overlay.setRoute(route);
            mapController.redraw();
        }
    }

    /**
     * Splitting needs a hovered point that lies strictly inside its segment.
     */
    public final void splitAtPoint() {
        RouteEditorOverlay.HitInfo hit = overlay.getHoverHit();
        if (hit == null || hit.routeIndex >= route.getSegments().size()
                || hit.pointIndex >= route.getSegments().get(hit.routeIndex).size()) {
            aplicacion.postToast(R.string.tap_point, 0, 4);
            return;
        }
        final TrackPath seg = route.getSegments().get(hit.routeIndex);
        final int size = seg.size();
        // The first and last points cannot be split points, because one side would be left with a
        // single point. For a 10-point segment, indexes 1 through 8 are accepted.
        if (hit.pointIndex == 0 || hit.pointIndex >= size - 1) {
            aplicacion.postToast(R.string.err_new_seg, 0, 4);
            return;
        }
        new DialogWrapper.DialogBuilder(this)
                .setTitle(R.string.options)
                .setMessage(R.string.ask_split)
                .setPositiveButton(R.string.ok, (dlg, which) -> splitSegment(seg, hit, size, dlg, which))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void splitSegment(TrackPath seg, RouteEditorOverlay.HitInfo hit, int size, DialogInterface dlg, int which) {
        // The split point goes into both halves. With 10 points split at index 4, the old segment
        // keeps points 0–4 and the new one gets points 4–9.
        TrackPath newSeg = route.startNewSegment();
        List<TrackPoint2> pts = seg.copyPoints();
        newSeg.setPoints(new ArrayList<>(pts.subList(hit.pointIndex, size)));
        seg.setPoints(new ArrayList<>(pts.subList(0, hit.pointIndex + 1)));
        // The undo entry copies both halves now. Its undo removes the last segment, so it depends
        // on the new segment still being the last one when undone.
        undoStack.add(new MergeSegmentsAction(seg, newSeg));
        aplicacion.postToast(R.string.done, 0, 1);
        refreshOverlay();
    }

    /**
     * Joins every non-empty segment into one in list order. If any segment starts earlier than the
     * previous one ends, the join needs the user's confirmation (force).
     */
    public final void joinSegments(boolean force) {
        ArrayList<TrackPoint2> pts = new ArrayList<>();
        boolean sorted = false;
        for (TrackPath seg : route.getSegments()) {
            TrackPoint2 first = seg.firstPoint();
            if (first == null) continue;
            if (!pts.isEmpty()) {
                TrackPoint2 last = pts.get(pts.size() - 1);
                // For example, if segment A ends at time 500 and segment B starts at 300, the
                // order conflicts. Without force the method returns before changing anything and
                // asks the user; onForceConfirmed calls it again with force.
                if (first.time < last.time) {
                    if (force) {
                        sorted = true;
                    } else {
                        confirmForce();
                        return;
                    }
                }
            }
            pts.addAll(seg.getPoints());
        }
        if (sorted) {
            // In a forced join, every point's time is set to 0, including points that were in
            // order, so the joined segment has no timestamps that contradict each other.
            for (TrackPoint2 pt : pts) pt.time = 0L;
        }
        Track newRoute = new Track();
        newRoute.getCurrent().setPoints(pts);
        // The old segment list object is kept for undo, and undo puts it back unchanged.
        undoStack.add(new ReplaceRouteAction(route.getSegments(), newRoute.getSegments()));
        route.setSegments(newRoute.getSegments());
        aplicacion.postToast(R.string.done, 0, 1);
        refreshOverlay();
    }

    public final void confirmForce() {
        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(getString(R.string.edit_force))
                .setPositiveButton(R.string.aceptar, this::onForceConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void onForceConfirmed(DialogInterface dlg, int w) {
        joinSegments(true);
    }

    public final void undo() {
        if (!undoStack.isEmpty()) {
            undoStack.pop().undo();
            refreshOverlay();
        }
    }

    public final void closeSegment() {
        // Closing works on the segment of the hovered track point. The segment must not already be
        // closed or looped.
        if (overlay.getHoverHit() == null) {
            safeToast(R.string.err_no_point, 3);
        } else {
            TrackPath seg = overlay.getHoverRoute();
            if (seg != null) {
                if (!seg.closedLoop && !seg.closed) {
                    CloseSegmentAction action = new CloseSegmentAction(seg);
                    // redo is called here once to apply the change. It adds a copy of the first
                    // point at the end and sets the closed, loop, area and fill flags; undo
                    // reverses both.
                    action.redo();
                    undoStack.add(action);
                    refreshOverlay();
                } else {
                    safeToast(R.string.err_alr_closed, 3);
                }
            }
        }
    }

    public final void showToolsMenu() {
        ListDialogBuilder builder = new ListDialogBuilder();
        // The closing entry is appended after the resource entries. onToolsSelected assumes the
        // list order.
        List<String> entries = new ArrayList<>(ArrayUtils.toList(getResources().getStringArray(R.array.entries_list_ed_tools)));
        entries.add(getString(R.string.close_as_pol));
        builder.show(this, this::onToolsSelected, entries.toArray(new String[0]), getString(R.string.menu_tools2));
    }

    public final void simplifyDialog() {
        View content = View.inflate(this, R.layout.simplify, null);
        // The checkbox in the simplify layout is hidden, so only the tolerance field is used.
        content.findViewById(R.id.checkBox1).setVisibility(View.GONE);
        final EditText et = (EditText) content.findViewById(R.id.editText);
        new DialogFactory.Builder(this)
                .setCustomView(content)
                .setConfirmButtonRes(R.string.aceptar, (dlg, which) -> onSimplifyConfirm(et, dlg, which))
                .setCancelButtonRes(R.string.cancel, (dlg, which) -> onSimplifyCancel(et, dlg, which))
                .setCancelable(false)
                .create().show();
    }

    public final void onSimplifyConfirm(EditText et, DialogInterface dlg, int which) {
        KeyboardUtils.hideKeyboard(this, et.getWindowToken());
        double tol;
        try {
            tol = Double.parseDouble(et.getText().toString());
            // A zero or negative tolerance is rejected the same way as text that cannot be parsed.
            if (tol <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            aplicacion.postToast(R.string.wrong_value, 0, 3);
            return;
        }
        // Copies the current route reference so the worker simplifies the track that was shown
        // when the user confirmed.
        final Track tmp = route;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> simplifyTrack(tmp, tol));
    }

    public final void onSimplifyCancel(EditText et, DialogInterface dlg, int which) {
        KeyboardUtils.hideKeyboard(this, et.getWindowToken());
    }

    public final void simplifyTrack(Track t, double tol) {
        Track result = ElevationTools.simplifyTracks(t, tol);
        runOnUiThread(() -> applyReplacedRoute(result));
    }

    public final void applyReplacedRoute(Track result) {
        // If the activity has gone away, the result is dropped before the dialog is dismissed.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        // The segment list in place before the simplification is saved, so one undo brings back
        // all original segments.
        undoStack.add(new ReplaceRouteAction(route.getSegments(), result.getSegments()));
        route.setSegments(result.getSegments());
        aplicacion.postToast(R.string.done, 0, 1);
        refreshOverlay();
    }

    public final void onToolsSelected(DialogInterface dlg, int which) {
        // Indexes follow the list built in showToolsMenu; any other index does nothing.
        switch (which) {
            case 0:
                simplifyDialog();
                break;
            case 1:
                joinSegments(false);
                break;
            case 2:
                closeSegment();
                break;
        }
    }

    public final void deleteSelectionAsync(boolean points, boolean waypoints) {
        Track sel = drawer.getTrack();
        // Area deletion needs a stroke with at least one point; otherwise nothing happens.
        if (sel == null || sel.getFirstPoint() == null) return;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> computeDeletion(points, sel, waypoints));
    }

    public final void applyDeletion(boolean points, ArrayList<TrackPath> newSegments, boolean waypoints,
                               ArrayList<Waypoint> newWaypoints, CompositeAction composite) {
        dismissProgressDialog();
        if (points) route.setSegments(newSegments);
        if (waypoints) route.setWaypoints(newWaypoints);
        undoStack.add(composite);
        drawer.reset();
        overlay.setRoute(route);
        mapController.redraw();
    }

    public final void computeDeletion(boolean points, Track selection, boolean waypoints) {
        int segIdx = 0;
        int pointIdx;
        CompositeAction composite = new CompositeAction();
        // Only the lists are copied. The TrackPath objects are the route's own, so points are
        // removed from the live segments while the worker runs.
        ArrayList<TrackPath> newSegments = new ArrayList<>(route.getSegments());
        ArrayList<Waypoint> newWaypoints = new ArrayList<>(route.getWaypoints());

        if (points) {
            for (Iterator<TrackPath> segIt = newSegments.iterator(); segIt.hasNext();) {
                TrackPath seg = segIt.next();
                pointIdx = 0;
                // pointIdx follows the index in the shrinking list. Say a, b and c are at 0, 1 and
                // 2 and a and b are removed: a is recorded at 0, and b, now at 0, is also recorded
                // at 0. Undo pops b first (inserted at 0), then a (inserted at 0), giving a, b, c
                // again.
                Iterator<TrackPoint2> ptIt = seg.pointIterator();
                while (ptIt.hasNext()) {
                    TrackPoint2 pt = ptIt.next();
                    if (selection.isInside(pt.latitude, pt.longitude)) {
                        modified = true;
                        PointRef ref = new PointRef();
                        ref.routeIndex = segIdx;
                        ref.pointIndex = pointIdx;
                        ref.point = pt;
                        composite.add(new InsertPointAction(ref));
                        ptIt.remove();
                        --pointIdx;
                    }
                    ++pointIdx;
                }
                // The read lock is released once the segment's points have been iterated.
                seg.releaseReadLock();
                // An emptied segment is dropped and segIdx is not advanced, so later segments'
                // recorded indexes match the shortened list. Its AddSegmentAction is pushed after
                // its points, so undo recreates the empty segment before putting the points back
                // into it.
                if (seg.firstPoint() == null) {
                    modified = true;
                    segIt.remove();
                    composite.add(new AddSegmentAction(segIdx));
                } else {
                    ++segIdx;
                }
            }
        }

        if (waypoints) {
            for (Iterator<Waypoint> wptIt = newWaypoints.iterator(); wptIt.hasNext();) {
                Waypoint wp = wptIt.next();
                if (selection.isInside(wp.latitude, wp.longitude)) {
                    modified = true;
                    composite.add(new RemoveWaypointAction(wp));
                    wptIt.remove();
                }
            }
        }

        // The new lists and the undo composite go to the UI thread, where the route's lists are
        // replaced and the composite is pushed as one undo step.
        runOnUiThread(() -> applyDeletion(points, newSegments, waypoints, newWaypoints, composite));
    }

    public final void insertDrawnSegment(Track drawn) {
        TrackPath drawnSeg = drawn.getCurrent();
        // A stroke of fewer than two points is thrown away.
        if (drawnSeg.size() < 2) return;

        TrackPoint2 startPt = drawnSeg.firstPoint();
        TrackPoint2 endPt = drawnSeg.lastPoint();
        int[] out = new int[2];

        // Each end of the stroke is projected into map pixels and hover-tested to find the nearest
        // route point. The hover state is cleared after each test, so the user's selection is not
        // left changed.
        mapController.getMapSource().getProjection().latLonToPixel(startPt.latitude, startPt.longitude, out);
        overlay.updateHover(out[0], out[1]);
        RouteEditorOverlay.HitInfo startHit = overlay.getHoverHit();
        overlay.clearHoverHit();
        overlay.clearHoverPoint();

        mapController.getMapSource().getProjection().latLonToPixel(endPt.latitude, endPt.longitude, out);
        overlay.updateHover(out[0], out[1]);
        RouteEditorOverlay.HitInfo endHit = overlay.getHoverHit();
        overlay.clearHoverHit();
        overlay.clearHoverPoint();

        // If either end misses the route, or the ends touch different segments, the stroke is
        // appended as a new segment. Its undo removes the last segment.
        if (endHit == null || startHit == null || startHit.routeIndex != endHit.routeIndex) {
            List<TrackPoint2> pts = drawnSeg.copyPoints();
            route.startNewSegment().setPoints(pts);
            undoStack.add(new JoinSegmentsAction(-1, -1, 0, pts, null));
        } else {
            // Reversing the drawn points and swapping the hits makes the stroke run in the
            // segment's own direction, so startHit's index is never greater than endHit's.
            if (startHit.pointIndex > endHit.pointIndex) {
                Collections.reverse(drawnSeg.getPoints());
                RouteEditorOverlay.HitInfo tmp = startHit;
                startHit = endHit;
                endHit = tmp;
            }

            // splice the drawn points between both hits, spreading their times evenly
            TrackPath seg = overlay.getRoute().getSegments().get(startHit.routeIndex);
            List<TrackPoint2> segPts = seg.copyPoints();
            List<TrackPoint2> keepBefore = new ArrayList<>(segPts.subList(0, startHit.pointIndex + 1));
            // Drawn points get times evenly spaced between the two hit points, excluding both
            // ends. With times 1000 and 5000 and three drawn points, step is 1000 and the points
            // get 2000, 3000 and 4000.
            long timeStart = keepBefore.get(keepBefore.size() - 1).time;
            long timeEnd = segPts.get(endHit.pointIndex).time;
            long step = (timeEnd - timeStart) / (drawnSeg.size() + 1);
            int i = 1;
            for (TrackPoint2 pt : drawnSeg.getPoints()) {
                pt.time = timeStart + (long) i * step;
                ++i;
            }

            keepBefore.addAll(drawnSeg.getPoints());
            // The tail starts at the end hit itself. When both hits are the same point, that point
            // appears once before the drawn points and once after them.
            keepBefore.addAll(segPts.subList(endHit.pointIndex, segPts.size()));
            seg.setPoints(keepBefore);
            // The points between the two hits are saved for undo. When both hits are the same
            // point nothing is removed, and null is stored.
            ArrayList<TrackPoint2> removed = endHit.pointIndex > startHit.pointIndex
                    ? new ArrayList<>(segPts.subList(startHit.pointIndex + 1, endHit.pointIndex))
                    : null;
            undoStack.add(new JoinSegmentsAction(startHit.routeIndex, startHit.pointIndex, endHit.pointIndex,
                    drawnSeg.getPoints(), removed));
        }
        refreshOverlay();
    }

    private int roundToNiceValue(double value) {
        // Rounds to the nearest multiple of the leading power of ten. 347 gives mag 100 and f 300;
        // 47 is less than 50, so the result is 300, while 372 gives 400. When mag is 1, mag/2 is 0
        // in integer division, so 7.2 becomes 8.
        int mag = (int)Math.pow(10, (int)Math.log10(value));
        int f = (int)(value / (double)mag) * mag;
        if (value - (double)f < (double)(mag / 2)) {
            return f;
        }
        return f + mag;
    }

    private void updateScaleBar() {
        TileInfo ti = mapController.getMapSource();
        float s = mapController.getZoomFactor();
        if (ti != null) {
            Location loc = mapController.getLocation();
            // d is the ground distance covered by 100 density-scaled pixels, in the user's
            // distance unit, adjusted for the current zoom factor.
            double d = ti.computeDiagonal(loc.getLatitude(), loc.getLongitude()) * aplicacion.settings.density * 100.0
                    * aplicacion.settings.distanceFactor / s;
            String units = aplicacion.settings.distanceUnit;
            boolean AT1000 = false;
            // Distances below 1 unit are shown in a smaller unit. The 0.001 factor switches to
            // metres. The other known factor converts d to feet using 3.2808399. Any other factor
            // multiplies by 1000 and later divides the rounded value back, showing three decimals.
            if (d < 1.0) {
                if (aplicacion.settings.distanceFactor == 0.001) {
                    d *= 1000.0; units=" m";
                } else if (aplicacion.settings.distanceFactor == 0.000621371192) {
                    d = d * 3.2808399 / aplicacion.settings.distanceFactor; units=" ft";
                } else {
                    d *= 1000.0; AT1000 = true;
                }
            }
            int sc = roundToNiceValue(d);
            ((ImageView) findViewById(R.id.scaleView)).getLayoutParams().width =
                    (int) ((sc * 100) * aplicacion.settings.density / d);
            TextView tv = (TextView) findViewById(R.id.TextViewScale);
            TextView tvWeb = (TextView)findViewById(R.id.map_website);
            if (AT1000) {
                tv.setText(String.format(Aplicacion.fallbackLocale, "%.3f%s", sc / 1000.0, units));
            } else {
                tv.setText(String.format(Aplicacion.fallbackLocale, "%d%s", sc, units));
            }
            MapSource map = mapController.getProvider();
            if (map != null) {
                // The map's display name is rendered as HTML, and a link movement method lets
                // links in it be followed.
                tvWeb.setText(Html.fromHtml(map.getDisplayName()));
                tvWeb.setMovementMethod(TelLinkMovementMethod.getInstance());
            } else {
                tvWeb.setText("");
            }
        }
    }

    /**
     * res[0] says whether track points are selected and res[1] whether waypoints are. The hover
     * selection counts first, and a non-empty drawer stroke adds anything that lies inside its
     * area.
     */
    public final boolean[] findSelectionState() {
        boolean[] res = {false, false};
        res[0] = overlay.getHoverHit() != null;
        res[1] = overlay.getHoverPoint() != null;

        Track sel = drawer.getTrack();
        // The drawer's track is read without a null check, so the drawer must always hold a track
        // object, even an empty one.
        TrackPoint2 last = sel.getFirstPoint();
        if (last != null && !res[0]) {
            // The labeled break stops the scan at the first point inside the area. The finally
            // block releases each segment's read lock even when the loop exits early.
            forTrackPathLoop: for (TrackPath tp : route.getSegments()) {
                try {
                    Iterator<TrackPoint2> it = tp.readPoints().iterator();
                    while (it.hasNext()) {
                        GeoPoint gp = it.next();
                        if (sel.isInside(gp.latitude, gp.longitude)) {
                            res[0] = true;
                            break forTrackPathLoop;
                        }
                    }
                } finally {
                    tp.releaseReadLock();
                }
            }
        }
        // Waypoints are scanned only when a stroke exists and no waypoint is already hovered.
        if (last == null || res[1]) return res;
        for (Waypoint wp : route.getWaypoints()) {
            if (sel.isInside(wp.latitude, wp.longitude)) {
                res[1] = true;
                break;
            }
        }
        return res;
    }

    // Undo action classes

    public static class PointRef {
        /**
         * Segment index and point index at the moment the reference was recorded. Later edits can
         * shift these indexes, so undo order matters.
         */
        public int routeIndex;
        public int pointIndex;
        public TrackPoint2 point;
    }

    /**
     * Only undo is required. Move and close actions also have a redo that this class calls
     * directly.
     */
    public interface UndoAction {
        void undo();
    }

    public class RemovePointAction implements UndoAction {
        public final PointRef ref;
        public RemovePointAction(PointRef ref) { this.ref = ref; }
        public void undo() {
            // Removes by int index (List.remove(int)), not by object, so whatever point is at that
            // index at undo time is removed.
            route.getSegments().get(ref.routeIndex).getPoints().remove(ref.pointIndex);
        }
    }

    public class InsertPointAction implements UndoAction {
        public final PointRef ref;
        public InsertPointAction(PointRef ref) { this.ref = ref; }
        public void undo() {
            // If the segment no longer exists, a new segment is started. If the index is past the
            // end, the point is appended instead of raising an index error.
            TrackPath seg = route.getSegments().size() <= ref.routeIndex
                    ? route.startNewSegment()
                    : route.getSegments().get(ref.routeIndex);
            List<TrackPoint2> pts = seg.getPoints();
            if (pts.size() <= ref.pointIndex) {
                pts.add(ref.point);
            } else {
                pts.add(ref.pointIndex, ref.point);
            }
        }
    }

    public class MovePointAction implements UndoAction {
        public final TrackPoint2 point;
        public final double originLat;
        public final double originLon;
        /**
         * Final coordinates after a drag or edit, filled by the constructor and refreshed by redo.
         * undo uses only the origin.
         */
        public double lastLat, lastLon;

        public MovePointAction(TrackPoint2 p, double lat, double lon) {
            point = p;
            originLat = lat;
            originLon = lon;
            lastLat = p.latitude;
            lastLon = p.longitude;
        }

        public void redo() {
            lastLat = point.latitude;
            lastLon = point.longitude;
        }

        public void undo() {
            point.latitude = originLat;
            point.longitude = originLon;
        }
    }

    public class MoveWaypointAction implements UndoAction {
        public final Waypoint waypoint;
        public final double originLat;
        public final double originLon;
        public double lastLat, lastLon;

        /**
         * Unlike MovePointAction, lastLat and lastLon stay at their defaults until redo is called
         * at the end of a drag.
         */
        public MoveWaypointAction(Waypoint w, double lat, double lon) {
            waypoint = w;
            originLat = lat;
            originLon = lon;
        }

        public void redo() {
            lastLat = waypoint.latitude;
            lastLon = waypoint.longitude;
        }

        public void undo() {
            waypoint.latitude = originLat;
            waypoint.longitude = originLon;
        }
    }

    public class AddSegmentAction implements UndoAction {
        public final int index;
        public AddSegmentAction(int index) { this.index = index; }
        public void undo() {
            // An index equal to the segment count appends the new empty segment at the end. A
            // larger index is ignored.
            if (index <= route.getSegments().size()) {
                TrackPath seg = new TrackPath(route);
                List<TrackPath> paths = new ArrayList<>(route.getSegments());
                paths.add(index, seg);
                route.setSegments(paths);
            }
        }
    }

    public class RemoveWaypointAction implements UndoAction {
        public final Waypoint waypoint;
        public RemoveWaypointAction(Waypoint wp) { waypoint = wp; }
        public void undo() {
            // The waypoint is added back through addWaypoint with true as the second argument, not
            // put back at its former list index.
            route.addWaypoint(waypoint, true);
        }
    }

    public class AddWaypointAction implements UndoAction {
        public final Waypoint waypoint;
        public AddWaypointAction(Waypoint wp) { waypoint = wp; }
        public void undo() {
            route.removeWaypoint(waypoint);
        }
    }

    public class WaypointSwapAction implements UndoAction {
        public final Waypoint oldWaypoint;
        public final Waypoint newWaypoint;
        public WaypointSwapAction(Waypoint oldWp, Waypoint newWp) {
            oldWaypoint = oldWp;
            newWaypoint = newWp;
        }
        public void undo() {
            // The edited copy is removed and the original is added back, undoing the change made
            // in onActivityResult.
            route.removeWaypoint(newWaypoint);
            route.addWaypoint(oldWaypoint, true);
        }
    }

    public class ReplaceRouteAction implements UndoAction {
        /**
         * newSegments is stored but only oldSegments is used: undo puts back the segment list that
         * was replaced.
         */
        public final List<TrackPath> oldSegments;
        public final List<TrackPath> newSegments;
        public ReplaceRouteAction(List<TrackPath> oldSegs, List<TrackPath> newSegs) {
            oldSegments = oldSegs;
            newSegments = newSegs;
        }
        public void undo() {
            route.setSegments(oldSegments);
        }
    }

    public class MergeSegmentsAction implements UndoAction {
        public final TrackPath firstSegment;
        public final List<TrackPoint2> originalPoints;
        public final List<TrackPoint2> addedPoints;
        public MergeSegmentsAction(TrackPath first, TrackPath second) {
            firstSegment = first;
            // Both point lists are copied at construction, right after the split, so later edits
            // to either segment do not change the saved lists.
            originalPoints = first.copyPoints();
            addedPoints = second.copyPoints();
        }
        /**
         * Drops the last segment and writes the two saved point copies, concatenated without the
         * repeated split point, into the segment that was split.
         */
        public void undo() {
            route.removeLastSegment();
            ArrayList<TrackPoint2> all = new ArrayList<>(originalPoints);
            all.addAll(addedPoints.subList(1, addedPoints.size()));
            firstSegment.setPoints(all);
        }
    }

    public class JoinSegmentsAction implements UndoAction {
        public final int routeIndex;
        public final int fromIndex;
        public final int toIndex;
        public final List<TrackPoint2> drawnPoints;
        public final List<TrackPoint2> removedPoints;
        public JoinSegmentsAction(int routeIndex, int fromIndex, int toIndex, List<TrackPoint2> drawnPoints, ArrayList<TrackPoint2> removedPoints) {
            this.routeIndex = routeIndex;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.drawnPoints = drawnPoints;
            this.removedPoints = removedPoints;
        }
        public void undo() {
            if (routeIndex < 0) {
                route.removeLastSegment();
            } else if (route.getSegments().size() > routeIndex) {
                List<TrackPoint2> target = route.getSegments().get(routeIndex).getPoints();
                if (target.size() > fromIndex) {
                    // Rebuilds the segment as the prefix through fromIndex, then the removed
                    // points, then the tail that follows the drawn points. When toIndex equals
                    // fromIndex, the repeated hit point after the drawn points is skipped.
                    ArrayList<TrackPoint2> replacement = new ArrayList<>(target.subList(0, fromIndex + 1));
                    if (removedPoints != null) {
                        replacement.addAll(removedPoints);
                    }
                    // Worked case: a 10-point segment spliced from index 2 to index 6 with three
                    // drawn points becomes [0,1,2,d,d,d,6,7,8,9], and removed holds 3, 4 and 5.
                    // tailStart is 2+1+3+0 = 6, which rebuilds points 0 through 9. With equal
                    // indexes, the extra 1 skips the repeated hit point.
                    int tailStart = fromIndex + 1 + drawnPoints.size() + (toIndex > fromIndex ? 0 : 1);
                    if (tailStart < target.size()) {
                        replacement.addAll(target.subList(tailStart, target.size()));
                    }
                    target.clear();
                    target.addAll(replacement);
                }
            }
        }
    }

    public class CompositeAction implements UndoAction {
        /**
         * Child actions are undone in reverse order of adding, which the index bookkeeping in
         * computeDeletion depends on. Each undone child is moved onto the undone stack.
         */
        public final Stack<UndoAction> actions = new Stack<>();
        public final Stack<UndoAction> undone = new Stack<>();
        public void undo() {
            while (!actions.isEmpty()) {
                UndoAction a = actions.pop();
                a.undo();
                undone.add(a);
            }
        }
        public void add(UndoAction action) {
            actions.push(action);
        }
    }

    public class CloseSegmentAction implements UndoAction {
        public final TrackPath segment;
        public CloseSegmentAction(TrackPath seg) { segment = seg; }
        public void undo() {
            List<TrackPoint2> pts = segment.getPoints();
            if (!pts.isEmpty()) {
                // Removes the last point, which redo added as a copy of the first point, and
                // clears all four flags, whatever values they had before closing.
                pts.remove(pts.size() - 1);
            }
            segment.closed = segment.closedLoop = segment.showArea = segment.fillEnabled = false;
        }
        public void redo() {
            TrackPoint2 first = segment.firstPoint();
            // Uses firstPoint without a null check, so the segment must hold at least one point;
            // closeSegment only gets here through a hovered point.
            segment.appendPoint(first.clone(), true);
            segment.closed = segment.closedLoop = segment.showArea = segment.fillEnabled = true;
        }
    }
}
