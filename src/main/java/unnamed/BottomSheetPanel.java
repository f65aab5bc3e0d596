/*
 * Base for map panels shown in a shared bottom sheet container. show inflates a layout into the
 * sheet, expands it and marks the panel's map overlay for drawing through the Host. dismiss undoes
 * this by detaching the sheet callback, removing the view and hiding the overlay. Subclasses
 * override the empty hooks for updates, binding and selection.
 */
package unnamed;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public abstract class BottomSheetPanel {
	
	public interface FragmentHost {
		FragmentManager getSupportFragmentManager();
		void reloadContent();
	}
	
	public interface VisibilityListener {
		void onVisibilityChanged(BottomSheetPanel sheet, boolean visible);
	}
	
	/**
	 * Supplies empty map and location handlers, so a subclass overrides only those it uses.
	 */
	public static abstract class ListenerPanel extends BottomSheetPanel implements MapListener {
		
		public ListenerPanel(Host host, MapOverlay item) {
			super(host, item);}
		
		@Override
		public void onMapUpdate(Waypoint position, double azimuth, double z, float scale, int[] size) {}
	
		@Override
		public void onLocationChanged(Location location) {}
	}
	
	public interface Host {
		void hideItem(MapOverlay item);
		public void showItem(MapOverlay item);
		float getScale();
		MapGeometry getOverlayManager();
		boolean isTracking();
		void requestUpdate();
		Location getLocation();
		MapSource getProvider();
		void refresh();
		int getZoomLevel();
		int[] projectPoints(int[] array);
		int[] transformPoint(int x, int y, int[]array);
		void invalidateView();
		double getAltitude();
	}
	
	public final MapOverlay item;
	public final Host host;
	public boolean dismissed;
	public BottomSheetBehavior behavior;
	public View view;
	/**
	 * Kept so that dismiss can remove the same callback instance that show added.
	 */
	private BottomSheetBehavior.BottomSheetCallback callback;
	
	public BottomSheetPanel(Host host, MapOverlay item) {
		this.host = host;
		this.item = item;
	}
	
	public void updateItems(List items, MapOverlay.ViewParams vp) {}
	/**
	 * Each step checks for null, so calling dismiss before show only sets the flag and, when there
	 * is an item, hides it and refreshes.
	 */
	public void dismiss() {
		dismissed = true;
		if (behavior != null && callback != null) behavior.removeBottomSheetCallback(callback);
		if (view != null && view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
			view.setVisibility(View.GONE);
		}
		if (item != null) {
			host.hideItem(item);
			host.refresh();
		}
	}
	public void bind(Waypoint mark, boolean selected) {}
	public boolean isExpandable() { return false; }
	/**
	 * Scales 104 units by the display density; for example, density 2.0 gives 208 pixels.
	 */
	public int getPeekHeight() {
		return (int)(104 * Aplicacion.instance.settings.density);
	}
	public void show(ViewGroup root, int id, int peekHeight) {
		if (item != null) {
			host.showItem(item);
			item.setDrawing(true);
		}
		// The container is looked up by id from the root view and its previous content is cleared,
		// so only one panel's layout occupies it at a time.
		ViewGroup sheet = (ViewGroup) root.getRootView().findViewById(R.id.bs);
		sheet.removeAllViews();
		sheet.addView(view = View.inflate(root.getContext(), id, null));
		behavior = BottomSheetBehavior.from(sheet);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		behavior.setPeekHeight(getPeekHeight());
		behavior.addBottomSheetCallback(callback = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View view, int newState) {}
			@Override
			public void onSlide(View view, float yOffset) {}
		});
	}
	public void onSelected(Waypoint mark) {}
	
	
}
