/*
 * Shows two tracks side by side on two map views so they can be compared. onCreate takes the
 * tracks from the application's extras and picks a start point from the first track that has one.
 * It gives each view its own tile cache and a base layer: an offline mapsforge file covering that
 * point, or else downloaded OpenStreetMap tiles. It then draws each track in its own colour.
 * toggleSync links or unlinks the two views' positions through a pair of observers, while
 * tileCaches and tileLayers keep what was created so the lifecycle methods can pause, resume and
 * release it.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.android.util.AndroidUtil;
import unnamed.GeoPoint;
import unnamed.ScreenCapture;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.layer.Layer;
import unnamed.Track;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.layer.GroupLayer;
import unnamed.Waypoint;
import org.mapsforge.map.reader.MapFile;
import unnamed.TrackPoint2;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import unnamed.TrackPath;
import unnamed.MapSource;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.core.model.LatLong;

public class ActivityDualMap extends MiSherlockFragmentActivity {
	public MapView mapView1, mapView2;
	/**
	 * Tracks whether the two observers exist; toggleSync flips it and onPrepareOptionsMenu uses it
	 * to title menu item 99.
	 */
	public boolean synced = false;
	public MapViewPositionObserver syncAToB, syncBToA;
	/**
	 * Holds only download layers, since mapsforge renderer layers are never added here; onPause,
	 * onResume and onDestroy act on these.
	 */
	public final List<TileDownloadLayer> tileLayers = new ArrayList<>();
	public final List<TileCache> tileCaches = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dual_map);
		setActionBar(getString(R.string.trk_comp));
		mapView1 = findViewById(com.mapbox.maps.R.id.mapView);
		mapView2 = findViewById(R.id.mapView2);

		// Syncing can start at once; toggleSync needs only the two views, which are already found
		// above.
		if (getIntent().getBooleanExtra("dual", false)) {
			toggleSync();
		}
		// Either track may be null; each one that is present is drawn on its own view below.
		Track trk1 = (Track) aplicacion.removeExtra("trck1");
		Track trk2 = (Track) aplicacion.removeExtra("trck2");
		// If neither track yields a first point, 0,0 is used to choose the base map.
		double lat = 0f;
		double lng = 0f;
		if (trk1 != null) {
			GeoPoint pt = trk1.getFirstPoint();
			if (pt != null) {
				lat = pt.latitude;
				lng = pt.longitude;
			}
		} else if (trk2 != null) {
			GeoPoint pt = trk2.getFirstPoint();
			if (pt != null) {
				lat = pt.latitude;
				lng = pt.longitude;
			}
		}
		addTileCache(mapView1, "mv1", 0.5f);
		// The last entry of tileCaches is the cache just added, so each addTileCache call must
		// come right before its addTileLayer call.
		addTileLayer(mapView1, tileCaches.get(tileCaches.size() - 1), lat, lng);
		addTileCache(mapView2, "mv2", 0.5f);
		addTileLayer(mapView2, tileCaches.get(tileCaches.size() - 1), lat, lng);
		if (trk1 != null)
			drawTrack(trk1, mapView1, Color.BLUE);
		if (trk2 != null)
			drawTrack(trk2, mapView2, Color.RED);
		ScreenCapture.setAutoOrientation(this);
	}

	/**
	 * Uses the first mapsforge source whose first tile region contains lat/lng and returns at
	 * once; otherwise it falls back to OpenStreetMap downloads, and only that path records the
	 * layer and sets the view's zoom limits from the tile source.
	 */
	public final void addTileLayer(MapView mapView, TileCache cache, double lat, double lng) {
		// try mapsforge
		List<MapSource> ms = aplicacion.logger.getMaps();
		for (MapSource mapSource : ms) {
			if (mapSource.getMapType() == MapSource.MapType.MAPSFORGE && mapSource.tiles[0].contains(lat, lng, 0, 0)) {
				MapFile mf = new MapFile(new File(mapSource.getPath()));
				Layer ml = AndroidUtil.createTileRendererLayer(cache, mapView.getModel().mapViewPosition, mf, InternalRenderTheme.DEFAULT, false, true, false, null);
				mapView.getLayerManager().getLayers().add(ml);
				return;
			}
		}

		final OpenStreetMapMapnik mapSource = OpenStreetMapMapnik.INSTANCE;
		// INSTANCE is a shared singleton, so this user agent applies to every layer that uses it,
		// both views included.
		mapSource.setUserAgent("om");
		final TileDownloadLayer trl = new TileDownloadLayer(cache, mapView.getModel().mapViewPosition, mapSource, AndroidGraphicFactory.INSTANCE);
		tileLayers.add(trl);
		mapView.getLayerManager().getLayers().add(tileLayers.get(tileLayers.size() - 1));
		mapView.setZoomLevelMin(mapSource.getZoomLevelMin());
		mapView.setZoomLevelMax(mapSource.getZoomLevelMax());
	}

	public final Paint createPaint(int color, int strokeWidth, Style style) {
		final Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 99, Menu.NONE, R.string.sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public void onDestroy() {
		// Observers are removed before the views are destroyed, so no position change is passed to
		// a destroyed view; both lists are cleared afterwards.
		if (syncAToB != null)
			syncAToB.removeObserver();
		if (syncBToA != null)
			syncBToA.removeObserver();
		mapView1.destroy();
		mapView2.destroy();
		for (TileCache t : tileCaches) {
			t.purge();
			t.destroy();
		}
		for (TileDownloadLayer t : tileLayers) {
			t.onDestroy();
		}
		tileLayers.clear();
		tileCaches.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case 99:
				toggleSync();
				return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		for (TileDownloadLayer t : tileLayers) {
			t.onPause();
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		// While synced the item offers to unsync, otherwise to sync.
		m.findItem(99).setTitle(synced ? R.string.unsync : R.string.sync);
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (TileDownloadLayer t : tileLayers) {
			t.onResume();
		}
	}

	public final void toggleSync() {
		if (synced) {
			if (syncAToB != null)
				syncAToB.removeObserver();
			if (syncBToA != null)
				syncBToA.removeObserver();
			syncAToB = null;
			syncBToA = null;
		} else {
			// One observer per direction, so moving either view moves the other.
			syncAToB = new MapViewPositionObserver(mapView1.getModel().mapViewPosition, mapView2.getModel().mapViewPosition);
			syncBToA = new MapViewPositionObserver(mapView2.getModel().mapViewPosition, mapView1.getModel().mapViewPosition);
		}
		synced = !synced;
	}

	/**
	 * Centres the view at zoom 15 on the track's first point, when there is one, then draws a
	 * dashed line for each segment and a marker for each waypoint.
	 */
	public final void drawTrack(Track tl, MapView mapView, Color color) {
		GeoPoint pt = tl.getFirstPoint();
		if (pt != null) {
			mapView.setZoomLevel((byte) 15);
			mapView.setCenter(new LatLong(pt.latitude, pt.longitude));
		}
		// Stroke width scales with the display, e.g. a scale factor of 1.5 gives 9; dash and gap
		// are each 10 times the screen density.
		final Paint pathPaint = createPaint(AndroidGraphicFactory.INSTANCE.createColor(color), (int) (mapView.getModel().displayModel.getScaleFactor() * 6), Style.STROKE);
		pathPaint.setDashPathEffect(new float[] { 10 * aplicacion.settings.density, 10 * aplicacion.settings.density });

		// Each segment becomes its own polyline, so the gap between the end of one segment and the
		// start of the next is not drawn.
		for (TrackPath seg : tl.getSegments()) {
			final Polyline pathLayer = new Polyline(pathPaint, AndroidGraphicFactory.INSTANCE);
			final List<LatLong> points = new ArrayList<LatLong>();
			for (TrackPoint2 point : (Iterable<TrackPoint2>) seg.getPoints()) {
				points.add(new LatLong(point.latitude, point.longitude));
			}
			pathLayer.setPoints(points);
			mapView.getLayerManager().getLayers().add(pathLayer);
		}

		final GroupLayer group = new GroupLayer();
		for (int i = 0, max = tl.getWaypoints().size(); i < max; ++i) {
			final Waypoint w2 = tl.getWaypoints().get(i);
			w2.createIcon(true);
			Bitmap im = new AndroidBitmap(w2.bitmap);
			// A vertical offset of minus half the icon height lifts the bitmap so its bottom edge
			// sits on the waypoint.
			Marker o = new Marker(new LatLong(w2.latitude, w2.longitude), im, 0, -im.getHeight() / 2);
			group.layers.add(o);
		}

		// The marker group is added after the polylines, so the markers are drawn above the lines.
		mapView.getLayerManager().getLayers().add(group);
	}

	public final void addTileCache(MapView mapView, String id,
			float factor) {
		// The id keeps the two views' caches apart ("mv1" and "mv2"), and onCreate passes a factor
		// of 0.5 for each.
		tileCaches.add(AndroidUtil.createTileCache(this, id, mapView.getModel().displayModel.getTileSize(), factor, mapView.getModel().frameBufferModel.getOverdrawFactor(), true));
	}
}
