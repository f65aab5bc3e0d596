/*
 * Compares two geographic points, each entered in a dialog or picked on a map, and shows their
 * distance, the bearings each way, and their midpoint. Double.MAX_VALUE in a coordinate marks that
 * point as unset, and each check uses "< Double.MAX_VALUE". Whenever a point changes, the share,
 * waypoint and overlay buttons are disabled. Only a successful calculate() enables them again, so
 * they always act on the midpoint stored by the last calculation. Map picks return through
 * onActivityResult with request code 654 plus the point number.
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

public class CalculatorFragment extends ActivityGisCalculator.CoordinatesFragment
{
	// UI elements
	public EditText coord1Field;
	public EditText coord2Field;
	public EditText distanceField;
	public EditText initialBearingField;
	public EditText finalBearingField;
	public EditText midpointField;

	public ImageButton shareButton;
	public ImageButton waypointButton;
	public ImageButton overlayButton;

	// Point 1 coordinates
	public double				p1Lat, p1Lon;
	// Point 2 coordinates
	public double				p2Lat, p2Lon;
	// Midpoint coordinates
	public double				midLat, midLon;

	/**
	 * Marks all three points as unset, so the validity checks fail until real coordinates arrive.
	 */
	public CalculatorFragment()
	{
		p1Lat = p1Lon = Double.MAX_VALUE;
		p2Lat = p2Lon = Double.MAX_VALUE;
		midLat = midLon = Double.MAX_VALUE;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Initialize
		super.onActivityCreated(savedInstanceState);

		// This fragment has menu items to contribute
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	/**
	 * The home button finishes the activity with RESULT_CANCELED. Any other item returns false, so
	 * other handlers can process it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		/* Inflate the layout for this fragment */
		View view = inflater.inflate(R.layout.calculator, container, false);

		// Get UI elements
		coord1Field = (EditText)view.findViewById(R.id.et_coord1);
		coord2Field = (EditText)view.findViewById(R.id.et_coord2);
		distanceField = (EditText)view.findViewById(R.id.et_dist);
		initialBearingField = (EditText)view.findViewById(R.id.et_ibear);
		finalBearingField = (EditText)view.findViewById(R.id.et_fbear);
		midpointField = (EditText)view.findViewById(R.id.et_mid);

		TextInputLayout distanceLabelContainer = view.findViewById(R.id.et_dist_b);
		// The hints append the unit names from the settings, because the displayed numbers are
		// scaled by the matching distance and angle factors.
		distanceLabelContainer.setHint(getString(R.string.dist)+" ("+Aplicacion.instance.settings.distanceUnit+")");
		TextInputLayout initialBearingLabelContainer = view.findViewById(R.id.et_ibear_b);
		initialBearingLabelContainer.setHint(getString(R.string.initial_bearing)+" ("+Aplicacion.instance.settings.angleUnit+")");
		TextInputLayout finalBearingLabelContainer = view.findViewById(R.id.et_fbear_b);
		finalBearingLabelContainer.setHint(getString(R.string.final_bearing)+" ("+Aplicacion.instance.settings.angleUnit+")");

		// Button click listeners
		Button point1Btn = (Button)view.findViewById(R.id.bt_coord1);
		point1Btn.setOnClickListener(this::onCoordButtonClick);
		Button point2Btn = (Button)view.findViewById(R.id.bt_coord2);
		point2Btn.setOnClickListener(this::onCoordButtonClick);

		ImageButton p1MapBtn = (ImageButton)view.findViewById(R.id.Bt_p1_m);
		p1MapBtn.setOnClickListener(this::onPoint1ButtonClick);
		ImageButton p2MapBtn = (ImageButton)view.findViewById(R.id.Bt_p2_m);
		p2MapBtn.setOnClickListener(this::onPoint2ButtonClick);
		Button calculateBtn = (Button)view.findViewById(R.id.bt_calculate);
		calculateBtn.setOnClickListener(this::onCalculateClick);
		bindCopyButton(view, R.id.Bt_clip1, R.id.et_coord1);
		bindCopyButton(view, R.id.Bt_clip2, R.id.et_coord2);
		bindCopyButton(view, R.id.Bt_clip3, R.id.et_mid);
		shareButton = (ImageButton)view.findViewById(R.id.Bt_share);
		shareButton.setOnClickListener(this::onShareClick);
		waypointButton = (ImageButton)view.findViewById(R.id.Bt_wpt);
		waypointButton.setOnClickListener(this::onWaypointClick);
		overlayButton = (ImageButton)view.findViewById(R.id.Bt_over);
		overlayButton.setOnClickListener(this::onOverlayClick);

		// Disable action buttons
		disableActions();

		return view;
	}

	@Override
	public void onActivityResult(int reqCode, int respCode, Intent data)
	{
		super.onActivityResult(reqCode, respCode, data);
		// 655 and 656 are openMapSelection's 654 + selpoint, i.e. point 1 and point 2. A missing
		// lat or lon extra becomes 0, and element 2 of the formatted array is the display string.
		if(reqCode==655 && respCode== Activity.RESULT_OK && data!=null)
		{
			p1Lat = data.getDoubleExtra("lat", 0D);
			p1Lon = data.getDoubleExtra("lon", 0D);
			String location[] = CoordinateFormatter.formatCoordinates(p1Lat, p1Lon,
					Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
			coord1Field.setText(location[2]);
			// The stored distance and midpoint no longer match the new point, so the actions are
			// turned off until the next calculate().
			disableActions();
		}
		else if(reqCode==656 && respCode== Activity.RESULT_OK && data!=null)
		{
			p2Lat = data.getDoubleExtra("lat", 0D);
			p2Lon = data.getDoubleExtra("lon", 0D);
			String location[] = CoordinateFormatter.formatCoordinates(p2Lat, p2Lon,
					Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
			coord2Field.setText(location[2]);
			disableActions();
		}
	}

	private void onPoint1ButtonClick(View view)
	{
		openMapSelection(1);
	}

	private void onPoint2ButtonClick(View view)
	{
		openMapSelection(2);
	}

	private void onCalculateClick(View view)
	{
		calculate();
	}

	private void onShareClick(View view)
	{
		showShareDialog(midLat, midLon);
	}

	private void onWaypointClick(View view)
	{
		showWaypointDialog(midLat, midLon);
	}

	private void onOverlayClick(View view)
	{
		openOverlay();
	}

	public final void calculate()
	{
		// A point counts as valid only when both of its coordinates are below the MAX_VALUE
		// sentinel.
		boolean pt1Ok = p1Lat < Double.MAX_VALUE && p1Lon < Double.MAX_VALUE;
		boolean pt2Ok = p2Lat < Double.MAX_VALUE && p2Lon < Double.MAX_VALUE;
		if(pt1Ok && pt2Ok)
		{
			// Distance
			distanceField.setText(String.format(Aplicacion.fallbackLocale, "%,.2f",
					GeoMath.haversineDistance(p1Lat, p1Lon, p2Lat, p2Lon) * Aplicacion.instance.settings.distanceFactor));
			// Initial bearing from 1 to 2
			initialBearingField.setText(String.format(Aplicacion.fallbackLocale, "%03.2f",
					Aplicacion.instance.settings.angleFactor * GeoMath.bearing(p1Lat, p1Lon, p2Lat, p2Lon)));
			// Initial bearing (final) from 2 to 1
			finalBearingField.setText(String.format(Aplicacion.fallbackLocale, "%03.2f",
					Aplicacion.instance.settings.angleFactor * GeoMath.initialBearing(p2Lat, p2Lon, p1Lat, p1Lon)));
			// Midpoint
			double[] midhPoint=GeoMath.midpoint(p1Lat, p1Lon, p2Lat, p2Lon);
			// The assignments inside the call store the midpoint in midLat and midLon, which the
			// share and waypoint buttons later read.
			String loc=CoordinateFormatter.formatCoordinates(midLat=midhPoint[0], midLon=midhPoint[1],
					Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2];
			midpointField.setText(loc);
			// Enable action buttons
			enableActions();
		}
		else
		{
			// Clear fields
			distanceField.setText("");
			initialBearingField.setText("");
			finalBearingField.setText("");
			midpointField.setText("");
		}
	}

	public final void disableActions()
	{
		overlayButton.setEnabled(false);
		shareButton.setEnabled(false);
		waypointButton.setEnabled(false);
	}

	public final void enableActions()
	{
		overlayButton.setEnabled(true);
		shareButton.setEnabled(true);
		waypointButton.setEnabled(true);
	}

	/**
	 * The dialog is pre-filled with the chosen point's current values, which may be the MAX_VALUE
	 * sentinel. Any button other than bt_coord1 is treated as point 2.
	 */
	public void onCoordButtonClick(View button)
	{
		// Get initial coordinates
		final int id = button.getId();
		double currLat = (id == R.id.bt_coord1 ? p1Lat : p2Lat);
		double currLon = (id == R.id.bt_coord1 ? p1Lon : p2Lon);
		new CoordinateInputDialog(
				this.getActivity(), currLat, currLon, Double.MAX_VALUE,
				Double.NaN, Double.NaN, false, false,
				(newCoord,dialog)->onCoordPicked(button, newCoord, dialog), R.string.enter_coord);
	}

	/**
	 * Stores the picked pair in point 1 or point 2 according to the button that opened the dialog.
	 * The labels are then refreshed only for points that are set.
	 */
	public final void onCoordPicked(View button, double[] coord, CoordinateInputDialog dialog) {
		// Save coordinates
		if (button.getId() == R.id.bt_coord1) {
			p1Lat = coord[0];
			p1Lon = coord[1];
		} else {
			p2Lat = coord[0];
			p2Lon = coord[1];
		}

		// Coordinate label
		if (p1Lat < Double.MAX_VALUE && p1Lon < Double.MAX_VALUE) {
			String location[] = CoordinateFormatter.formatCoordinates(p1Lat, p1Lon,
					Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
			coord1Field.setText(location[2]);
		}
		if (p2Lat < Double.MAX_VALUE && p2Lon < Double.MAX_VALUE) {
			String location[] = CoordinateFormatter.formatCoordinates(p2Lat, p2Lon,
					Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null);
			coord2Field.setText(location[2]);
		}

		// Disable action buttons
		disableActions();
	}
	
	/**
	 * Builds a line from point 1 to point 2. openOverlay passes this method as a callback, so the
	 * line is built from the values at that time.
	 */
	public final Track createTrack() {
		return OverlayFactory.createLine(p1Lat, p1Lon, p2Lat, p2Lon, false);
	}
	
	/**
	 * Show map selection activity.
	 * @param selpoint Which point (1 or 2).
	 */
	public final void openMapSelection(int selpoint)
	{
		GeoPhoto gpsdata = null;
		if (selpoint == 1 && p2Lat < Double.MAX_VALUE && p2Lon < Double.MAX_VALUE)
		{
			gpsdata = new GeoPhoto(null, 0,0, p2Lon, p2Lat, 0, new Date((long)0), 15, getString(R.string.coord_2), "");
		}
		else if (p1Lat < Double.MAX_VALUE && p1Lon < Double.MAX_VALUE)
		{
			gpsdata = new GeoPhoto(null, 0,0, p1Lon, p1Lat, 0, new Date((long)0), 38, getString(R.string.coord_1), "");
		}

		if (gpsdata != null)
		{
			// Show current point
			Track aux=new Track();
			aux.setWaypoints(java.util.Collections.singletonList(gpsdata));
			Aplicacion.instance.putExtra("track_to_show", aux);
		}

		// Set intent data
		Intent mapselect = new Intent(getActivity(), ActivityMapSelectionPoint.class);
		mapselect.putExtra("type", selpoint == 1 ? 38 : 15);
		mapselect.putExtra("name", getString(selpoint == 1 ? R.string.coord_1 : R.string.coord_2));
		// Start map selection activity
		startActivityForResult(mapselect, 654 + selpoint);
	}

	public final void openOverlay()
	{
		// Both points must be set
		if ((p1Lat < Double.MAX_VALUE) && (p1Lon < Double.MAX_VALUE) && (p2Lat < Double.MAX_VALUE) && (p2Lon < Double.MAX_VALUE))
		{
			// Show dialog
			showOverlayDialog(this::createTrack);
		}
	}
}
