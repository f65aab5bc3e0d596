package unnamed;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

import java.util.ArrayList;

/**
 * A WMTS service as read from its capabilities (or from the map database): its layers, the tile
 * matrix sets each layer offers, and what the user set for it (name, credentials, headers,
 * cache, bulk download). createMapSource turns one layer and set into a map.
 */
public class WmtsSource {

    /** Metres per degree at the equator, for tile matrix sets in degrees. */
    public static final double METERS_PER_DEGREE = 2 * Math.PI * 6378137.0 / 360.0;
    /** The scale denominator of zoom 0 in Web Mercator (256 px tiles, 0.28 mm pixels). */
    public static final double WEB_MERCATOR_SCALE0 = 559082264.0287178;

    public int id;
    public String title;
    public String name;
    /** The KVP GetTile URL (or the capabilities URL when the service has none). */
    public String url;
    public String user;
    public String password;
    public ArrayList headers;
    public boolean cacheEnabled = true;
    public boolean downloadEnabled;
    public int maxThreads;
    public WmtsLayer[] layers;

    public static class WmtsLayer {
        public String title;
        public String identifier;
        public String format;
        /** RESTful tile URL template, or null to use the service's KVP URL. */
        public String urlTemplate;
        public String url;
        /** The style chosen for the map. */
        public String style;
        public Style2[] styles = new Style2[0];
        public String defaultStyle;
        public Dimension[] dimensions;
        public double minLat, maxLat, minLon, maxLon;
        public String[] matrixSetIds;
        public WmtsMatrixSet[] matrixSets;
    }

    public static class WmtsMatrixSet {
        public String identifier;
        /** "EPSG:nnnn" */
        public String crs;
        /** Coarsest first. */
        public WmtsZoomLevel[] matrices;
    }

    public static class WmtsZoomLevel {
        public String identifier;
        public double scaleDenominator;
        public double topLeftX;
        public double topLeftY;
        public int matrixWidth;
        public int matrixHeight;
        public int tileWidth;
        public int tileHeight;

        /** Size of one pixel in the units of the set: degrees when degrees is set, else metres. */
        public double resolution(boolean degrees) {
            return scaleDenominator * 0.00028 / (degrees ? METERS_PER_DEGREE : 1.0);
        }

        /** Corner 0 is the top-left of the matrix, corner 1 the bottom-right: {x, y}. */
        public double[] getCorner(int corner, boolean degrees) {
            if (corner == 0) return new double[]{topLeftX, topLeftY};
            final double res = resolution(degrees);
            return new double[]{topLeftX + (double) matrixWidth * tileWidth * res,
                    topLeftY - (double) matrixHeight * tileHeight * res};
        }
    }

    public static class Style2 {
        public String identifier;
        public String title;
    }

    public static class Dimension {
        public String identifier;
        public String defaultValue;
    }

    public static CoordinateReferenceSystem createCrs(String name) {
        try {
            return new CRSFactory().createFromName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    static boolean isDegrees(String crs) {
        return "EPSG:4326".equals(crs) || "EPSG:4258".equals(crs) || "CRS:84".equals(crs);
    }

    /**
     * The map of layer layerIndex drawn with its matrix set setIndex: one level per tile matrix,
     * labelled with the matrix identifier (the URL asks for tiles by it), its zoom the Web
     * Mercator zoom of the same scale. Null when the set's reference system is unknown.
     */
    public OnlineMapSource createMapSource(int layerIndex, int setIndex) {
        final WmtsLayer layer = layers[layerIndex];
        final WmtsMatrixSet set = layer.matrixSets[setIndex];
        final boolean degrees = isDegrees(set.crs);
        final CoordinateReferenceSystem crs = createCrs(degrees ? "EPSG:4326" : set.crs);
        if (crs == null || set.matrices == null || set.matrices.length == 0) return null;
        final CrsProjector projector = degrees ? null : new CrsProjector(crs);

        String template;
        if (layer.urlTemplate != null) {
            template = layer.urlTemplate.replaceAll("\\{(?i)style\\}", layer.style == null ? "default" : layer.style)
                    .replaceAll("\\{(?i)tilematrixset\\}", set.identifier);
        } else {
            final String base = layer.url != null ? layer.url : url;
            template = UrlUtils.appendQuery(base, "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=" + layer.identifier
                    + "&STYLE=" + (layer.style == null ? "default" : layer.style) + "&FORMAT=" + layer.format
                    + "&TILEMATRIXSET=" + set.identifier + "&TILEMATRIX={TileMatrix}&TILEROW={TileRow}&TILECOL={TileCol}");
        }

        final int tileSize = set.matrices[0].tileWidth;
        final OnlineMapSource source = new OnlineMapSource();
        source.setCode("WMTS: " + (name != null && !name.isEmpty() ? name : layer.title));
        source.setName(source.getCode());
        source.setTimestamp(id);
        source.setPath(template);
        source.setProjection(degrees ? "Proj4j,+proj=longlat +datum=WGS84 +no_defs" : "Proj4j," + crs.getParameterString());
        source.setTileSize(tileSize);
        source.setMapType(MapSource.MapType.WMTS);
        source.setCacheable(cacheEnabled);
        source.setDownloadable(downloadEnabled);
        source.setMaxThreads(maxThreads);
        source.setHeaders(headers);
        if (user != null && !user.isEmpty()) source.setCredentials(new String[]{user, password});

        final ArrayList<TileInfo> levels = new ArrayList<>();
        for (WmtsZoomLevel m : set.matrices) {
            final int width = m.matrixWidth * m.tileWidth;
            final int height = m.matrixHeight * m.tileHeight;
            final double[] tl = toLatLon(projector, m.topLeftX, m.topLeftY);
            final double[] br0 = m.getCorner(1, degrees);
            final double[] br = toLatLon(projector, br0[0], br0[1]);
            final double[] tr = toLatLon(projector, br0[0], m.topLeftY);
            final double[] bl = toLatLon(projector, m.topLeftX, br0[1]);
            final int zoom = (int) Math.max(0, Math.round(Math.log(WEB_MERCATOR_SCALE0 / m.scaleDenominator) / Math.log(2)));
            final TileInfo level = new TileInfo(source, height, width, zoom, m.matrixWidth, m.matrixHeight);
            level.setCorners(
                    new PixelPoint(0, 0, tl[1], tl[0], 0f),
                    new PixelPoint(width - 1, height - 1, br[1], br[0], 0f),
                    new PixelPoint(width - 1, 0, tr[1], tr[0], 0f),
                    new PixelPoint(0, height - 1, bl[1], bl[0], 0f));
            level.setBounds(Math.min(bl[0], br[0]), Math.max(tl[0], tr[0]), Math.min(tl[1], bl[1]), Math.max(tr[1], br[1]));
            level.setLabel(m.identifier);
            levels.add(level);
        }
        source.tiles = levels.toArray(new TileInfo[0]);
        source.setUrlSource(TileUrls.createTileMatrix(source));
        return source;
    }

    /** {lat, lon} of a point of the set (x, y in its units). */
    private static double[] toLatLon(CrsProjector projector, double x, double y) {
        if (projector == null) return new double[]{Math.max(-90, Math.min(90, y)), x};
        return projector.applyInverse(x, y, new double[2]);
    }
}
