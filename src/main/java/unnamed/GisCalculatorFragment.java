/*
 * Finds the point reached from point 1 after a given distance along an initial bearing, on the
 * WGS84 ellipsoid. Point 1 comes from a coordinate dialog or from the map picker, both through
 * setOrigin. calculate parses the typed distance and bearing, converts them from display units,
 * solves the direct problem and shows the destination. Share, waypoint and overlay act on the
 * destination, so they are enabled only after a successful calculate and disabled again whenever
 * point 1 changes.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmaps.actividades.ActivityMapSelectionPoint;
import com.obdera.oruxmapsIGN.R;

import java.util.Collections;
import java.util.Date;

/**
 * Destination page: the point reached from point 1 after a distance along an initial bearing, on
 * the WGS84 ellipsoid (Vincenty's direct solution). Distance and bearing are typed in the display
 * units. Double.MAX_VALUE marks an unset point.
 */
public class GisCalculatorFragment extends ActivityGisCalculator.CoordinatesFragment {
    /**
     * WGS84 semi-major axis in metres and flattening; the semi-minor axis follows as a(1 − f),
     * about 6356752.3 m.
     */
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;
    private static final double WGS84_B = WGS84_A * (1 - WGS84_F);

    public EditText originField;
    public EditText distanceField;
    public EditText bearingField;
    public EditText destinationField;
    public ImageButton shareButton;
    public ImageButton waypointButton;
    public ImageButton overlayButton;
    /**
     * Point 1, unset while either value is Double.MAX_VALUE.
     */
    public double lat1 = Double.MAX_VALUE, lon1 = Double.MAX_VALUE;
    /**
     * The destination, written only by a successful calculate.
     */
    public double lat2 = Double.MAX_VALUE, lon2 = Double.MAX_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calculator2, container, false);
        originField = view.findViewById(R.id.et_coord1);
        destinationField = view.findViewById(R.id.et_coord2);
        distanceField = view.findViewById(R.id.et_dist);
        bearingField = view.findViewById(R.id.et_ibear);
        ((TextInputLayout) view.findViewById(R.id.et_dist_b)).setHint(getString(R.string.dist) + " (" + Aplicacion.instance.settings.distanceUnit + ")");
        ((TextInputLayout) view.findViewById(R.id.et_ibear_b)).setHint(getString(R.string.initial_bearing) + " (" + Aplicacion.instance.settings.angleUnit + ")");
        // The dialog starts from the current point 1, and the chosen coordinate goes through
        // setOrigin.
        view.findViewById(R.id.bt_coord1).setOnClickListener(v -> new CoordinateInputDialog(getActivity(), lat1, lon1,
                Double.MAX_VALUE, Double.NaN, Double.NaN, false, false, (coord, dialog) -> setOrigin(coord[0], coord[1]), R.string.enter_coord));
        view.findViewById(R.id.Bt_p1_m).setOnClickListener(v -> openMapSelection());
        view.findViewById(R.id.bt_calculate).setOnClickListener(v -> calculate());
        bindCopyButton(view, R.id.Bt_clip1, R.id.et_coord1);
        bindCopyButton(view, R.id.Bt_clip2, R.id.et_coord2);
        shareButton = view.findViewById(R.id.Bt_share);
        // Share and waypoint use the destination; the overlay's line from point 1 to the
        // destination is only built when the overlay is asked for.
        shareButton.setOnClickListener(v -> showShareDialog(lat2, lon2));
        waypointButton = view.findViewById(R.id.Bt_wpt);
        waypointButton.setOnClickListener(v -> showWaypointDialog(lat2, lon2));
        overlayButton = view.findViewById(R.id.Bt_over);
        overlayButton.setOnClickListener(v -> showOverlayDialog(() -> OverlayFactory.createLine(lat1, lon1, lat2, lon2, false)));
        // Actions stay off until a destination has been worked out.
        enableActions(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment would receive no menu events, such as the home button handled
        // below.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home leaves the calculator with a cancelled result.
        if (item.getItemId() == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }
        return false;
    }

    public final void setOrigin(double lat, double lon) {
        lat1 = lat;
        lon1 = lon;
        originField.setText(CoordinateFormatter.formatCoordinates(lat1, lon1, Aplicacion.instance.settings.coordFormat,
                MapSource.getCurrentConfig(), null)[2]);
        // A new point 1 makes any earlier destination stale, so the actions are disabled until
        // calculate runs again.
        enableActions(false);
    }

    /** The map picker shows point 1 when it is set, and answers with request 655. */
    private void openMapSelection() {
        // The picker is shown point 1 only when it is set, passed through the application's
        // extras.
        if (lat1 < Double.MAX_VALUE && lon1 < Double.MAX_VALUE) {
            Track track = new Track();
            track.setWaypoints(Collections.singletonList(
                    new GeoPhoto(null, 0, 0, lon1, lat1, 0, new Date(0), 38, getString(R.string.coord_1), "")));
            Aplicacion.instance.putExtra("track_to_show", track);
        }
        Intent intent = new Intent(getActivity(), ActivityMapSelectionPoint.class);
        intent.putExtra("type", 38);
        intent.putExtra("name", getString(R.string.coord_1));
        // The chosen point comes back in onActivityResult under request 655.
        startActivityForResult(intent, 655);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 655 && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras read as 0.
            setOrigin(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0));
        }
    }

    /**
     * Needs point 1, a distance above 0 and a bearing; otherwise the destination is cleared. The
     * typed values are turned back from display units to metres and degrees.
     */
    public final void calculate() {
        // −1 and Double.MAX_VALUE mark a value that did not parse; a parse failure leaves them
        // unchanged.
        double distance = -1;
        double bearing = Double.MAX_VALUE;
        try {
            // Dividing by the factor turns display units back into metres: with a factor of 0.001,
            // typing 5 gives 5000 m.
            distance = Double.parseDouble(distanceField.getText().toString().trim()) / Aplicacion.instance.settings.distanceFactor;
        } catch (Exception ignored) {
        }
        try {
            bearing = Double.parseDouble(bearingField.getText().toString().trim()) / Aplicacion.instance.settings.angleFactor;
        } catch (Exception ignored) {
        }
        // !(distance > 0) also rejects NaN and a negative distance; a bearing of 0 is accepted.
        if (lat1 == Double.MAX_VALUE || lon1 == Double.MAX_VALUE || !(distance > 0) || bearing == Double.MAX_VALUE) {
            destinationField.setText("");
            enableActions(false);
            return;
        }
        // The solution gives latitude and longitude in degrees.
        double[] dest = GeoMath.vincentyDirect(WGS84_A, WGS84_B, WGS84_F, lat1, lon1, bearing, distance);
        lat2 = dest[0];
        // The longitude is normalised before it is shown and reused by the actions.
        lon2 = MapProjection.normalizeLongitude(dest[1]);
        destinationField.setText(CoordinateFormatter.formatCoordinates(lat2, lon2, Aplicacion.instance.settings.coordFormat,
                MapSource.getCurrentConfig(), null)[2]);
        enableActions(true);
    }

    /**
     * The three actions share one state because each needs the destination.
     */
    private void enableActions(boolean enabled) {
        shareButton.setEnabled(enabled);
        waypointButton.setEnabled(enabled);
        overlayButton.setEnabled(enabled);
    }
}
