/*
 * Bottom-sheet panel that measures a line on the map. Touch events are converted to map
 * coordinates through host.transformPoint and drive the MeasureOverlay held in item. The status
 * text shows the overlay's info once both endpoints exist. show must run first, since it binds
 * statusText and wires the direction switch, the add button and the help button. The direction
 * choice is stored in profile preferences under lf_hnd, and only when add is pressed.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public class RouteMeasureControl extends BottomSheetPanel
		implements MapTouchListener
{
	public final ActivityMap2 activity;

	public TextView statusText;

	public RouteMeasureControl(ActivityMap2 activity, Host host, MapOverlay position)
	{
		super(host, position);
		this.activity = activity;
	}

	private void showHelp(View v)
	{
		MessageDialogFragment.
				newInstanceFromResources(R.string.qa_orux_help, R.string.meas_fing,
						false).showDialog(activity.getSupportFragmentManager(), "", true);
	}

	@Override
	public boolean interceptsTouch()
	{
		return true;
	}

	@Override
	public void onTwoPointers(float x, float y, float x2, float y2)
	{
		// El punto con mayor y se toma como inicio de la linea
		if (y2 > y)
		{
			// Example: pointers (10,50) and (20,80) swap, so the line starts at (20,80) and ends
			// at (10,50).
			float px = x;
			float py = y;
			x = x2;
			y = y2;
			x2 = px;
			y2 = py;

		}
		// Screen coordinates are converted to map coordinates before reaching the overlay, and the
		// current scale goes along with each point.
		int[] xy = host.transformPoint((int) x, (int) y, null);
		((MeasureOverlay) item).startLine(xy[0], xy[1], host.getScale());
		xy = host.transformPoint((int) x2, (int) y2, null);
		((MeasureOverlay) item).updateLine(xy[0], xy[1], host.getScale());
		updateStatus();
	}

	@Override
	public boolean onSingleTap(boolean tagId, float x, float y, float dx, float dy)
	{
		int[] xy = host.transformPoint((int) x, (int) y, null);
		((MeasureOverlay) item).startLine(xy[0], xy[1], host.getScale());
		updateStatus();
		return true;
	}

	@Override
	public void onTouchDown(float x, float y)
	{
		// Unlike a tap, touch down does not refresh the status text.
		int[] result = host.transformPoint((int) x, (int) y, null);
		((MeasureOverlay) item).startLine(result[0], result[1], host.getScale());
	}

	@Override
	public boolean interceptsScroll()
	{
		// Only plain touches are intercepted; scroll, long press and zoom are left to the map.
		return false;
	}

	@Override
	public boolean interceptsLongPress()
	{
		return false;
	}

	@Override
	public void onTouchUp()
	{
	}

	@Override
	public boolean interceptsZoom()
	{
		return false;
	}

	@Override
	public void onClear()
	{
		((MeasureOverlay) item).clear();
		updateStatus();
	}

	/**
	 * Needs show to have run, since statusText is assigned there.
	 */
	public void updateStatus()
	{
		PixelPoint sp = ((MeasureOverlay) item).getStartPoint();
		PixelPoint ep = ((MeasureOverlay) item).getEndPoint();
		// Text appears only when both endpoints exist; otherwise the label is blanked.
		if (sp != null && ep != null)
		{
			statusText.setText(((MeasureOverlay) item).getInfoText());
		}
		else
		{
			statusText.setText("");
		}
	}

	@Override
	public void show(ViewGroup container, int size, int flags)
	{
		super.show(container, R.layout.map_measure_route2, flags);

		statusText = view.findViewById(R.id.tv_2);
		TextView tv_tit = view.findViewById(R.id.tv_tit);
		tv_tit.setText(Aplicacion.instance.getString(R.string.route_measure));
		statusText.setVisibility(View.VISIBLE);

		SwitchCompat lf_direction = view.findViewById(R.id.switch2);
		// The listener is attached before setChecked, so restoring a stored true pushes the
		// direction into the overlay and redraws the map.
		lf_direction.setOnCheckedChangeListener(this::onSwitchChanged);
		lf_direction.setChecked(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("lf_hnd", false));
		ImageButton b_addTrack = view.findViewById(R.id.Bt_add);
		b_addTrack.setOnClickListener(v -> onAddClicked(lf_direction, v));

		// Ayuda
		AppCompatImageButton iv_help = view.findViewById(R.id.ib_help);
		iv_help.setOnClickListener(this::showHelp);

	}

	public final void onSwitchChanged(CompoundButton compoundButton, boolean isChecked)
	{
		((MeasureOverlay) item).setDirection(isChecked);
		activity.redrawMap();
	}

	public final void onAddClicked(SwitchCompat switchCompat, View v)
	{
		// Because the choice is saved here, toggling the switch without pressing add is not
		// remembered; the panel is dismissed before the activity takes over the measurement.
		ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("lf_hnd", switchCompat.isChecked()).apply();
		dismiss();
		activity.onAddMeasure();
	}
}
