/*
 * Holds the settings of one WMS layer and turns them into a map source. buildLayer assembles a
 * GetMap URL template with a %f placeholder for each BBOX coordinate. It picks a Mercator source
 * for EPSG:4326 or CRS:84 and a projected source for any other SRS, then applies headers,
 * credentials, the tile URL builder and optional extent bounds. The static helpers wrap proj4j
 * lookups and return null instead of throwing when a CRS name cannot be resolved.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.proj.Projection;
import org.obrenix.proj4j.proj.TransverseMercatorProjection;

public class WmsLayerConfig {
	public static class BoundsCopy {
		public String name;
		public double[] values;

		/**
		 * The copy gets its own array, so edits to it leave the original alone. Only the first
		 * four values are copied, so values must hold at least four entries.
		 */
		public BoundsCopy copy() {
			final BoundsCopy boundsCopy = new BoundsCopy();
			boundsCopy.name = name;
			if (values != null) {
				boundsCopy.values = new double[]{values[0], values[1], values[2], values[3]};
			}
			return boundsCopy;
		}
	}

	public String baseUrl;
	public String authUser;
	public String authPassword;

	public String title;

	public String mapName;
	public String format;

	public String srs;

	public final ArrayList headers = new ArrayList(1);

	public String layers;
	public String styles = "";
	public boolean transparent = true;
	public boolean visible = true;
	public int zoomLevel = -1;

	public int tileSize = 256;
	public int tileWidth;
	public int tileHeight;

	public int zoomMin;

	public int imageQuality = 4;

	public double[] bounds = new double[] { -180.0, -85.05112877980659,
			180.0, 85.05112877980659 };

	public static class Region2 {
		public String id;
		public double[] bbox;
		public String style;
		public String layer;
		public ArrayList sublayers;
		public Region2 parent;
		public ArrayList tags;
	}

	public Region2 extent;

	public ArrayList<BoundsCopy> extras;

	/**
	 * Catching Throwable turns any failure into null, so callers must check the result.
	 */
	public static CoordinateReferenceSystem createCrs(final String name) {
		try {
			final CRSFactory crsFactory = new CRSFactory();
			return crsFactory.createFromName(name);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * For a transverse Mercator CRS this returns the hemisphere letter "S" or "N" and the zone
	 * number from the nearest meridian. Any other projection, an unknown name or any exception
	 * gives null.
	 */
	public static Object[] parseUtmZone(String crs) {
		try {
			CoordinateReferenceSystem coordinateReferenceSystem = new CRSFactory()
					.createFromName(crs);
			final Projection projection = coordinateReferenceSystem
					.getProjection();
			if (projection instanceof TransverseMercatorProjection) {
				final TransverseMercatorProjection tmProj = (TransverseMercatorProjection) projection;
				final int utmZone = TransverseMercatorProjection
						.getZoneFromNearestMeridian(tmProj
								.getProjectionLongitude());
				return new Object[] {
						tmProj.getSouthernHemisphere() ? "S" : "N", utmZone };
			}
		} catch (final Exception ignore) {
		}
		return null;
	}

	public MapSource buildLayer() {
		String url = UrlUtils.appendQuery(baseUrl, "");

		// styles is appended right after layers with no separator, so any text it holds must start
		// with its own parameter prefix; the default empty string adds nothing. tileSize serves as
		// both width and height.
		url = url
				+ "version=1.1.1"
				+ "&service=WMS" + "&request=GetMap" + "&Layers="
				+ layers + styles + "&SRS=" + srs
				+ "&BBOX=%f,%f,%f,%f"
				+ "&width=" + tileSize + "&height=" + tileSize + "&format="
				+ format;

		// Turns encoded spaces back into literal ones, so "Layers=a%20b" becomes "Layers=a b".
		url = url.replaceAll("%20", " ");

		OnlineMapSource source;
		if (srs.equals("EPSG:4326") || srs.equals("CRS:84")) {
			source = (OnlineMapSource) MapSourceFactory.createMercatorSource("WMS: " + title,
					zoomMin, url, mapName, tileWidth, tileHeight,
					"MERCATORESFERICA", tileSize, true, true);
		} else {
			// An SRS that proj4j cannot resolve makes buildLayer return null instead of a source.
			final CoordinateReferenceSystem crs = createCrs(srs);
			if (crs == null) {
				return null;
			}
			source = (OnlineMapSource) MapSourceFactory.createProjectedSource("WMS: " + title,
					zoomMin, url, mapName, tileSize, tileWidth, tileHeight, crs,
					bounds);
		}

		((MapInfoDialog) source).setListener(this);
		source.setMapType(MapSource.MapType.WMS);
		source.setDownloadable(visible);
		source.setCacheable(transparent);

		// imageQuality is passed as the maximum thread count.
		source.setMaxThreads(imageQuality);

		// The default User-Agent goes into the field's own list, so later builds see a non-empty
		// list and do not add a second one.
		if (headers.isEmpty()) {
			headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
		}
		source.setHeaders(headers);
		// Credentials are set only when both user and password are non-null.
		if (authUser != null && authPassword != null) {
			source.setCredentials(new String[] { authUser, authPassword });
		}

		source.setUrlSource(TileUrls.createProjected(source));

		// bbox must hold at least four values, which each tile receives in the order 1, 3, 0, 2.
		if (extent != null && extent.bbox != null) {
			for (final TileInfo tile : source.tiles) {
				tile.setAxisAligned(true);
				tile.setBounds(extent.bbox[1], extent.bbox[3], extent.bbox[0],
						extent.bbox[2]);
			}
		}
		return source;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	public void setImageQuality(int imageQuality) {
		// Only values 1 to 3 are stored, and anything else leaves the field unchanged. The default
		// of 4 therefore cannot be set again through this method.
		if (imageQuality > 0 && imageQuality < 4) {
			this.imageQuality = imageQuality;
		}
	}
}
