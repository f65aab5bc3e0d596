/*
 * Lets the user build a route on the map inside a bottom-sheet panel. Each map tap or add press
 * reaches onMapUpdate, which appends a point and a marker to route, and the delete button undoes
 * the last one. The route holds one segment per leg, so after every change the overlay and the
 * distance text are recomputed and redrawn. The int mode picks the behaviour: mode 1 only measures
 * and closes without saving, while modes 2 and 3 save the route on a worker thread before handing
 * it on. Mode 2 also stops taking points at two and asks for an altitude. Once closing or saving
 * starts, inputLocked blocks any further points.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RouteCreatorLayer extends BottomSheetPanel implements MapListener {
    public final ActivityMap2 activity;
    /**
     * The route is built with typeId 4 while editing, and saveRoute switches it to 1. Each segment
     * holds one leg between two consecutive points.
     */
    public final Track route = new Track();
    public final RouteOverlay routeOverlay = new RouteOverlay();
    public Button altitudeButton;
    public TextView coordinatesView;
    public TextView distanceView;
    /**
     * Mirrors the cursor checkbox. While it is true, the last point gets the distance-line cursor
     * after every add or delete.
     */
    public boolean useCursor;
    public final int mode;
    public final VisibilityListener listener;
    /**
     * Set once closing or saving starts, after which onMapUpdate ignores every new point; nothing
     * here clears it.
     */
    public boolean inputLocked;

    public RouteCreatorLayer(ActivityMap2 activity, Track startTrack, Host host, VisibilityListener visibilityListener, int operationMode) {
        // The overlay passed to the superclass becomes item, the cursor line drawn from the last
        // point. The constructor and showCursorAt cast item back to DistanceLineOverlay.
        super(host, new DistanceLineOverlay(-1610612584) {
            @Override
            public int getPriority() {
                return 401;
            }
        });
        mode = operationMode;
        route.typeId = 4;
        DistanceLineOverlay overlay = (DistanceLineOverlay) item;
        overlay.setFlags(false,  true, true, true);
        this.activity = activity;
        listener = visibilityListener;
        // Only the last point of startTrack is used, as the first point of the new route, and it
        // is projected to screen pixels right away.
        if (startTrack != null){
            //parece que tiene ruta inicial
            final TrackPoint2 trkPt = startTrack.getLastPoint();
            if (trkPt!=null){
                int[] start = host.getOverlayManager().latLonToPixel(trkPt.latitude,trkPt.longitude,new int[] {0,0});
                // Deferred to the main thread because addPoint writes to distanceView, which is
                // only assigned in show.
                Aplicacion.instance.postToMainThread(() -> addRoutePoint(trkPt,start));
            }
        }

    }

    /**
     * Starts a fresh segment so that the next point does not join the previous leg.
     */
    private void confirmSegment(){
        route.startNewSegment();
        activity.safeToast(R.string.segment_added,Toast.LENGTH_LONG);
    }

    private void addCurrentLocation() {
        Location loc = host.getLocation();
        float altitude = (float) host.getAltitude();
        int[] pos = host.projectPoints(null);
        // Altitudes below -1000 are treated as no reading and stored as 0.
        if (altitude<-1000) altitude=0;
        onMapUpdate(null, loc.getLatitude(), loc.getLongitude(), altitude, pos);
    }

    private void showCleanOptions(){
        // Map input is locked only once the editor actually closes.
        // With no waypoints there is nothing to lose, so the editor closes without asking.
        if (mode == 1 || (route.getFirstWaypoint() == null && route.getLastWaypoint() == null)){
            closeEditor();
        } else {
            MessageDialogFragment dialog2 = MessageDialogFragment.newInstanceFromResources(R.string.options,R.string.clean_route,true);
            dialog2.setAcceptListener(() -> closeEditor());
            dialog2.showDialog(activity.getSupportFragmentManager(),"",true);
        }
    }

    /**
     * Modes 2 and 3 save the route, which also closes the panel. Mode 1, or any other value, just
     * closes it and drops the points.
     */
    private void finishEditing(){
        if (mode == 2 || mode == 3)
            saveRouteInBackground();
        else
            closeEditor();
    }

    /**
     * The listener gets false here and true in onRouteSaved, so it can tell a discard from a save.
     */
    private void closeEditor(){
        inputLocked = true;
        routeOverlay.clearTracks();
        host.refresh();
        dismiss();
        activity.hideMapPanels();
        listener.onVisibilityChanged(this, false);
    }

    private void showWaypoints(){
        WaypointTypeDialog.showTypeDialog(activity.getSupportFragmentManager(),"wpts",true);
    }

    private void showHelp() {
        // The help text is picked by mode: one for mode 1, one for mode 3, and a shared one for
        // everything else.
        MessageDialogFragment mdf = MessageDialogFragment.newInstance(activity.getString(R.string.qa_orux_help),
            activity.getString(mode==1? R.string.measure_builder_tool
            :mode==3? R.string.ruta_builder_tool2:R.string.ruta_builder_tool3),false);
        mdf.showDialog(activity.getSupportFragmentManager(),"",true);
    }

    /**
     * Edits the altitude shown on altitudeButton. Confirming passes the text to onAltitudeEntered,
     * and cancelling leaves the altitude unchanged.
     */
    private void showAltitudeDialog(View button) {
        View view = View.inflate(this.view.getContext(), R.layout.et_distance, null);
        final EditText distanceText = (EditText) view.findViewById(R.id.et);
        final TextView distanceAux = (TextView) view.findViewById(R.id.tv);
        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.ti);
        textInputLayout.setHint("(" + Aplicacion.instance.settings.altitudeUnit + ")");
        distanceText.setText(altitudeButton.getText());
        distanceAux.setText(R.string.alt_seen_sum);
        DialogFactory.Builder builder = new DialogFactory.Builder(view.getContext()).setCustomView(view);
        builder.setTitleRes(R.string.alt_seen).setConfirmButtonRes(R.string.aceptar, (dialog, which) -> onAltitudeEntered(distanceText, dialog, which))
            .setCancelButtonRes(R.string.cancel, null)
            .create().show();

    }

    private void onHelpClicked(View view) {
        showHelp();
    }

    private void onSegmentClicked(View view) {
        confirmSegment();
    }

    private void onAddClicked(View view) {
        addCurrentLocation();
    }

    private void onDelClicked(View view) {
        deleteLastPoint();
    }

    private void onOkClicked(View view) {
        finishEditing();
    }

    private void onCancelClicked(View view) {
        showCleanOptions();
    }

    private void onTypeClicked(View view) {
        showWaypoints();
    }

    private void addRoutePoint(TrackPoint2 trkPt, int[] start) {
        onMapUpdate(null, trkPt.latitude, trkPt.longitude, trkPt.altitude, start);
    }

    private void deleteLastPoint() {
        removeLastPoint();
    }

    /**
     * Called for every accepted point. It adds a marker waypoint at the point and appends the
     * point to the current segment. When that segment reaches two points, it starts a new segment
     * holding a copy of the same point, so each segment is one leg. For example, taps A, B and C
     * give the segments [A,B], [B,C] and [C].
     */
    public void addPoint(double lat, double lon, float altitude, int[] xy) {
        TrackPoint2 point = new TrackPoint2(lon, lat, altitude, 0L);
        Waypoint geoPhoto = new GeoPhoto(route, xy[0], xy[1], point.longitude, point.latitude, altitude, new Date(), 1, null, "");
        geoPhoto.pointY = 0.5f;
        geoPhoto.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bola_36), false);
        route.addWaypoint(geoPhoto, false);
        route.getCurrent().appendPoint(point, true);
        if (route.getCurrent().size() == 2) {
            route.startNewSegment();
            point = new TrackPoint2(lon, lat, altitude, 0L);
            route.getCurrent().appendPoint(point, true);
        }
        // Sums the distance field of every point in every segment. Each segment is named with the
        // length of its last point that has a positive distance, which serves as the leg label.
        double totalDistance = 0D;
        for (TrackPath trk : route.getSegments()) {
            for (TrackPoint2 trackPoint2 : trk.getPoints()) {
                double segLength = trackPoint2.distance;
                totalDistance+=segLength;
                if (segLength>0) trk.setName(FormatUtils.formatDistancePrecise(segLength));
            }
        }
        // The total is kept as a Float tag so that removeLastPoint can read it back as a number.
        distanceView.setTag((float)totalDistance);
        geoPhoto.markerType = Waypoint.OVERLAY.RULER;
        geoPhoto.setLabel(FormatUtils.formatDistancePrecise(totalDistance));
        // The text shows the total distance, then "<>", then the route's area description.
        distanceView.setText(String.format("%s <> %s", FormatUtils.formatDistancePrecise(totalDistance),AreaCalculator.describeArea(route,true)));
        // Removing and reloading the route's tracks makes the overlay redraw the changed geometry
        // at the current zoom.
        routeOverlay.removeTracks(route);
        routeOverlay.loadItems(host.getProvider(), host.getZoomLevel());
        // When a segment was just started, point is the copy that opens it, at the same position
        // as the tapped point.
        if (useCursor) {
            showCursorAt(point);
        }
        host.refresh();
    }

    /**
     * Enabling shows the cursor only if the route has a last point, while disabling hides it at
     * once.
     */
    public final void setCursorEnabled(boolean enable) {
        if (enable) {
            TrackPoint2 lastPoint = route.getLastPoint();
            if (lastPoint != null) {
                showCursorAt(lastPoint);
            }
        } else {
            item.setDrawing(false);
        }
        host.refresh();
    }

    /**
     * Runs on the UI thread, so it locks input and reads the altitude text here, since saveRoute
     * runs on a worker thread. Without altitudeButton, which is set only in mode 2, the altitude
     * is an empty string.
     */
    public final void saveRouteInBackground(){
        inputLocked = true;
        String defAltitud = "";
        if (altitudeButton!=null)
            defAltitud = altitudeButton.getText().toString();
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo),null,false);
        final String defAltitud2 = defAltitud;
        Aplicacion.instance.getWorkerPool().execute(() -> saveRoute(defAltitud2));

    }

    public Track getRoute() {
        return route;
    }

    /**
     * Runs on the UI thread after saveRoute. Mode 2 adds the track as an overlay, and any other
     * mode makes it the current route of RouteTracker.
     */
    public final void onRouteSaved(Track trk) {
        activity.dismissProgressDialog();
        if(mode== 2){
            trk.accumulate();
            OverlayLayer.getInstance().addTrack(trk,true,false,true);
        } else {
            RouteTracker.getInstance().setCurrentRoute(trk);
        }
        dismiss();
        activity.hideMapPanels();
        listener.onVisibilityChanged(this, true);
    }

    /**
     * This worker-thread step closes the track, fills in elevations from the DEM, and clears the
     * segment names that held leg lengths. Mode 2 also prefixes the route name, smooths the
     * elevations (argument 8) and adds gradient segments using the altitude text. Because it must
     * not touch views, the result goes back through runOnUiThread.
     */
    public final void saveRoute(String defAltitud){
        TrackImport.closeTrack(route);
        ElevationTools.fillElevationFromDem(route,true,true);
        route.typeId = 1;
        for (TrackPath trkSeg:route.getSegments()){
            trkSeg.setName("");
        }
        if(mode== 2){
            route.setName(Aplicacion.instance.getString(R.string.qa_vistas2) + " " + route.getName());
            ElevationTools.smoothElevations(route,8);
            ElevationTools.addGradientSegments(route,defAltitud);
        }
        route.accumulateSegments();
        route.setSourcePath(null);
        final Track addingRoute = route;
        activity.runOnUiThread(() -> onRouteSaved(addingRoute));
    }

    /**
     * Text that fails to parse is ignored, leaving the button and the preference unchanged. Valid
     * text is shown with US grouping and two decimals, so 1234.5 becomes 1,234.50. The raw text is
     * stored under the key that show reads as its default.
     */
    public final void onAltitudeEntered(EditText distanceText, DialogInterface dialog, int which) {
        String text = distanceText.getText().toString();
        try{
            final double altitudeTmp = Double.parseDouble(text);
            altitudeButton.setText(String.format(Locale.US,"%,.2f",altitudeTmp));
            ProfileUtils.getDefaultEditor().putString("_def_ob_al",text).apply();
        } catch (Exception ignore){
        }
    }

    public final void onCursorToggled(CompoundButton buttonView, boolean isChecked) {
        useCursor = isChecked;
        setCursorEnabled(isChecked);
    }

    @Override
    public void onMapUpdate(Waypoint obj, double lat, double lon, float altitud, int[] position) {
        // Exact equality with the last point filters out repeated updates at the same spot.
        if (inputLocked) return;
        GeoPoint lastPoint = route.getLastPoint();
        if (lastPoint != null && lastPoint.latitude == lat &&
            lastPoint.longitude == lon)
            return;

        // In mode 2, no more points are accepted once route.size() is 2 or more, and a toast is
        // shown instead.
        if (mode != 2 || route.size()<2){
            addPoint(lat, lon, altitud, position);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_two_p, Toast.LENGTH_SHORT, 3);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Shows the third string of the formatter's result.
        coordinatesView.setText(CoordinateFormatter.formatLocation(location, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2]);
    }

    /**
     * Borrar último punto
     */
    public final void removeLastPoint(){
        // Undoes addPoint by dropping the last waypoint and then the trailing single-point
        // segment.
        List trackPoints = route.getWaypoints();
        if (trackPoints.isEmpty())
            return;
        ArrayList points2 = new ArrayList<>(trackPoints);
        points2.remove(trackPoints.size()-1);
        route.setWaypoints(points2);
        route.removeLastSegment();
        TrackPath trkSegment = route.getCurrent();
        // If the now-current segment is the leg that ended at the removed point, it is replaced by
        // a segment holding only its first point. For example, [A,B], [B,C], [C] becomes [A,B],
        // [B].
        if (trkSegment.size()>1) {
            TrackPoint2 point2 = trkSegment.firstPoint();
            route.removeLastSegment();
            route.startNewSegment();
            trkSegment = route.getCurrent();
            trkSegment.appendPoint(point2,true);
        }
        TrackPoint2 lastPoint = route.getLastPoint();
        // With no last point, or with the cursor off, the cursor line is hidden.
        if(lastPoint != null && useCursor) {
            showCursorAt(lastPoint);
        } else {
            this.item.setDrawing(false);
        }
        // Recomputes the total as addPoint does, storing it as a Float tag that is then read back
        // to format the text.
        double totalLegnth = 0;
        for (TrackPath trk:route.getSegments()){
            for (TrackPoint2 pi:trk.getPoints()) {
                totalLegnth+=pi.distance;
            }
        }
        distanceView.setTag((float) totalLegnth);
        distanceView.setText(String.format("%s <> %s", FormatUtils.formatDistancePrecise((float )(distanceView.getTag())), AreaCalculator.describeArea(route,true)));
        routeOverlay.removeTracks(route);
        routeOverlay.loadItems(host.getProvider(), host.getZoomLevel());
        host.refresh();
    }

    /**
     * Turns on the cursor overlay, anchors its start at p, and reloads it for the current view.
     */
    public final void showCursorAt(TrackPoint2 p) {
        this.item.setDrawing(true);
        Location loc = new Location("");
        loc.setLatitude(p.latitude);
        loc.setLongitude(p.longitude);
        ((DistanceLineOverlay) this.item).setStartPoint(0, 0, loc);
        this.item.loadItems(host.getProvider(), host.getZoomLevel());
    }

    @Override
    public void dismiss() {
        // Hides the route layer from the map before the panel itself goes away.
        if (routeOverlay != null) {
            host.hideItem(routeOverlay);
        }
        super.dismiss();
    }

    @Override
    public void show(ViewGroup container, int attachAt, int behavior) {
        super.show(container, R.layout.route_creator, behavior);
        // The route layer is visible only while the panel is shown, and dismiss hides it again.
        host.showItem(routeOverlay);
        routeOverlay.setDrawing(true);

        ((TextView)view.findViewById(R.id.tv_tit)).setText(Aplicacion.instance.getString(
            mode==1?R.string.qa_adv_measure
            :mode==3?R.string.qa_trk_perfil
            :R.string.qa_vistas2));

        // Only mode 2 shows the altitude controls, starting from the stored value or "2.0". In
        // other modes altitudeButton stays null.
        if (mode == 2){

            view.findViewById(R.id.et_altitude).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tv_altitude)).setText(String.format("%s (%s)",
                activity.getString(R.string.alt_seen),Aplicacion.instance.settings.altitudeUnit));
            altitudeButton = (Button) view.findViewById(R.id.bt_altitude);
            altitudeButton.setText(ProfileUtils.getDefaultPrefs().getString("_def_ob_al","2.0"));
            altitudeButton.setOnClickListener(view -> showAltitudeDialog(view));
        }

        coordinatesView = (TextView) view.findViewById(R.id.coordinates);
        // route is the first track the overlay draws, and the second is an empty Track.
        routeOverlay.setTracks(route, new Track());
        distanceView = (TextView) view.findViewById(R.id.Tv_01);
        CheckBox chk = view.findViewById(R.id.checkBox1);
        Drawable dwButtonIcon = IconUtil.loadIcon(R.drawable.botones_crear_wpt, Aplicacion.instance.settings.iconColor);
        chk.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,dwButtonIcon,null);
        ImageButton ib;
        ib = view.findViewById(R.id.ib_help);
        ib.setOnClickListener(view -> onHelpClicked(view));
        ib = view.findViewById(R.id.buttonSegment);
        ib.setOnClickListener(view -> onSegmentClicked(view));
        ib = view.findViewById(R.id.Bt_add);
        ib.setOnClickListener(view -> onAddClicked(view));

        ib = view.findViewById(R.id.Bt_del);
        ib.setOnClickListener(view -> onDelClicked(view));

        ib = view.findViewById(R.id.Bt_ok);
        ib.setOnClickListener(view -> onOkClicked(view));

        ib = view.findViewById(R.id.Bt_cancel);
        ib.setOnClickListener(view -> onCancelClicked(view));
        // Mode 1 has no cancel button, so the user leaves through OK, which closes without saving.
        if (mode==1)
            ib.setVisibility(View.GONE);

        ib = view.findViewById(R.id.ib_tipo);
        ib.setOnClickListener(view -> onTypeClicked(view));

        // activa cursor
        view.findViewById(R.id.top_bar).setVisibility(View.GONE);
        CheckBox useCursorCheckBox = (CheckBox) view.findViewById(R.id.cb_use_cursor);
        useCursorCheckBox.setVisibility(View.VISIBLE);
        // The checkbox drives both useCursor and the visible cursor through onCursorToggled.
        useCursorCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCursorToggled(buttonView, isChecked));

        // initial status
        item.setDrawing(false);

    }

}
