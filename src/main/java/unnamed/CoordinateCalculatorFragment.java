/*
 * A calculator screen that finds where two great-circle paths cross, each given by a start point
 * and an initial bearing. Points come from a coordinate dialog or from a map-picking activity, and
 * both paths store them in the lat1/lon1 and lat2/lon2 fields. Changing a point disables the
 * share, waypoint and overlay buttons. calculate() then reads both bearings, calls
 * GeoMath.gcIntersection, and stores the crossing in latr/lonr. Only a successful calculation
 * re-enables the buttons, so they act only on a result that matches the current inputs.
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

import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment that displays the coordinates calculator UI.
 */
public class CoordinateCalculatorFragment extends ActivityGisCalculator.CoordinatesFragment {
    /**
     * Double.MAX_VALUE means the coordinate is not set yet. Every readiness check tests for a
     * value below it.
     */
    public double lat1 = Double.MAX_VALUE;
    public double lon1 = Double.MAX_VALUE;
    public double lat2 = Double.MAX_VALUE;
    public double lon2 = Double.MAX_VALUE;
    /**
     * Intersection from the last successful calculate(). A later point change leaves it in place
     * but disables the buttons that read it.
     */
    public double latr = Double.MAX_VALUE;
    public double lonr = Double.MAX_VALUE;
    public ImageButton bt_share;
    public ImageButton bt_wpt;
    public ImageButton bt_over;
    public EditText et_coord1, et_coord2, et_coord3, et_ibear1, et_ibear2;

    /**
     * Enables the options menu once the activity is created.
     *
     * @param savedState saved state
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Without this, the fragment is not offered menu events, so onOptionsItemSelected would
        // never see the home button.
        setHasOptionsMenu(true);
    }

    /**
     * Receive results of other activites
     *
     * @param requestCode request code, which specifies the requester
     * @param resultCode  specifies whether an operation was successful
     * @param data        the data to be received
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 655 and 656 are the request codes openMapSelection uses for point 1 and point 2. Only an
        // OK result that carries data updates a point.
        if (requestCode == 655 && resultCode == Activity.RESULT_OK && data != null) {
            // A result missing "lat" or "lon" yields 0, not the unset sentinel, so the point
            // counts as set.
            lat1 = data.getDoubleExtra("lat", 0d);
            lon1 = data.getDoubleExtra("lon", 0d);
            // Element 2 of the array formatCoordinates returns is the string shown in the field,
            // as in every other call in this class.
            String coordUser = CoordinateFormatter.formatCoordinates(this.lat1, this.lon1, Aplicacion.instance.settings.coordFormat,
                    MapSource.getCurrentConfig(), null)[2];
            et_coord1.setText(coordUser);
            // The point changed, so any earlier intersection no longer applies until calculate()
            // runs again.
            disableButtons();
        } else if (requestCode == 656 && resultCode == Activity.RESULT_OK && data != null) {
            lat2 = data.getDoubleExtra("lat", 0d);
            lon2 = data.getDoubleExtra("lon", 0d);
            String coordUser = CoordinateFormatter.formatCoordinates(this.lat2, this.lon2, Aplicacion.instance.settings.coordFormat,
                    MapSource.getCurrentConfig(), null)[2];
            et_coord2.setText(coordUser);
            disableButtons();
        }
    }

    /**
     * No menu items are added.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Shows the CoordinateCalculatorFragment.
     *
     * @param inflater  The LayoutInflater.
     * @param container The parent view for this fragment
     * @param savedInstanceState The saved fragment state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calculator3, container, false);

        et_coord1 = view.findViewById(R.id.et_coord1);
        et_coord2 = view.findViewById(R.id.et_coord2);
        et_coord3 = view.findViewById(R.id.et_coord3);
        et_ibear1 = view.findViewById(R.id.et_ibear1);
        et_ibear2 = view.findViewById(R.id.et_ibear2);

        ((Button) view.findViewById(R.id.bt_coord1)).setOnClickListener(this::onCoordButtonClicked);
        ((Button) view.findViewById(R.id.bt_coord2)).setOnClickListener(this::onCoordButtonClicked);

        Button bt_calc = view.findViewById(R.id.bt_calculate);
        bt_calc.setOnClickListener(this::onCalculateClicked);

        // Both bearing hints name the angle unit from settings, because calculate() divides the
        // typed value by angleFactor.
        TextInputLayout _et_ibear1 = (TextInputLayout) view.findViewById(R.id.et_ibear_b1);
        _et_ibear1.setHint(getString(R.string.initial_bearing) + " (" + Aplicacion.instance.settings.angleUnit + ")");
        TextInputLayout _et_ibear2 = (TextInputLayout) view.findViewById(R.id.et_ibear_b2);
        _et_ibear2.setHint(getString(R.string.initial_bearing) + " (" + Aplicacion.instance.settings.angleUnit + ")");

        bt_share = view.findViewById(R.id.Bt_share);
        bt_share.setOnClickListener(this::onShareClicked);
        bt_wpt = view.findViewById(R.id.Bt_wpt);
        bt_wpt.setOnClickListener(this::onWptClicked);

        // Each clip button is tied to the field whose text it copies.
        bindCopyButton(view, R.id.Bt_clip1, R.id.et_coord1);
        bindCopyButton(view, R.id.Bt_clip2, R.id.et_coord2);
        bindCopyButton(view, R.id.Bt_clip3, R.id.et_coord3);

        ImageButton bt_add = view.findViewById(R.id.Bt_p1_m);
        bt_add.setOnClickListener(this::onAddPointOne);
        bt_add = view.findViewById(R.id.Bt_p2_m);
        bt_add.setOnClickListener(this::onAddPointTwo);
        bt_over = view.findViewById(R.id.Bt_over);
        bt_over.setOnClickListener(this::onOverClicked);

        // Has to run after bt_over, bt_share and bt_wpt are assigned above, otherwise
        // disableButtons would dereference null. Until a calculation succeeds, the result buttons
        // start off.
        disableButtons();

        return view;
    }

    /**
     * Closes the calculator when the home button is selected.
     *
     * @param item The selected MenuItem
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home closes the whole calculator activity with a cancelled result.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                return true;
            }
        }
        // Any other item is reported as not handled here.
        return false;
    }

    // bind the "coord 1" and "coord 2" buttons to launch a dialog to select
    // their coordinates
    public void onCoordButtonClicked(View view) {
        int id = view.getId();
        // Both coordinate buttons share this handler, and the view id picks which stored point
        // seeds the dialog.
        double lat = (id == R.id.bt_coord1) ? lat1 : lat2;
        double lon = (id == R.id.bt_coord1) ? lon1 : lon2;

        // An unset point passes Double.MAX_VALUE through to the dialog. The callback keeps the
        // clicked view so onCoordPicked can tell which point to replace.
        new CoordinateInputDialog(getActivity(), lat, lon, Double.MAX_VALUE, Double.NaN, Double.NaN, false, false,
                (coords, on) -> onCoordPicked(view, coords, on), R.string.enter_coord);
    }

    /**
     * Stores the chosen point but does not touch its text field; calculate() rewrites et_coord1
     * and et_coord2 from these fields.
     */
    private void onCoordPicked(View view, double[] coords, CoordinateInputDialog on) {
        if (view.getId() == R.id.bt_coord1) {
            lat1 = coords[0];
            lon1 = coords[1];
        } else {
            lat2 = coords[0];
            lon2 = coords[1];
        }
        disableButtons();
    }

    // called when the "calculate" button is clicked
    private void onCalculateClicked(View view) {
        calculate();
    }

    // called when the "share" button is clicked
    private void onShareClicked(View view) {
        // Uses latr/lonr, which this button reaches only after calculate() has enabled it.
        showShareDialog(latr, lonr);
    }

    // called when the "waypoint" button is clicked
    private void onWptClicked(View view) {
        showWaypointDialog(latr, lonr);
    }

    // called when the "pick point 1 on map" button is clicked
    private void onAddPointOne(View view) {
        openMapSelection(1);
    }

    // called when the "pick point 2 on map" button is clicked
    private void onAddPointTwo(View view) {
        openMapSelection(2);
    }

    // called when the "overlay" button is clicked
    private void onOverClicked(View view) {
        showOverTrack();
    }

    // on p1_m or p2_m, the user is taken to a map selection activity on top of
    // which the previously read coordinates, if any, are drawn
    private void openMapSelection(int which) {
        GeoPhoto wpt = null;
        // When picking point 1 and point 2 is set, point 2 is drawn. Otherwise point 1 is drawn if
        // it is set. With neither set, nothing extra is shown.
        if (which == 1 && lat2 < Double.MAX_VALUE && lon2 < Double.MAX_VALUE) {
            wpt = new GeoPhoto(null, 0, 0,
                    lon2, lat2, 0.0F, new Date(0),
                    38, getString(R.string.coord_2), "");
        } else if (lat1 < Double.MAX_VALUE && lon1 < Double.MAX_VALUE) {
            wpt = new GeoPhoto(null, 0, 0,
                    lon1, lat1, 0.0F, new Date(0),
                    38, getString(R.string.coord_1), "");
        }

        // pass the point to be shown on top as a single-point track...
        if (wpt != null) {
            Track tk = new Track();
            tk.setWaypoints(java.util.Collections.singletonList(wpt));
            // The marker reaches the map activity through Aplicacion.instance under
            // "track_to_show", not through the intent.
            Aplicacion.instance.putExtra("track_to_show", tk);
        }

        Intent i = new Intent(getActivity(), ActivityMapSelectionPoint.class);
        // The "type" and "name" extras differ by point, and the request code chosen here is what
        // onActivityResult branches on.
        i.putExtra("type", (which == 1) ? 38 : 15);
        String name = which == 1 ? getString(R.string.coord_1) : getString(R.string.coord_2);
        i.putExtra("name", name);
        startActivityForResult(i, which == 1 ? 655 : 656);
    }

    private Track buildOverTrack() {
        // Draws two lines, one from each start point to the intersection, and merges them into one
        // track. The merged list starts with the points of the first line.
        Track trk1 = OverlayFactory.createLine(lat1, lon1, latr, lonr, false);
        Track trk2 = OverlayFactory.createLine(lat2, lon2, latr, lonr, false);
        Track tkk = new Track();
        ArrayList puntos1 = new ArrayList<>(
                trk1.getPoints());
        puntos1.addAll(trk2.getPoints());
        tkk.setPoints(puntos1);
        // The bounds are recomputed after the points are replaced, so they cover both lines.
        tkk.computeBounds(true);
        return tkk;
    }

    private void showOverTrack() {
        if (lat1 < Double.MAX_VALUE && lon1 < Double.MAX_VALUE
                && lat2 < Double.MAX_VALUE && lon2 < Double.MAX_VALUE) {
            // Handed over as a method reference, so the track is built only when showOverlayDialog
            // invokes it. If either start point is unset, the click does nothing.
            showOverlayDialog(this::buildOverTrack);
        }
    }

    // disables buttons when a new point is set
    private void disableButtons() {
        // Called whenever a point changes or a calculation fails.
        bt_over.setEnabled(false);
        bt_share.setEnabled(false);
        bt_wpt.setEnabled(false);
    }

    // enable buttons when a result is computed
    private void enableButtons() {
        bt_over.setEnabled(true);
        bt_share.setEnabled(true);
        bt_wpt.setEnabled(true);
    }

    // calculates the intersection of both lines depending on coordinates and
    // bearings

    private void calculate() {
        // Reads both bearings and reformats both points into their fields. It computes the
        // intersection only when all four inputs are present; otherwise it clears the result
        // field.
        String x = et_ibear1.getText().toString().trim();
        double ibear1_d = Double.MAX_VALUE;
        try {
            // A blank or non-numeric field makes parseDouble throw, leaving Double.MAX_VALUE. Text
            // "Infinity" parses but fails the later test the same way. For example, "90" with an
            // angleFactor of 1 gives 90.
            ibear1_d = Double.parseDouble(x)
                    / Aplicacion.instance.settings.angleFactor;
        } catch (Exception e) {
        }

        boolean hascoords1 = false;
        // Refreshes the field from the stored point, which also shows points picked through the
        // dialog.
        if (this.lat1 < Double.MAX_VALUE && this.lon1 < Double.MAX_VALUE) {
            hascoords1 = true;
            String coordUser = CoordinateFormatter.formatCoordinates(lat1, lon1, Aplicacion.instance.settings.coordFormat,
                    MapSource.getCurrentConfig(), null)[2];
            et_coord1.setText(coordUser);
        }

        x = et_ibear2.getText().toString().trim();
        double ibear2_d = Double.MAX_VALUE;
        try {
            ibear2_d = Double.parseDouble(x)
                    / Aplicacion.instance.settings.angleFactor;
        } catch (Exception e) {
        }

        boolean hascoords2 = false;
        if (this.lat2 < Double.MAX_VALUE && this.lon2 < Double.MAX_VALUE) {
            hascoords2 = true;
            String coordUser = CoordinateFormatter.formatCoordinates(lat2, lon2, Aplicacion.instance.settings.coordFormat,
                    MapSource.getCurrentConfig(), null)[2];
            et_coord2.setText(coordUser);
        }

        // Each of the four sentinel tests must pass. With, say, bearing 2 empty, the else branch
        // clears et_coord3 and disables the buttons.
        if (hascoords1 && hascoords2 && ibear1_d < Double.MAX_VALUE
                && ibear2_d < Double.MAX_VALUE) {
            double[] posIntersec = GeoMath.gcIntersection(lat1, lon1, ibear1_d,
                    lat2, lon2, ibear2_d);
            latr = posIntersec[0];
            lonr = posIntersec[1];
            String coordTarget = CoordinateFormatter.formatCoordinates(posIntersec[0],
                    posIntersec[1], Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
            et_coord3.setText(coordTarget);
            enableButtons();
        } else {
            et_coord3.setText("");
            disableButtons();
        }
    }

}
