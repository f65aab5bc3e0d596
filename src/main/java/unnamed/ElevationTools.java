/*
 * Reads, writes and derives track elevations. DEM lookups and a configurable web service write
 * altitudes into path points and waypoints, and the gradient split and smoothing rewrite segments
 * or altitudes from them. Each pass over a path takes its points with readPoints and calls
 * releaseReadLock in a finally block, so the release runs even when a lookup or request throws.
 * The web fill first loads an ElevationServiceConfig from the active profile, migrating a legacy
 * URL. It then sends the points in batches through requestElevations, which parses the XML reply
 * with parseElevationXml. simplifyTracks builds and returns a copy, while the methods that change
 * elevations or segments work on the given track.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.Response;

/**
 * Elevations live in the altitude field of points and waypoints. The DEM and web fills below write
 * them there, and the gradient and smoothing code read them from there. Provider values at or
 * below -9999 mean the location has no data.
 */
public abstract class ElevationTools {

    /* Returns whether the DEM has an elevation at the track's start point, or at its end point
     * when there is no start point; true when the track has neither. */
    public static boolean hasValidElevation(Track track) {
        CompositeElevationProvider dem = CompositeElevationProvider.getDefault();
        GeoPoint sp = track.getFirstPoint();
        if (sp != null)
            return dem.getElevation(sp.latitude, sp.longitude) > -9999;
        GeoPoint ep = track.getLastPoint();
        if (ep != null)
            return dem.getElevation(ep.latitude, ep.longitude) > -9999;
        return true;
    }

    // Splits the first path into segments as seen from the start point raised by the given height:
    // green while the slope towards each point exceeds every earlier slope, red otherwise.
    public static void addGradientSegments(Track track, String segment) {
        GeoPoint tp = null;
        GeoPoint tp0;
        // Height used when the segment text is missing or not a number; this default is not
        // divided by distanceScale.
        double m3 = 2;
        try {
            // The user value is divided by distanceScale: "10" with a scale of 1 raises the start
            // point by 10. A null or malformed string throws inside the try and keeps the default
            // 2.
            m3 = Double.parseDouble(segment) / Aplicacion.instance.settings.distanceScale;
        } catch (Exception ignored) {
        }
        double gradiente;
        Track newTrack = new Track();
        // 1 solo path !!!!
        Iterator<TrackPath> paths = track.getSegments().iterator();
        if (paths.hasNext()) {
            TrackPath pth = paths.next();
            // tp0 is the observer: each later gradient is measured from it after its altitude has
            // been raised by m3 below.
            tp0 = track.getFirstPoint();
            if (tp0 != null) {
                tp0.altitude += m3;
                TrackPath newPath = newTrack.startNewSegment();
                newPath.lineColor = Color.GREEN;
                newPath.lineWidth = 1.5F * Aplicacion.instance.settings.baseLineWidth;
                List wps = newPath.getPoints();
                wps.add(tp0);
                try {
                    List<TrackPoint2> wpts0 = pth.readPoints();
                    int len = wpts0.size();
                    // Starting at -MAX_VALUE makes the first point with a positive distance a new
                    // maximum, so it stays in the opening green segment.
                    double maxgradiente = -Double.MAX_VALUE;
                    // Colour state of the current segment; true matches the green segment opened
                    // above.
                    boolean ult_g = true;
                    for (int i = 1; i < len; i++) {
                        tp = wpts0.get(i);
                        double m = GeoMath.haversineDistance(tp.latitude, tp.longitude, tp0.latitude, tp0.longitude);
                        // Points at zero distance from the observer are skipped, because the
                        // gradient would divide by zero.
                        if (m > 0) {
                            wps.add(tp);
                            // calcular gradiente: altura / distancia
                            gradiente = (double) (tp.altitude - tp0.altitude) / m;
                            // A point is green only when its gradient beats every earlier one. For
                            // example, gradients 0.1, 0.05 and 0.2 give green, then a new red
                            // segment, then a new green one.
                            boolean act = gradiente > maxgradiente;
                            if (act) maxgradiente = gradiente;
                            if (act != ult_g) {
                                // the state changed: start a new segment
                                ult_g = act;
                                // The point was already added to the closing segment, and adding
                                // it again as the first point of the new one makes the two
                                // coloured lines meet.
                                newPath = newTrack.startNewSegment();
                                newPath.lineColor = act ? Color.GREEN : Color.RED;
                                newPath.lineWidth = 1.5F * Aplicacion.instance.settings.baseLineWidth;
                                wps = newPath.getPoints();
                                wps.add(tp);
                            }
                        }
                    }
                    // close the last segment with the final point
                    if (tp != null && tp != tp0) wps.add(tp);

                } finally {
                    // Runs whether or not the loop throws.
                    pth.releaseReadLock();
                }
            }
        }
        // The old segments are replaced by the coloured ones, which hold only points of the first
        // path.
        track.setSegments(newTrack.getSegments());
    }


    /**
     * Writes DEM elevations into path points and/or waypoints and keeps the old altitude wherever
     * the DEM returns -9999 or less. It always returns true; gaps are reported only through the
     * long miss_dem toast.
     */
    public static boolean fillElevationFromDem(Track track, boolean applyToPoints, boolean applyToWpts) {
        CompositeElevationProvider dem = CompositeElevationProvider.getDefault();
        boolean missingValue = false;

        if (applyToPoints) {
            for (TrackPath pth : track.getSegments()) {
                try {
                    List<TrackPoint2> pts = pth.readPoints();
                    for (TrackPoint2 v : pts) {
                        float elev = dem.getElevation(v.latitude, v.longitude);
                        if (elev > -9999)
                            v.altitude = elev;
                        else
                            missingValue = true;
                    }
                } finally {
                    pth.releaseReadLock();
                }
            }
        }

        if (applyToWpts) {
            List<Waypoint> wpts = track.getWaypoints();
            for (Waypoint wp : wpts) {
                float elev = dem.getElevation(wp.latitude, wp.longitude);
                if (elev > -9999)
                    wp.altitude = elev;
                else
                    missingValue = true;
            }
        }

        if (missingValue) {
            Aplicacion.instance.showToastResourceOnMain(R.string.miss_dem, Toast.LENGTH_LONG, 2);
        }
        return true;
    }


    /**
     * Web elevation service settings, filled by loadElevationServiceConfig from the profile keys
     * alt_serv_num, alt_serv_patt, alt_serv_sep and alt_serv_tag.
     */
    public static class ElevationServiceConfig {
        /**
         * Largest number of coordinates in one request; fetchElevations splits paths and waypoints
         * into batches of this size.
         */
        public int maxPoints;
        /**
         * Text placed between coordinate pairs in the request; the comma between latitude and
         * longitude inside a pair is fixed.
         */
        public String separator;
        /**
         * Name of the XML elements whose text holds one elevation each in the reply.
         */
        public String xmlTag;
        /**
         * Request URL. The Bing value is matched exactly, and any other pattern gets the
         * coordinate list in place of ${coord}.
         */
        public String urlPattern;

        public static void migrateLegacyConfig(ElevationServiceConfig config) {
            replaceLegacyService(config);
        }

        /* Replaces a MapQuest service URL with the default Bing elevation settings and saves them */
        public static void replaceLegacyService(ElevationServiceConfig config) {
            // Only a pattern starting with the MapQuest host is replaced; other patterns are left
            // as loaded.
            if (config.urlPattern.startsWith("http://open.mapquestapi.com/")) {
                config.urlPattern = "https://dev.virtualearth.net/REST/v1/Elevation/List?";
                config.xmlTag = "int";
                config.maxPoints = 1024;
                config.separator = ",";
                // The new values are written back to the active profile so later loads start from
                // them. maxPoints is stored as a string, and apply saves asynchronously.
                SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);

                editor.putString("alt_serv_patt", config.urlPattern);
                editor.putString("alt_serv_tag", config.xmlTag);
                editor.putString("alt_serv_sep", config.separator);
                editor.putString("alt_serv_num", String.valueOf(config.maxPoints));
                editor.apply();
            }
        }
    }


    /**
     * Fills altitudes from the web service in batches of config.maxPoints. After a failed batch,
     * the rest of that path is skipped and later paths are still requested. Any such failure then
     * returns false before waypoints are requested.
     */
    public static boolean fetchElevations(Track track, boolean applyToPoints, boolean applyToWpts) {
        ElevationServiceConfig config = loadElevationServiceConfig();
        int maxPoints = config.maxPoints;
        boolean missingValue = false;

        if (applyToPoints) {
            for (TrackPath pth : track.getSegments()) {

                try {
                    List<TrackPoint2> pts = pth.readPoints();
                    int sz = pts.size();

                    // One pass beyond the full batches covers the remainder. For example, 2500
                    // points with maxPoints 1024 give nTimes 2 and batches 0–1023, 1024–2047 and
                    // 2048–2499. With 2048 points, the third batch is empty and skipped by the
                    // length check.
                    int nTimes = sz / maxPoints;
                    for (int i = 0; i <= nTimes; i++) {

                        int idx = i * maxPoints;
                        int nextIdx = Math.min(idx + maxPoints, sz);

                        // Generate coordinates list
                        double[] lat = new double[nextIdx - idx];
                        double[] lng = new double[nextIdx - idx];
                        for (int j = idx; j < nextIdx; j++) {
                            TrackPoint2 v = pts.get(j);
                            lat[j - idx] = v.latitude;
                            lng[j - idx] = v.longitude;
                        }

                        if (lat.length > 0) {
                            try {
                                double[] elev = requestElevations(lat, lng, config);
                                // A reply with a different count cannot be matched to points by
                                // position, so it counts as a failure.
                                if (elev.length == lat.length) {
                                    for (int j = idx; j < nextIdx; j++) {
                                        double e = elev[j - idx];
                                        // Values outside the open range -500 to 20000 are dropped
                                        // and the point keeps its old altitude; this also rejects
                                        // the -9999 no-data value.
                                        if (e > -500 && e < 20000) {
                                            pts.get(j).altitude = (float) e;
                                        }
                                    }
                                } else {
                                    missingValue = true;
                                    // Ends only this path's batches; the finally block still
                                    // releases its lock, and the next path is tried.
                                    break;
                                }
                            } catch (Exception e) {
                                missingValue = true;
                                break;
                            }
                        }
                    }

                } finally {
                    pth.releaseReadLock();
                }
            }
        }
        // After a point failure, waypoints are left untouched.
        if (missingValue) return false;
        if (applyToWpts) {
            List<Waypoint> wpts = track.getWaypoints();
            int sz = wpts.size();
            int nTimes = sz / maxPoints;
            for (int i = 0; i <= nTimes; i++) {
                int idx = i * maxPoints;
                int nextIdx = Math.min(idx + maxPoints, sz);
                // Generate coordinates list
                double[] lat = new double[nextIdx - idx];
                double[] lng = new double[nextIdx - idx];
                for (int j = idx; j < nextIdx; j++) {
                    Waypoint v = wpts.get(j);
                    lat[j - idx] = v.latitude;
                    lng[j - idx] = v.longitude;
                }
                if (lat.length > 0) {
                    try {
                        double[] elev = requestElevations(lat, lng, config);
                        if (elev.length == lat.length) {
                            for (int j = idx; j < nextIdx; j++) {
                                // Unlike path points, waypoint values are written without the
                                // range check.
                                wpts.get(j).altitude = (float) elev[j - idx];
                            }
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sends one batch and returns the parsed elevations in the order of the XML elements. If lat
     * and lng differ in length, only the shorter count of pairs is sent.
     */
    public static double[] requestElevations(double[] lat, double[] lng, ElevationServiceConfig config) throws Exception {
        // Construct coordinates list
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < lat.length && j < lng.length; j++) {
            // Locale.US keeps a dot as the decimal mark, so commas only separate values. With
            // separator ",", the points (40.1, -3.5) and (40.2, -3.6) give
            // "40.100000,-3.500000,40.200000,-3.600000".
            builder.append(String.format(Locale.US, "%.6f", lat[j])).append(",")
                    .append(String.format(Locale.US, "%.6f", lng[j])).append(config.separator);
        }
        int total = builder.length();
        if (total > 0) {
            // Drops the separator appended after the last pair; an empty builder is left as is.
            builder.delete(total - config.separator.length(), total);
        }

        String url = config.urlPattern;
        ArrayList<HttpHeader> headers = null;
        // Predefined Bing service: the coordinates go in the "points" parameter
        if (url.equals("https://dev.virtualearth.net/REST/v1/Elevation/List?")) {
            // Replace YOUR_API_KEY with a Bing Maps API key.
            url += "output=xml" + "&key=" + "YOUR_API_KEY";
            headers = new ArrayList<HttpHeader>();
            headers.add(new HttpHeader("points", builder.toString()));
        } else // Or use a user defined host..
            url = url.replace("${coord}", builder.toString()); // insertar lo que toca en la cadena

        // try-with-resources closes the response after the body stream has been parsed.
        try (Response response = HttpRequests.createClient(url, 15 * 1000, 120 * 1000, null, null)
                .newCall(HttpRequests.buildFormRequest(url, null, headers)).execute()) {
            if (response.body() != null) {
                return parseElevationXml(response.body().byteStream(), config);
            }
        }

        // Reached when response.body() is null.
        throw new RuntimeException("error!");
    }


    /**
     * Reads the active profile's service settings, with the Bing URL, "int" tag and 1024 points as
     * defaults. It then applies the legacy migration, which may rewrite and save them.
     */
    public static ElevationServiceConfig loadElevationServiceConfig() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        ElevationServiceConfig config = new ElevationServiceConfig();
        // Clamped to at least 1, so the batch count sz / maxPoints in fetchElevations never
        // divides by zero.
        config.maxPoints = Math.max(1, PreferenceUtils.getInt(prefs, "alt_serv_num", 1024)); // evitar numeros inadecuados
        // Trimmed so that surrounding spaces do not defeat the exact Bing match in
        // requestElevations or the MapQuest prefix check.
        config.urlPattern = prefs.getString("alt_serv_patt", "https://dev.virtualearth.net/REST/v1/Elevation/List?").trim();
        config.separator = prefs.getString("alt_serv_sep", ",");
        config.xmlTag = prefs.getString("alt_serv_tag", "int");//para xml
        ElevationServiceConfig.migrateLegacyConfig(config);
        return config;
    }

    /**
     * Returns the numeric text of every config.xmlTag element in document order. A missing root
     * throws, and a non-numeric value makes parseDouble throw, which fetchElevations treats as a
     * failed batch.
     */
    public static double[] parseElevationXml(InputStream is, ElevationServiceConfig config) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Do not resolve external entities of the downloaded document
        try {
            // If the parser does not support these features, the exception is ignored and parsing
            // goes on with its defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }


        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        Element docEle = doc.getDocumentElement();
        if (docEle == null) throw new Exception();

        // getElementsByTagName searches the whole tree, so with the default "int" every element of
        // that name counts as one elevation.
        NodeList nl = doc.getElementsByTagName(config.xmlTag);
        double[] result = new double[nl.getLength()];
        for (int i = 0; i < result.length; i++) {
            String val = nl.item(i).getFirstChild().getNodeValue();
            result[i] = Double.parseDouble(val);
        }
        return result;
    }


    /**
     * Works on aTrack.copy(false) and returns it after reducing each path on its own.
     */
    public static Track simplifyTracks(Track aTrack, double maxDistance) {


        Track newTrack = aTrack.copy(false);

        // Gives the simplifier longitude as x and latitude as y, both multiplied by 1E6.
        CoordinateAccessor<TrackPoint2> accessor = new CoordinateAccessor<TrackPoint2>() {
            @Override
            public double getX(TrackPoint2 v) {
                return v.longitude * 1E6;
            }

            @Override
            public double getY(TrackPoint2 v) {
                return v.latitude * 1E6;
            }
        };

        for (TrackPath path : newTrack.getSegments()) {
            TrackPoint2 points[] = path.copyPoints().toArray(new TrackPoint2[0]);
            RouteSimplifier<TrackPoint2> pathSimplifier = new RouteSimplifier<TrackPoint2>(new TrackPoint2[0], accessor);
            points = (TrackPoint2[]) pathSimplifier.simplify(points, maxDistance, true);
            // The reduced points replace the path's list; accumulateSegments then runs once over
            // the whole track after every path is done.
            path.setPointsWithDistances(new ArrayList<TrackPoint2>(Arrays.asList(points)));
        }

        newTrack.accumulateSegments();
        newTrack.setSourcePath((String) null);
        return newTrack;
    }


    /* Replaces each elevation with the mean over nPoints points on each side;
     * the first and last nPoints points use the shorter windows available. */
    public static void smoothElevations(Track track, int nPoints) {
        // A window of zero would leave every value unchanged, so the method returns at once.
        if (nPoints == 0) return;
        for (TrackPath pth : track.getSegments()) {
            try {
                List<TrackPoint2> wpts0 = pth.readPoints();
                int len = wpts0.size();

                // This check and the next skip paths with at most 2*nPoints points; for example,
                // nPoints 2 needs at least 5 points.
                if (len < nPoints * 2) continue;

                // Original altitudes are copied first, so every average uses unsmoothed values
                // rather than ones already rewritten in this pass.
                float[] alt = new float[len];
                int drop = nPoints;

                if (len - drop - drop <= 0) continue;

                for (int i = 0; i < len; i++) {
                    final TrackPoint2 trackPoint2 = wpts0.get(i);
                    alt[i] = trackPoint2.altitude;
                }

                final float up = len - drop - 1;
                // set initial values
                for (int i = 0; i < drop; i++) {
                    var x = 0f;
                    for (int f = 0; f < drop + i + 1; f++) {
                        x += alt[f];
                    }
                    final TrackPoint2 trackPoint2 = wpts0.get(i);
                    trackPoint2.altitude = x / (drop + i + 1);

                }

                // set last values
                for (int i = len - 1; i >= up + 1; i--) {
                    var x = 0f;
                    for (int f = len - 1; f > i - drop - 1; f--) {
                        x += alt[f];
                    }
                    final TrackPoint2 trackPoint = wpts0.get(i);
                    trackPoint.altitude = x / ((len - i) + drop);
                }

                // set values
                final float nret = 0 + drop + drop + 1;
                // Running sum of the first full window, alt[0..2*drop].
                float x = 0;
                for (int i = 0; i < nret; i++) x += alt[i];

                // Middle points i = drop..len-drop-1 use the centred window. With len 10 and drop
                // 2, point 2 uses alt[0..4] and point 7 uses alt[5..9].
                for (int i = drop; i < up + 1; i++) {
                    final TrackPoint2 trackPoint2 = wpts0.get(i);
                    trackPoint2.altitude = x / (nret);
                    // The window slides after each point except the last, where i+drop+1 would
                    // equal len and run past the array.
                    if (i < up) {
                        x -= alt[i - drop];
                        x += alt[i + drop + 1];
                    }
                }

            } finally {
                pth.releaseReadLock();
            }
        }

    }


}
