package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generates tile URLs from server templates, supporting dynamic token substitution.
 * <p>
 * Handles XYZ, QuadKey, bounding-box, tile-matrix, and custom-token URL formats.
 * </p>
 */
abstract public class TileUrls {

    /**
     * Quadkey digit for one zoom level, indexed by (x bit) | (y bit << 1): 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right.
     */
    public static final char[] DIGITS = new char[]{'0', '1', '2', '3'};

    /**
     * Contract for token replacement functions used in custom URL templates.
     * Each implementation knows how to evaluate a specific template token and return the substituted value.
     */
    public interface TokenFunction {
        /**
         * Evaluates the token with the provided arguments and returns the replacement value.
         *
         * @param objects inputs required by the token implementation such as x/y/z or quadkey
         * @return resolved value to be inserted into the URL template
         */
        String format(Object... objects);
    }

    /**
     * Holds a raw template with placeholders and can resolve the final URL for a tile.
     * Implementations cover XYZ, quadkey, bbox-based, or round-robin server cycling.
     */
    public static abstract class UrlSource {
        /**
         * Original template string including placeholders.
         */
        public final String template;
        /**
         * Optional list of mirror hosts used with round-robin sources.
         */
        public String[] servers;
        /**
         * Origin mode set by the concrete source (0, 1 or 2).
         */
        public int originOffset;

        /**
         * Creates a new source from a template string.
         *
         * @param template URL pattern with placeholders like {$x}, {$y}, {$z}, {$q}, {$s}
         */
        public UrlSource(String template) {
            this.template = template;
        }

        /**
         * Origin mode of this source.
         *
         * @return origin mode value
         */
        public int getOriginOffset() {
            return originOffset;
        }

        /**
         * Produces URL templates using placeholders instead of coordinate values.
         * Useful for UI previews or configuration display where actual tile numbers are irrelevant.
         *
         * @return list of URL templates with {x}, {y}, {z} placeholders
         */
        public List getUrls() {
            // Preview only: {$s} is expanded once per server, x/y/z become {x}/{y}/{z}, and {$q},
            // {$u} and {$v} stay as they are.
            List result = new ArrayList();
            if (servers != null) {
                for (String server: servers) {
                    result.add(template.replace("{$s}",server).replace("{$y}","{y}").replace("{$x}","{x}").replace("{$z}","{z}"));
                }
            } else {
                result.add(template.replace("{$y}","{y}").replace("{$x}","{x}").replace("{$z}","{z}"));
            }
            return result;
        }

        /**
         * Sets the origin mode for this source.
         *
         * @param originOffset origin mode value
         */
        public void setOriginOffset(int originOffset) {
            this.originOffset = originOffset;
        }

        /**
         * Constructs the final URL for a tile or returns an empty string on failure.
         *
         * @param x tile column
         * @param y tile row in XYZ order
         * @param z zoom level
         * @return fully resolved URL
         */
        public abstract String buildUrl(int x, int y, int z);
    }

    /**
     * Builds a {@link UrlSource} from a template that may include custom tokens or server lists.
     *
     * @param template  base URL template
     * @param tokens    custom token identifiers or literals, or {@code null} for standard templates
     * @param urls      comma-separated mirror hosts, or {@code null} if not provided
     * @param maxTileIndex maximum zoom used by the inverted-zoom token
     * @return a ready-to-use URL source implementation
     */
    public static UrlSource buildSource(String template, String[] tokens, String urls, int maxTileIndex) {
        UrlSource src = null;
        // These flags are read from the template before {$l} is replaced, so the locale text
        // cannot add or hide a placeholder.
        boolean hasXYZ = (template.contains("{$x}") || template.contains("{$y}") || template.contains("{$z}"));
        boolean hasQ = template.contains("{$q}");
        boolean hasS = template.contains("{$s}");
        template = template.replace("{$l}", Aplicacion.locale.toString());
        if (tokens != null) {
            // Slots match tokens by position: 0 x, 1 y, 2 z, 3 q, 4 s, 5 u, 6 v; see
            // TemplateUrl.buildUrl.
            TokenFunction[] functions = new TokenFunction[7];
            int index = 0;
            // Origin mode 2 is set only when at least one numeric token is 0 and no numeric token
            // is 1 to 5. QuadKeyToken entries do not change this.
            boolean fixZoom = true;
            boolean fixY = false;
            for (String element : tokens) {
                if (element != null && !element.isEmpty()) {
                    try {
                        // Numeric values other than 0 to 5 match no case and leave the slot null,
                        // so the plain value is used.
                        int type = Integer.parseInt(element);
                        switch (type) {
                            case 0: // tms y
                                functions[index] = new FlipYToken();
                                fixY = true;
                                break;
                            case 1:
                                functions[index] = new ZoomPlusOneToken();
                                fixZoom = false;
                                break;
                            case 2:  // splitted
                                functions[index] = new PathSplitToken();
                                fixZoom = false;
                                break;
                            case 3: // server
                                functions[index] = new ServerRotateToken();
                                fixZoom = false;
                                break;
                            case 4: // inverted Z zoom
                                functions[index] = new InvertZoomToken(maxTileIndex);
                                fixZoom = false;
                                break;
                            case 5: // inverse y half
                                functions[index] = new FlipYHalfToken();
                                fixZoom = false;
                                break;
                        }
                    } catch (Exception e) {
                        // Any element that is not an integer becomes a QuadKeyToken query.
                        functions[index] = new QuadKeyToken(element);
                    }
                }
                // The index advances for null and empty elements too, so an empty element keeps
                // its placeholder's default value and later tokens keep their positions.
                index++;
            }
            // An empty string splits into a single empty server, so servers is never null here and
            // {$s} may resolve to "".
            if (urls == null) urls = "";
            src = new TemplateUrl(template, urls.split(","), functions);
            if (fixZoom && fixY) src.setOriginOffset(2);
        } else {
            if (hasS) {
                if (urls == null) urls = "";
                if (hasXYZ) {
                    if (hasQ) {
                        src = new RoundRobinXyzQuadKeyUrl(template, urls.split(","));
                    } else {
                        src = new RoundRobinXyzUrl(template, urls.split(","));
                    }
                } else {
                    // Without x/y/z, a template with {$s} is handled as quadkey-only, whether or
                    // not it contains {$q}.
                    src = new RoundRobinQuadKeyUrl(template, urls.split(","));
                }
            } else {
                if (hasXYZ) {
                    if (hasQ) {
                        src = new XyzQuadKeyUrl(template);
                    } else {
                        src = new XyzUrl(template);
                    }
                } else {
                    src = new QuadKeyUrl(template);
                }
            }
        }

        return src;
    }

    /**
     * Creates a URL source optimized for projected coordinate systems (UTM, Proj4).
     * Uses projected bounding boxes or latitude/longitude ranges depending on projection type.
     *
     * @param s map source with projection metadata
     * @return URL source configured for the source projection
     */
    public static UrlSource createProjected(final MapSource s) {
        // Proj4 and UTM sources get a bbox in projected meters; every other projection gets a
        // lat/lon bbox.
        if (s.getProjection().startsWith("Proj4") || s.getProjection().startsWith("UTM"))
            return new ProjectedBboxUrl(s);
        else
            return new ProjectedBboxAltUrl(s);
    }

    /**
     * Creates a URL source for sources backed by tile matrix services
     * where zoom indices map to provider-specific tile matrix IDs.
     *
     * @param s map source exposing tile metadata
     * @return URL source that uses tile-matrix substitution
     */
    public static UrlSource createTileMatrix(final MapSource s) {
        return new TileMatrixUrl(s);
    }

    /**
     * Implementation that injects the tile's projected bounding box into the URL.
     */
    public static class ProjectedBboxUrl extends UrlSource {

        public final MapSource s;

        public ProjectedBboxUrl(MapSource source) {
            super(source.getPath());
            this.s = source;
        }

        /**
         * Builds URL using the projected bbox of the tile corners.
         */
        public String buildUrl(int x, int y, int z) {
            String url = "";
            double lon1[] = new double[2];
            double lon2[] = new double[2];
            // tiles[] is indexed by zoom minus the first tile's id, so it must hold one entry per
            // zoom, in order, starting at tiles[0].
            MapGeometry p = s.tiles[(z - s.tiles[0].tileId)].getProjection();
            int tilesize = s.getTileSize();
            // The tile's pixel corners are top-left (x*ts, y*ts) and bottom-right ((x+1)*ts,
            // (y+1)*ts). With ts 256, x 2 and y 3 these are (512, 768) and (768, 1024).
            p.pixelToMeters(x * tilesize, y * tilesize, lon1);
            p.pixelToMeters((x + 1) * tilesize, (y + 1) * tilesize, lon2);
            try {
                // Arguments go in the order left, bottom, right, top: pixel y grows downward, so
                // the bottom-right corner holds the lower northing. If formatting fails, the
                // result is an empty URL.
                url = String.format(Locale.ENGLISH, s.getPath(), lon1[0], lon2[1], lon2[0], lon1[1]);
            } catch (Exception e) {

            }
            // Spaces in the path are percent-encoded so the URL can be requested as is.
            return url.replace(" ", "%20");
        }
    }

    /**
     * Implementation that injects the tile's geographic bounding box into the URL.
     */
    public static class ProjectedBboxAltUrl extends UrlSource {
        public final MapSource s;

        public ProjectedBboxAltUrl(MapSource source) {
            super(source.getPath());
            this.s = source;
        }

        /**
         * Builds URL using the lat/lon bbox of the tile corners.
         */
        public String buildUrl(int x, int y, int z) {
            String url = "";
            double lon1[] = new double[2];
            double lon2[] = new double[2];
            MapGeometry p = s.tiles[(z - s.tiles[0].tileId)].getProjection();
            int tilesize = s.getTileSize();
            p.pixelToLatLon(x * tilesize, y * tilesize, lon1);
            p.pixelToLatLon((x + 1) * tilesize, (y + 1) * tilesize, lon2);
            try {
                // The index order differs from ProjectedBboxUrl because pixelToLatLon fills its
                // array in its own layout. Keep the two in step.
                url = String.format(Locale.ENGLISH, s.getPath(), lon1[1], lon2[0], lon2[1], lon1[0]);
            } catch (Exception e) {

            }
            return url.replace(" ", "%20");
        }
    }

    /**
     * Generates URLs using tile matrix tokens ({TileMatrix}) for sources that expect
     * service-specific zoom identifiers.
     */
    public static class TileMatrixUrl extends UrlSource {

        public final OnlineMapSource source;

        public TileMatrixUrl(final MapSource s) {
            super(s.getPath());
            source = (OnlineMapSource) s;
        }

        /**
         * Builds URL by substituting tile matrix label, row, and column into the template.
         */
        public String buildUrl(int x, int y, int z) {
            String url = "";
            // If no tile info exists for this zoom, an empty URL is returned.
            TileInfo ti = source.getTileByIndex(z);
            if (ti != null) {
                try {
                    // The (?i) makes placeholder matching case-insensitive, so {TileMatrix} and
                    // {tilematrix} both match. Any failure during substitution yields an empty
                    // URL.
                    url = source.getPath().replaceAll("\\{(?i)tilematrix\\}", ti.getLabel());
                    url = url.replaceAll("\\{(?i)tilerow\\}", String.valueOf(y));
                    url = url.replaceAll("\\{(?i)tilecol\\}", String.valueOf(x));
                } catch (Exception e) {
                    url = "";
                }
            }
            return url.replace(" ", "%20");
        }
    }

    /**
     * Resolves a non-numeric token through QueryDatabase for the given tile coordinates.
     */
    public static class QuadKeyToken implements TokenFunction {

        public final QueryDatabase calc = QueryDatabase.getInstance();
        public final String query;

        public QuadKeyToken(String q) {
            query = q;
        }

        /**
         * Returns the query result for the provided tile coordinates.
         */
        @Override
        public String format(Object... objects) {
            // Arguments 0 to 2 are the unmodified x, y and z as boxed Integers.
            return calc.queryString(query, (Integer) objects[0], (Integer) objects[1], (Integer) objects[2]);
        }
    }

    /**
     * Flips the Y index to swap TMS coordinates with XYZ.
     */
    public static class FlipYToken implements TokenFunction {
        @Override
        public String format(Object... objects) {
            // TMS row: 2^z - 1 - y. At z 3 and y 2 this gives 8 - 1 - 2 = 5.
            return String.valueOf((1 << (int) objects[2]) - 1 - (int) objects[1]);
        }

    }

    /**
     * Increments the zoom level by one.
     */
    public static class ZoomPlusOneToken implements TokenFunction {
        @Override
        public String format(Object... objects) {
            // At z 5 this gives 6.
            return String.valueOf(1 + (int) objects[2]);
        }
    }

    /**
     * Splits the generated path into subdirectories of 6 characters when longer than 6.
     */
    public static class PathSplitToken implements TokenFunction {
        @Override
        public String format(Object... objects) {
            // Expects the quadkey as the fourth argument, which buildUrl passes only to the q, u
            // and v slots.
            String q = (String) objects[3];
            // A key is split at most twice: "01230123012301" becomes "012301/230123/01". Any
            // characters past 12 all go in the last segment.
            if (q.length() > 12) {
                q = q.substring(0, 6) + "/" + q.substring(6, 12) + "/" + q.substring(12);
            } else if (q.length() > 6) {
                q = q.substring(0, 6) + "/" + q.substring(6);
            }
            return q;
        }
    }

    /**
     * Picks a server from the list by the sum of the x/y indices.
     */
    public static class ServerRotateToken implements TokenFunction {
        @Override
        public String format(Object... objects) {
            // Expects the server array as the fifth argument, which buildUrl passes only to the s
            // slot.
            String[] s = (String[]) objects[4];
            // The host depends only on the tile, so the same tile always gets the same server.
            // With x 3, y 4 and three servers, (3 + 4) % 3 = 1.
            return s[((Integer) objects[0] + (Integer) objects[1]) % s.length];
        }
    }

    /**
     * Inverts the zoom level relative to a maximum zoom.
     */
    public static class InvertZoomToken implements TokenFunction {
        public final int maxZoom;

        public InvertZoomToken(int maxZoomLevel) {
            maxZoom = maxZoomLevel;
        }

        @Override
        public String format(Object... objects) {
            // With maxZoom 18, z 18 gives 1 and z 0 gives 19.
            return String.valueOf(maxZoom - (int) objects[2] + 1);
        }
    }

    /**
     * Flips Y halfway around.
     */
    public static class FlipYHalfToken implements TokenFunction {
        @Override
        public String format(Object... objects) {
            // Integer division truncates toward zero. At z 3 and y 1 this gives (8 - 2) / 2 - 1 =
            // 2; at z 0 it gives (1 - 2) / 2 = 0, so the result is -y.
            return String.valueOf(((1 << (int) objects[2]) - 2) / 2 - (int) objects[1]);
        }
    }

    /**
     * URL template that supports token functions and server lists.
     */
    public static class TemplateUrl extends UrlSource {
        /**
         * Token functions for the x, y, z, q, s, u and v placeholders, by index.
         */
        public final TokenFunction[] tokens;
        /**
         * Round-robin index for server selection.
         */
        public int serverIndex = 0;

        public TemplateUrl(String template, String[] servers, TokenFunction[] tokens) {
            super(template);
            this.servers = servers;
            this.tokens = tokens;
        }

        /**
         * Builds the URL using template replacements, optional token functions, and server rotation.
         */
        public String buildUrl(int x, int y, int z) {
            String sx = String.valueOf(x);
            String sy = String.valueOf(y);
            String sz = String.valueOf(z);
            // The quadkey is built from the raw x, y and z, not from any token-adjusted x or y.
            String sq = TileUrls.toQuadKey(x, y, z);
            String ss = "";
            String su = "";
            String sv = "";
            if (tokens[0] != null) sx = tokens[0].format(x, y, z);
            if (tokens[1] != null) sy = tokens[1].format(x, y, z);
            if (tokens[2] != null) sz = tokens[2].format(x, y, z);
            // q is resolved before s, u and v because those tokens receive the possibly
            // transformed sq.
            if (tokens[3] != null) sq = tokens[3].format(x, y, z, sq);
            if (tokens[4] != null) {
                ss = tokens[4].format(x, y, z, sq, servers);
            } else if (servers != null && servers.length > 0) {
                // The index is advanced before use, so the first URL goes to servers[1], or to
                // servers[0] when there is only one server.
                serverIndex = (serverIndex + 1) % servers.length;
                ss = servers[serverIndex];
            }

            if (tokens[5] != null) {
                su = tokens[5].format(x, y, z, sq);
            }

            if (tokens[6] != null) {
                sv = tokens[6].format(x, y, z, sq);
            }
            // Placeholders are replaced in this fixed order, so text inserted by an earlier step
            // is still subject to later replacements. Unresolved {$s}, {$u} and {$v} become empty.
            return template.replace("{$x}", sx).replace("{$y}", sy).replace("{$z}", sz).replace("{$q}", sq).replace("{$s}", ss).replace("{$u}", su).replace("{$v}", sv);
        }

    }

    /**
     * URL builder for providers that require QuadKey addressing in addition to XYZ.
     */
    public static class XyzQuadKeyUrl extends XyzUrl {

        public XyzQuadKeyUrl(String template) {
            super(template);
            // Overrides the origin mode 1 set by the XyzUrl constructor.
            setOriginOffset(0);
        }

        /**
         * Appends QuadKey representation derived from quadkey generation.
         */
        public String buildUrl(int x, int y, int z) {
            // {$q} is replaced after x/y/z, using the raw tile coordinates.
            return super.buildUrl(x, y, z).replace("{$q}", toQuadKey(x, y, z));
        }
    }

    /**
    *
    * Converts webm Mercator x, y, and zoom to googlemap-style QuadKey, an 1-d value representing a tile.
    *
    * @param tileX Mercator tile X.
    * @param tileY Mercator tile Y.
    * @param level Mercator tile level.
    * @return QuadKey correspond to x, y, and zoom.
    */
    public static String toQuadKey(int tileX, int tileY, int level) {
        return encodeQuadKey(tileX, tileY, level);
    }

    /**
    * Converts Mercator x, y, and zoom level to Google Maps-style QuadKey.
    *
    * @param tileX Mercator tile X coordinate.
    * @param tileY Mercator tile Y coordinate.
    * @param level Mercator tile zoom level.
    * @return QuadKey corresponding to x, y, and zoom.
    */
    public static String encodeQuadKey(int tileX, int tileY, int level) {
        // One digit per zoom level; level 0 yields an empty string.
        char[] quadKey = new char[level];
        for (int i = level - 1; i >= 0; i--) {
            // Digits are filled from the last position backward, lowest bit first. For x 3, y 5
            // and level 3 the digits are 3, 1 and 2, giving "213". Bits above the level are
            // ignored.
            int digit = (tileX % 2) | ((tileY % 2) << 1);
            quadKey[i] = DIGITS[digit];
            tileX >>= 1;
            tileY >>= 1;
        }
        return new String(quadKey);
    }

    /**
     * URL builder that inserts the tile coordinates as quadkey substitutions ({$q}).
     */
    public static class QuadKeyUrl extends UrlSource {

        public QuadKeyUrl(String template) {
            super(template);
        }

        /**
         * Replaces {$q} with the resulting quadkey string.
         */
        public String buildUrl(int x, int y, int z) {
            return template.replace("{$q}", toQuadKey(x, y, z));
        }
    }

    /**
     * Basic XYZ UrlSource that just fills x/y/z placeholders.
     */
    public static class XyzUrl extends UrlSource {

        public XyzUrl(String template) {
            super(template);
            // Plain XYZ sources use origin mode 1. The quadkey-based sources keep the default 0.
            setOriginOffset(1);
        }

        /**
         * Substitutes numeric x/y/z directly into the template.
         */
        public String buildUrl(int x, int y, int z) {
            return template.replace("{$x}", String.valueOf(x)).replace("{$y}", String.valueOf(y)).replace("{$z}", String.valueOf(z));
        }
    }

    /**
     * Cycles through server URLs in round-robin fashion, keeping XYZ substitution.
     */
    public static class RoundRobinXyzUrl extends XyzUrl {
        public int serverIndex = 0;

        public RoundRobinXyzUrl(String template, String[] servers) {
            super(template);
            this.servers = servers;
        }

        /**
         * Substitutes x/y/z and rotates the server index before inserting the host.
         */
        @Override
        public String buildUrl(int x, int y, int z) {
            // Pre-increment: the first call uses servers[1], or servers[0] when there is only one
            // server.
            serverIndex = (serverIndex + 1) % servers.length;
            return super.buildUrl(x, y, z).replace("{$s}", servers[serverIndex]);
        }

    }

    /**
     * Combines quadkey substitution with server round-robin rotation.
     */
    public static class RoundRobinXyzQuadKeyUrl extends RoundRobinXyzUrl {
        public RoundRobinXyzQuadKeyUrl(String template, String[] servers) {
            super(template, servers);
            // Overrides the origin mode 1 inherited through RoundRobinXyzUrl.
            setOriginOffset(0);
        }

        /**
         * Builds XYZ URLs and adds quadkey substitution during rotation.
         */
        public String buildUrl(int x, int y, int z) {
            // The server host is inserted before {$q} is replaced.
            return super.buildUrl(x, y, z).replace("{$q}", toQuadKey(x, y, z));
        }
    }

    /**
     * QuadKey-based URL template that cycles through server hosts.
     */
    public static class RoundRobinQuadKeyUrl extends QuadKeyUrl {
        public int serverIndex = 0;

        public RoundRobinQuadKeyUrl(String template, String[] servers) {
            super(template);
            this.servers = servers;
        }

        /**
         * Builds URL with quadkey replacement and rotates the server placeholder.
         */
        @Override
        public String buildUrl(int x, int y, int z) {
            // Pre-increment: the first call uses servers[1], or servers[0] when there is only one
            // server.
            serverIndex = (serverIndex + 1) % servers.length;
            return super.buildUrl(x, y, z).replace("{$s}", servers[serverIndex]);
        }
    }
}
