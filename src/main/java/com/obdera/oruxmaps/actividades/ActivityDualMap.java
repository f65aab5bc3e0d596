package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.MapLayerFactory;
import unnamed.GeoPoint;
import unnamed.ScreenCapture;
import unnamed.MapPanel;
import unnamed.MapOverlayItem;
import org.oscim.theme.VtmThemes;
import unnamed.MapLayer2;
import unnamed.Track;
import unnamed.MapSync;
import unnamed.OverlayImage;
import unnamed.PaintStyle;
import unnamed.TextPaint2;
import unnamed.TileCache2;
import unnamed.TileLayer2;
import unnamed.OverlayGroup;
import unnamed.Waypoint;
import unnamed.MapArchive;
import unnamed.TrackPoint2;
import unnamed.TileRenderLayer;
import unnamed.TrackPath;
import unnamed.MapSource;
import unnamed.Tint;
import unnamed.PathOverlay2;
import unnamed.OpenStreetMapSource;
import unnamed.Renderers;
import unnamed.GeoPoint5;

/**
 * Shows two maps, each with at most one track, and can lock their positions together. Tracks
 * arrive through the application extras, not the intent.
 */
public class ActivityDualMap extends MiSherlockFragmentActivity {
	public MapPanel mapView1, mapView2;
	public boolean synced = false;
	public MapSync syncAToB, syncBToA;
	public final List<TileRenderLayer> tileLayers = new ArrayList<>();
	public final List<TileCache2> tileCaches = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dual_map);
		setActionBar(getString(R.string.trk_comp));
		mapView1 = findViewById(com.mapbox.maps.R.id.mapView);
		mapView2 = findViewById(R.id.mapView2);

		// Runs after both map views are found, because toggleSync reads their model positions.
		if (getIntent().getBooleanExtra("dual", false)) {
			toggleSync();
		}
		Track trk1 = (Track) aplicacion.removeExtra("trck1");
		Track trk2 = (Track) aplicacion.removeExtra("trck2");
		// The start center comes from trk1 when present, otherwise from trk2. Without a reference
		// point both maps start at 0,0.
		double lat = 0f;
		double lng = 0f;
		if (trk1 != null) {
			GeoPoint pt = trk1.getFirstPoint();
			if (pt != null) {
				lat = pt.latitude;
				lng = pt.longitude;
			}
		} else {
			GeoPoint pt = trk2.getFirstPoint();
			if (pt != null) {
				lat = pt.latitude;
				lng = pt.longitude;
			}
		}
		// addTileLayer takes the most recently added cache, so each addTileCache call must come
		// directly before its addTileLayer call.
		addTileCache(mapView1, "mv1", 0.5f);
		addTileLayer(mapView1, tileCaches.get(tileCaches.size() - 1), lat, lng);
		addTileCache(mapView2, "mv2", 0.5f);
		addTileLayer(mapView2, tileCaches.get(tileCaches.size() - 1), lat, lng);
		if (trk1 != null)
			drawTrack(trk1, mapView1, Tint.BLUE);
		if (trk2 != null)
			drawTrack(trk2, mapView2, Tint.RED);
		ScreenCapture.setAutoOrientation(this);
	}

	public final void addTileLayer(MapPanel mapView, TileCache2 cache, double lat, double lng) {
		// try mapsforge
		List<MapSource> ms = aplicacion.logger.getMaps();
		for (MapSource mapSource : ms) {
			// The first mapsforge source whose first tile area contains the point wins. That layer
			// is not put in tileLayers, so it gets no pause, resume or destroy calls from this
			// class, and no zoom limits are set.
			if (mapSource.getMapType() == MapSource.MapType.MAPSFORGE && mapSource.tiles[0].contains(lat, lng, 0, 0)) {
				MapArchive mf = new MapArchive(new File(mapSource.getPath()));
				MapLayer2 ml = MapLayerFactory.createTileRendererLayer(cache, mapView.getModel().position, mf, VtmThemes.DEFAULT, false, true, false, null);
				mapView.getLayerManager().getLayers().addLayer(ml);
				return;
			}
		}

		final OpenStreetMapSource mapSource = OpenStreetMapSource.openStreetMap;
		// This changes the shared static OpenStreetMap source instance, which both maps use.
		mapSource.setId("om");
		final TileRenderLayer trl = new TileRenderLayer(cache, mapView.getModel().position, mapSource, Renderers.graphics);
		tileLayers.add(trl);
		mapView.getLayerManager().getLayers().addLayer(tileLayers.get(tileLayers.size() - 1));
		mapView.setZoomLevelMin(mapSource.getMinZoom());
		mapView.setZoomLevelMax(mapSource.getMaxZoom());
	}

	public final TextPaint2 createPaint(int color, int strokeWidth, PaintStyle style) {
		final TextPaint2 paint = Renderers.graphics.createPaint();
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
		// Both links are detached before the views they watch are destroyed.
		if (syncAToB != null)
			syncAToB.detach();
		if (syncBToA != null)
			syncBToA.detach();
		mapView1.destroy();
		mapView2.destroy();
		for (TileCache2 t : tileCaches) {
			t.purge();
			t.destroy();
		}
		for (TileRenderLayer t : tileLayers) {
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
		for (TileRenderLayer t : tileLayers) {
			t.onPause();
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		m.findItem(99).setTitle(synced ? R.string.unsync : R.string.sync);
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (TileRenderLayer t : tileLayers) {
			t.onResume();
		}
	}

	/**
	 * Two one-way MapSync objects, A to B and B to A, make the lock work in both directions.
	 */
	public final void toggleSync() {
		if (synced) {
			if (syncAToB != null)
				syncAToB.detach();
			if (syncBToA != null)
				syncBToA.detach();
			syncAToB = null;
			syncBToA = null;
		} else {
			syncAToB = new MapSync(mapView1.getModel().position, mapView2.getModel().position);
			syncBToA = new MapSync(mapView2.getModel().position, mapView1.getModel().position);
		}
		// onPrepareOptionsMenu reads this flag to choose the menu title.
		synced = !synced;
	}

	public final void drawTrack(Track tl, MapPanel mapView, Tint color) {
		GeoPoint pt = tl.getFirstPoint();
		if (pt != null) {
			// The zoom is fixed at 15 and centered on the track's reference point. A track without
			// one leaves the view where it was.
			mapView.setZoomLevel((byte) 15);
			mapView.setCenter(new GeoPoint5(pt.latitude, pt.longitude));
		}
		// The stroke is 6 scaled by the display factor, e.g. factor 2 gives 12 px. The dashes are
		// 10 on and 10 off times density, e.g. 30 px each at density 3.
		final TextPaint2 pathPaint = createPaint(Renderers.graphics.toColor(color), (int) (mapView.getModel().display.getScaleFactor() * 6), PaintStyle.STROKE);
		pathPaint.setDashPathEffect(new float[] { 10 * aplicacion.settings.density, 10 * aplicacion.settings.density });

		// Each segment gets its own path layer, so the gaps between segments are not joined by a
		// line.
		for (TrackPath seg : (List<TrackPath>) tl.getSegments()) {
			final PathOverlay2 pathLayer = new PathOverlay2(pathPaint, Renderers.graphics);
			final List<GeoPoint5> points = new ArrayList<GeoPoint5>();
			for (TrackPoint2 point : (Iterable<TrackPoint2>) seg.getPoints()) {
				points.add(new GeoPoint5(point.latitude, point.longitude));
			}
			pathLayer.setPoints(points);
			mapView.getLayerManager().getLayers().addLayer(pathLayer);
		}

		final OverlayGroup group = new OverlayGroup();
		for (int i = 0, max = tl.getWaypoints().size(); i < max; ++i) {
			final Waypoint w2 = (Waypoint) tl.getWaypoints().get(i);
			w2.createIcon(true);
			OverlayImage im = new TileLayer2(w2.bitmap);
			// Shifts the icon up by half its height, e.g. a 48 px icon is drawn 24 px higher.
			MapOverlayItem o = new MapOverlayItem(new GeoPoint5(w2.latitude, w2.longitude), im, 0, -im.getHeight() / 2);
			group.items.add(o);
		}

		// Added after the path layers, so the waypoint group sits above them in the layer list.
		mapView.getLayerManager().getLayers().addLayer(group);
	}

	public final void addTileCache(MapPanel mapView, String id,
			float factor) {
		tileCaches.add(MapLayerFactory.createTileCache(this, id, mapView.getModel().display.getTileSize(), factor, mapView.getModel().buffer.getOverdrawFactor(), true));
	}
}
