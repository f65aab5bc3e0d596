/*
 * Shows a rhumb-line calculator with two sections. Points P1 and P2 give distance, bearing and
 * midpoint. Origin P3 plus a typed distance and bearing give destination P4. Points live in x/y
 * fields, with Double.MAX_VALUE meaning unset, and are filled from a coordinate dialog or a map
 * selection activity. Share, waypoint and overlay buttons are enabled only after a successful
 * calculation and are disabled again whenever an input point changes, so they never act on stale
 * results.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmaps.actividades.ActivityMapSelectionPoint;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;

public class RhumbLineFragment extends ActivityGisCalculator.CoordinatesFragment {

    public EditText coord1Tv;
    public EditText coord2Tv;
    public EditText coord3Tv;
    public EditText coord4Tv;
    public EditText distanceTv;
    public EditText bearingTv;
    public EditText distanceTv2;
    public EditText bearingTv2;
    public EditText midpointTv;


    /**
     * x holds latitude and y longitude, as filled from the "lat"/"lon" extras. Every check treats
     * a value below Double.MAX_VALUE as set.
     */
    public double x1 = Double.MAX_VALUE;
    public double y1 = Double.MAX_VALUE;
    public double x2 = Double.MAX_VALUE;
    public double y2 = Double.MAX_VALUE;
    public double x3 = Double.MAX_VALUE;
    public double y3 = Double.MAX_VALUE;
    public double x4 = Double.MAX_VALUE;
    public double y4 = Double.MAX_VALUE;
    /**
     * The last computed midpoint of P1 and P2, used by the share and waypoint actions of the first
     * section.
     */
    public double xMedio = Double.MAX_VALUE;
    public double yMedio = Double.MAX_VALUE;
    public ImageButton shareBt;
    public ImageButton shareBt2;
    public ImageButton wptBt;
    public ImageButton wptBt2;
    public ImageButton goVertices;
    public ImageButton goAddVertex;

    /**
     * Binds inputs and buttons. Hints show the user's distance and angle units because typed
     * values and results are scaled by the settings factors. The three coordinate buttons share
     * onPickCoordinate, which tells them apart by view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.calculator4, container, false);

        //P1 P2 distance bearing
        coord1Tv = mainView.findViewById(R.id.et_coord1);
        coord2Tv = mainView.findViewById(R.id.et_coord2);
        distanceTv = mainView.findViewById(R.id.et_dist);
        bearingTv = mainView.findViewById(R.id.et_ibear);
        midpointTv = mainView.findViewById(R.id.et_mid);

        ((Button) mainView.findViewById(R.id.bt_coord1)).setOnClickListener(this::onPickCoordinate);
        ((Button) mainView.findViewById(R.id.bt_coord2)).setOnClickListener(this::onPickCoordinate);
        ((Button) mainView.findViewById(R.id.bt_calculate)).setOnClickListener(this::onCalculateClicked);


        //P3 direction bearing
        coord3Tv = mainView.findViewById(R.id.et_coord3);
        coord4Tv = mainView.findViewById(R.id.et_coord4);

        distanceTv2 = mainView.findViewById(R.id.et_dist2);
        ((TextInputLayout) mainView.findViewById(R.id.et_dist_b0)).setHint(getString(R.string.dist) + " (" + Aplicacion.instance.settings.distanceUnit + ")");
        ((TextInputLayout) mainView.findViewById(R.id.et_ibear_b0)).setHint(getString(R.string.pref_bearing) + " (" + Aplicacion.instance.settings.angleUnit + ")");

        ((TextInputLayout) mainView.findViewById(R.id.et_dist_b)).setHint(getString(R.string.dist) + " (" + Aplicacion.instance.settings.distanceUnit + ")");
        bearingTv2 = mainView.findViewById(R.id.et_ibear2);
        ((TextInputLayout) mainView.findViewById(R.id.et_ibear_b)).setHint(getString(R.string.pref_bearing) + " (" + Aplicacion.instance.settings.angleUnit + ")");


        ((Button) mainView.findViewById(R.id.bt_coord3)).setOnClickListener(this::onPickCoordinate);


        ((Button) mainView.findViewById(R.id.bt_calculate2)).setOnClickListener(this::onCalculate2Clicked);

        //clipboard
        bindCopyButton(mainView, R.id.Bt_clip1, R.id.et_coord1);
        bindCopyButton(mainView, R.id.Bt_clip2, R.id.et_coord2);
        bindCopyButton(mainView, R.id.Bt_clip3, R.id.et_coord3);
        // Bt_clip5 copies the destination field and Bt_clip4 copies the midpoint.
        bindCopyButton(mainView, R.id.Bt_clip5, R.id.et_coord4);
        bindCopyButton(mainView, R.id.Bt_clip4, R.id.et_mid);


//actions
        shareBt = mainView.findViewById(R.id.Bt_share);
        shareBt.setOnClickListener(this::onShareClicked);
        wptBt = mainView.findViewById(R.id.Bt_wpt);
        wptBt.setOnClickListener(this::onWptClicked);
        shareBt2 = mainView.findViewById(R.id.Bt_share2);
        shareBt2.setOnClickListener(this::onShare2Clicked);
        wptBt2 = mainView.findViewById(R.id.Bt_wpt2);
        wptBt2.setOnClickListener(this::onWpt2Clicked);


        mainView.findViewById(R.id.Bt_p1_m).setOnClickListener(this::onP1Clicked);
        mainView.findViewById(R.id.Bt_p2_m).setOnClickListener(this::onP2Clicked);
        mainView.findViewById(R.id.Bt_p3_m).setOnClickListener(this::onP3Clicked);

        goVertices = mainView.findViewById(R.id.Bt_over);
        goVertices.setOnClickListener(this::onOverClicked);
        goAddVertex = mainView.findViewById(R.id.Bt_over2);
        goAddVertex.setOnClickListener(this::onOver2Clicked);

        // All action buttons start disabled because no point is set yet.
        disableProjectionActions();
        disableCoordActions();

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * The home button cancels and closes the host activity. Any other item is left unhandled by
     * returning false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        int itemId = menuitem.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }


        return false;
    }

    public final void onP1Clicked(View view) {
        openMapSelection(1);
    }

    public final void onP2Clicked(View view) {
        openMapSelection(2);
    }

    public final void onP3Clicked(View view) {
        openMapSelection(3);
    }

    public final void onOverClicked(View view) {
        showTrack1();
    }

    /**
     * When picking P1 with P2 already set, P2 is shown on the map as a waypoint, and vice versa.
     * P3 gets no prefill. The request code is 654 + which, so it is 655, 656 or 657, matched in
     * onActivityResult. P1 and P3 share the same type and name extras.
     */
    private void openMapSelection(int which) {
        //show selectio map with initial values
        GeoPhoto gp = null;
        if (which == 1 && x2 < Double.MAX_VALUE && y2 < Double.MAX_VALUE) {
            gp = new GeoPhoto(null, 0, 0, y2, x2, 0, new Date(0), 15, getString(R.string.coord_2), "");
        } else if (which == 2 && x1 < Double.MAX_VALUE && y1 < Double.MAX_VALUE) {
            gp = new GeoPhoto(null, 0, 0, y1, x1, 0, new Date(0), 38, getString(R.string.coord_1), "");
        }
        if (gp != null) {
            Track track = new Track();
            track.setWaypoints(java.util.Collections.singletonList(gp));
            // The track reaches the map screen through the application singleton rather than the
            // intent.
            Aplicacion.instance.putExtra("track_to_show", track);
        }

        Intent intSel = new Intent(getActivity(), ActivityMapSelectionPoint.class);
        intSel.putExtra("type", (which == 1 || which == 3) ? 38 : 15);
        intSel.putExtra("name", getString((which == 1 || which == 3) ? R.string.coord_1 : R.string.coord_2));
        startActivityForResult(intSel, which + 654);
    }

    private void onCalculateClicked(View view) {
        updateMidpoint();
    }

    private void onCalculate2Clicked(View view) {
        updateProjection();
    }

    /**
     * Does nothing unless both P1 and P2 are set.
     */
    private void showTrack1() {
        if (x1 < Double.MAX_VALUE && y1 < Double.MAX_VALUE && x2 < Double.MAX_VALUE && y2 < Double.MAX_VALUE) {
            showOverlayDialog(this::buildTrack1);
        }
    }

    private void onShareClicked(View view) {
        showShareDialog(xMedio, yMedio);
    }

    private void onWptClicked(View view) {
        showWaypointDialog(xMedio, yMedio);
    }

    public final void onOver2Clicked(View view) {
        showTrack2();
    }

    private void onShare2Clicked(View view) {
        showShareDialog(x4, y4);
    }

    private void onWpt2Clicked(View view) {
        showWaypointDialog(x4, y4);
    }

    public final Track buildTrack1() {
        return OverlayFactory.createLine(x1, y1, x2, y2, true);
    }

    public final Track buildTrack2() {
        return OverlayFactory.createLine(x3, y3, x4, y4, true);
    }

    /**
     * Clears all three outputs if either point is unset. Otherwise it fills distance, bearing and
     * midpoint, stores the midpoint for the actions, and enables them.
     */
    private void updateMidpoint() {
        boolean coord2Valid = x2 < Double.MAX_VALUE && y2 < Double.MAX_VALUE;
        if (!(x1 < Double.MAX_VALUE && y1 < Double.MAX_VALUE && coord2Valid)) {
            distanceTv.setText("");
            bearingTv.setText("");
            midpointTv.setText("");
            return;
        }
        double distance = GeoMath.rhumbDistance(x1, y1, x2, y2);
        // The stored distance is multiplied by distanceFactor for display. updateProjection
        // divides typed input by the same factor, so with a factor of 0.001 the input "5" becomes
        // 5000. The format uses grouping and two decimals.
        String distanceText = String.format(Aplicacion.fallbackLocale, "%,.2f", distance * Aplicacion.instance.settings.distanceFactor);
        distanceTv.setText(distanceText);

        double angle = GeoMath.rhumbBearing(x1, y1, x2, y2) * Aplicacion.instance.settings.angleFactor;
        // The bearing is scaled by angleFactor into the display angle unit, with two decimals.
        bearingTv.setText(String.format(Aplicacion.fallbackLocale, "%03.2f", angle));

        double[] midpoint = GeoMath.midpointMercator(x1, y1, x2, y2);
        xMedio = midpoint[0];
        yMedio = midpoint[1];
        // Element 2 of the formatted array is the display text used in every coordinate field
        // here.
        String[] formatted = CoordinateFormatter.formatCoordinates(xMedio, yMedio, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
        midpointTv.setText(formatted[2]);
        enableCoordActions();
    }

    /**
     * Reads origin P3, the typed distance and the bearing. A missing or unparsable number leaves
     * its sentinel (-1 or Double.MAX_VALUE), which clears the output. A valid result stores P4 and
     * enables its actions.
     */
    public final void updateProjection() {
        boolean originValid = x3 < Double.MAX_VALUE && y3 < Double.MAX_VALUE;
        double distanceMeters = -1.0D;
        String distanceInput = distanceTv2.getText().toString().trim();
        if (!distanceInput.isEmpty()) {
            try {
                distanceMeters = Double.parseDouble(distanceInput) / Aplicacion.instance.settings.distanceFactor;
            } catch (Exception ignored) {
            }
        }

        double bearingDeg = Double.MAX_VALUE;
        String bearingInput = bearingTv2.getText().toString().trim();
        if (!bearingInput.isEmpty()) {
            try {
                bearingDeg = Double.parseDouble(bearingInput) / Aplicacion.instance.settings.angleFactor;
            } catch (Exception ignored) {
            }
        }

        // Distance must be strictly positive, so 0, negatives and NaN are rejected. A bearing of 0
        // is accepted. The previous x4/y4 are kept, but their buttons are disabled.
        if (!originValid || !(distanceMeters > 0) || bearingDeg == Double.MAX_VALUE) {
            coord4Tv.setText("");
            disableProjectionActions();
            return;
        }

        // The destination is stored so that share, waypoint and overlay use exactly the shown
        // point.
        double[] destination = GeoMath.rhumbDestination(x3, y3, bearingDeg, distanceMeters);
        x4 = destination[0];
        y4 = destination[1];
        String[] formatted = CoordinateFormatter.formatCoordinates(x4, y4, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
        coord4Tv.setText(formatted[2]);
        enableProjectionActions();
    }

    private void enableCoordActions() {
        goVertices.setEnabled(true);
        wptBt.setEnabled(true);
        shareBt.setEnabled(true);
    }

    private void disableCoordActions() {
        goVertices.setEnabled(false);
        wptBt.setEnabled(false);
        shareBt.setEnabled(false);
    }

    public final void enableProjectionActions() {
        goAddVertex.setEnabled(true);
        wptBt2.setEnabled(true);
        shareBt2.setEnabled(true);
    }

    public final void disableProjectionActions() {
        goAddVertex.setEnabled(false);
        wptBt2.setEnabled(false);
        shareBt2.setEnabled(false);
    }

    /**
     * Any view other than the P1 and P2 buttons is treated as P3. The dialog is prefilled with the
     * current values, which may still be the unset sentinel. The same view is handed to
     * onCoordPicked so the result lands in the right point.
     */
    public void onPickCoordinate(View view) {
        double lat;
        double lon;
        if (view.getId() == R.id.bt_coord1) {
            lat = x1;
            lon = y1;
        } else if (view.getId() == R.id.bt_coord2) {
            lat = x2;
            lon = y2;
        } else {
            lat = x3;
            lon = y3;
        }
        new CoordinateInputDialog(
                getActivity(),
                lat,
                lon,
                Double.MAX_VALUE,
                Double.NaN,
                Double.NaN,
                false,
                false,
                (info, dialog) -> onCoordPicked(view, info, dialog),
                R.string.enter_coord
        );
    }

    /**
     * Changing P1 or P2 disables the midpoint actions, and changing P3 disables the destination
     * actions, until recalculated. Afterwards every set point is re-rendered, not only the changed
     * one.
     */
    public final void onCoordPicked(View sourceView, double[] result, CoordinateInputDialog dialog) {
        if (sourceView.getId() == R.id.bt_coord1) {
            x1 = result[0];
            y1 = result[1];
            disableCoordActions();
        } else if (sourceView.getId() == R.id.bt_coord2) {
            x2 = result[0];
            y2 = result[1];
            disableCoordActions();
        } else {
            x3 = result[0];
            y3 = result[1];
            disableProjectionActions();
        }

        if (x1 < Double.MAX_VALUE && y1 < Double.MAX_VALUE) {
            String formatted = CoordinateFormatter.formatCoordinates(x1, y1, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord1Tv.setText(formatted);
        }

        if (x2 < Double.MAX_VALUE && y2 < Double.MAX_VALUE) {
            String formatted = CoordinateFormatter.formatCoordinates(x2, y2, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord2Tv.setText(formatted);
        }

        if (x3 < Double.MAX_VALUE && y3 < Double.MAX_VALUE) {
            String formatted = CoordinateFormatter.formatCoordinates(x3, y3, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord3Tv.setText(formatted);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 655–657 come from openMapSelection for P1, P2 and P3. Cancelled results are
        // ignored, and missing extras default to 0.0.
        if (requestCode == 655 && resultCode == Activity.RESULT_OK && data != null) {
            x1 = data.getDoubleExtra("lat", 0.0D);
            y1 = data.getDoubleExtra("lon", 0.0D);
            String formatted = CoordinateFormatter.formatCoordinates(x1, y1, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord1Tv.setText(formatted);
            disableCoordActions();
        } else if (requestCode == 656 && resultCode == Activity.RESULT_OK && data != null) {
            x2 = data.getDoubleExtra("lat", 0.0D);
            y2 = data.getDoubleExtra("lon", 0.0D);
            String formatted = CoordinateFormatter.formatCoordinates(x2, y2, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord2Tv.setText(formatted);
            disableCoordActions();
        } else if (requestCode == 657 && resultCode == Activity.RESULT_OK && data != null) {
            x3 = data.getDoubleExtra("lat", 0.0D);
            y3 = data.getDoubleExtra("lon", 0.0D);
            String formatted = CoordinateFormatter.formatCoordinates(x3, y3, Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            coord3Tv.setText(formatted);
            disableProjectionActions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so the home item reaches onOptionsItemSelected. onCreateOptionsMenu adds no
        // items.
        this.setHasOptionsMenu(true);
    }

    /**
     * Does nothing unless both P3 and a computed P4 are set.
     */
    public final void showTrack2() {
        if (x3 < Double.MAX_VALUE && y3 < Double.MAX_VALUE && x4 < Double.MAX_VALUE && y4 < Double.MAX_VALUE) {
            showOverlayDialog(this::buildTrack2);
        }
    }
}
