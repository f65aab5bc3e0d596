/*
 * Converts a tile's zoom and tile coordinates plus a viewport into a single distance score, and
 * writes that score as the priority of each queued item. The score is the planar pixel distance at
 * the viewport's zoom plus a large penalty per zoom level of difference.
 */
package unnamed;

import org.mapsforge.core.util.MercatorProjection;

import java.util.Collection;

public abstract class DistanceUtil {
	
	/**
	 * The raw collection is cast unchecked, so every element must be a PriorityItem whose job
	 * carries a range.
	 */
	public static void updateDistances(Collection areas, MapViewport viewport, int tileSize) {
		for (PriorityItem area : (Collection<PriorityItem>) areas) {
			area.setPriority(distance(area.job.range, viewport, tileSize));
		}
	}

	public static double distance(LevelRange m, MapViewport viewport, int tileSize) {
		// The tile's top-left corner as latitude and longitude, which is then re-projected at the
		// viewport's zoom.
		double mYTop = MercatorProjection.tileYToLatitude(m.tileY, m.zoomLevel);
		double mXLeft = MercatorProjection.tileXToLongitude(m.tileX, m.zoomLevel);
		int half = tileSize / 2;
		
		// Half a tile is added to the re-projected corner to shift the reference point.
		long vpMapSize = MercatorProjection.getMapSize(viewport.zoomLevel, tileSize);
		double vpXLeft = MercatorProjection.longitudeToPixelX(mXLeft, vpMapSize) + half;
		double vpYTop = MercatorProjection.latitudeToPixelY(mYTop, vpMapSize) + half;
		LatLonPoint vpCenter = viewport.center;
		double vpCenterX = MercatorProjection.longitudeToPixelX(vpCenter.longitude, vpMapSize);
		double vpCenterY = MercatorProjection.latitudeToPixelY(vpCenter.latitude, vpMapSize);
		
		double xDistance = Math.abs(vpCenterX - vpXLeft);
		double yDistance = Math.abs(vpCenterY - vpYTop);
		// Each zoom level of difference adds ten tiles of pixels; for example, tileSize 256 and
		// levels 14 vs 12 give 5120.
		double zDistance = tileSize * 10d * Math.abs(m.zoomLevel - viewport.zoomLevel);
		return Math.hypot(xDistance, yDistance) + zDistance;
	}
}
