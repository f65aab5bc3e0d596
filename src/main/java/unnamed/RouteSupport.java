/*
 * Builds routes between waypoints in one of two ways: offline from a GraphHopper graph directory,
 * using settings stored in the current profile, or online from the GraphHopper web API. Each
 * result arrives through a RouteCallback as a Route2 of points and turn instructions. readProfile
 * derives vehicles, weightings and elevation from the graph's properties file, and saveSettings
 * and loadSettings keep them in profile preferences. computeRoute reads those settings back
 * without checking them, so they need to be saved before a local route is computed.
 * queueLocalRoute and queueOnlineRoute move the work onto thread pools, and failures are posted
 * through showError with a numeric code and reported to the callback with errorCode 1.
 */
package unnamed;

import android.content.SharedPreferences;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.routing.util.FlagEncoderFactory;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.shapes.GHPoint;
import com.graphhopper.util.shapes.GHPoint3D;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class RouteSupport {

    /**
     * Result holder: the constructor takes only the summary distance and time, and the routing
     * methods fill both lists afterwards.
     */
    public static class Route2 {
        public final List<RouteInstruction> instructions = new ArrayList();
        public final List<RoutePoint> points = new ArrayList();
        public final double distance;
        public final int time;

        public Route2(double dist, int t) {
            this.distance = dist;
            this.time = t;
        }

        public static class RoutePoint {
            public final double latitude;
            public final double longitude;
            public final float elevation;

            public RoutePoint(double lat, double lon, float ele) {
                this.latitude = lat;
                this.longitude = lon;
                this.elevation = ele;
            }
        }

        /**
         * Position and elevation are those of the instruction's first point; both builders in this
         * class pass index 0 and a null annotation.
         */
        public static class RouteInstruction {
            public final String annotation;
            public final double distance;
            public final int exitNumber;
            public final float elevation;
            public final int index;
            public final double latitude;
            public final double longitude;
            public final String name;
            public final int sign;
            public final int time;

            /**
             * Parameter order is easy to swap: longitude comes before latitude, and time before
             * distance.
             */
            public RouteInstruction(String n, double lng, double lat, float ele, int tim, double dist, int ind, String ann, int si, int exi) {
                this.name = n;
                this.distance = dist;
                this.index = ind;
                this.longitude = lng;
                this.latitude = lat;
                this.elevation = ele;
                this.annotation = ann;
                this.sign = si;
                this.exitNumber = exi;
                this.time = tim;
            }
        }
    }

    /**
     * vehicles and weightings hold comma-joined names such as "car,bike"; both are null when
     * nothing has been stored.
     */
    public static class RouteSettings {
        public boolean elevation;
        public String vehicles;
        public String weightings;
    }

    /**
     * Reads the keys that saveSettings writes; missing keys give elevation false and null strings.
     */
    public static RouteSettings loadSettings() {
        SharedPreferences Pf = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        RouteSettings ret = new RouteSettings();
        ret.elevation = Pf.getBoolean("__gh_3d", false);
        ret.vehicles = Pf.getString("__gh_veh", null);
        ret.weightings = Pf.getString("__gh_ty", null);
        return ret;
    }

    /**
     * computeRoute splits this output again on ",", so a name containing a comma would be cut in
     * two.
     */
    public static String joinWithComma(ArrayList<String> names) {
        return String.join(",", names);
    }

    /**
     * Blocking file read that returns null after posting error code 1 (no directory), 2 (read
     * failure), 3 (empty file), 4 (encoding) or 5 (no usable weightings); it throws if called on
     * the main thread.
     */
    public static RouteSettings readProfile(String graphHopperPath) {
        if (Aplicacion.instance.isMainThread()) {
            throw new RuntimeException("nmt!!");
        }
        File gf = new File(graphHopperPath);
        if (!gf.exists()) {
            showError(1, R.string.err_gh);
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = FileUtils.readFileBytes(new File(gf, "properties"));
        } catch (IOException e1) {
            showError(2, R.string.err_gh);
            return null;
        }
        if (bytes.length != 0) {
            try {
                // Removing all whitespace lets keys match even when written as "graph.dimension =
                // 3".
                String rawProfile = new String(bytes, "ASCII").replaceAll("\\s", "");
                int sW = rawProfile.indexOf("graph.ch.weightings=[");
                if (sW >= 0) {
                    // 21 is the length of "graph.ch.weightings=[", so gW points at the first
                    // character inside the bracket.
                    int gW = sW + 21;
                    int fW = rawProfile.indexOf("]", gW);
                    String weigh = rawProfile.substring(gW, fW);
                    String[] pairs = weigh.split(",");
                    ArrayList<String> weightings = new ArrayList<>();
                    ArrayList<String> vehicles = new ArrayList<>();
                    // each entry has the form weighting|vehicle
                    for (String entry : pairs) {
                        // Entries without a "|" are skipped, so a list made only of such entries
                        // ends with error 5.
                        String[] pond = entry.split("\\|");
                        if (pond.length < 2) {
                            continue;
                        }
                        String k = pond[0].trim();
                        String vh = pond[1].trim();
                        // Deduplication keeps first-seen order:
                        // "fastest|car,shortest|car,fastest|bike" gives weightings
                        // "fastest,shortest" and vehicles "car,bike".
                        if (!weightings.contains(k)) {
                            weightings.add(k);
                        }
                        if (!vehicles.contains(vh)) {
                            vehicles.add(vh);
                        }
                    }
                    if (!weightings.isEmpty() && !vehicles.isEmpty()) {
                        RouteSettings ret = new RouteSettings();
                        ret.weightings = joinWithComma(weightings);
                        ret.vehicles = joinWithComma(vehicles);
                        int dim = 0;
                        int sD = rawProfile.indexOf("graph.dimension=");
                        if (sD >= 0) {
                            // 16 is the length of "graph.dimension=", and only one character is
                            // parsed: "graph.dimension=3" gives 3 and elevation true, while 2 or a
                            // missing key (dim 0) gives false.
                            int el = sD + 16;
                            int fD = sD + 17;
                            dim = Integer.parseInt(rawProfile.substring(el, fD));
                        }
                        ret.elevation = dim > 2;
                        return ret;
                    }
                    // Error 5 is used both for an unusable pair list and, below, for a missing
                    // weightings key.
                    showError(5, R.string.err_gh);
                    return null;
                }
                showError(5, R.string.err_gh);
                return null;
            } catch (UnsupportedEncodingException e3) {
                showError(4, R.string.err_gh);
                return null;
            }
        } else {
            showError(3, R.string.err_gh);
            return null;
        }
    }

    /**
     * Runs synchronously on the calling thread; every exit reports through cb, with errorCode 0
     * and a route on success, or 1 and a message otherwise.
     */
    public static void computeRoute(RouteCallback cb, List<Waypoint> waypoints, String vehicle, String weighting) {
        if (Aplicacion.instance.settings.routingDir == null) {
            showError(8, R.string.err_mapquest);
            cb.onResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
            return;
        }
        File graphDir = new File(Aplicacion.instance.settings.routingDir);
        if (!graphDir.exists()) {
            showError(9, R.string.err_mapquest);
            cb.onResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
            return;
        }
        GraphHopper hopper = null;
        try {
            // The graph is opened read-only with contraction hierarchies, using the weightings
            // saved by saveSettings.
            hopper = new GraphHopper().forMobile();
            RouteSettings settings = loadSettings();
            hopper.setEnableInstructions(true);
            hopper.setAllowWrites(false);
            hopper.setCHEnabled(true);
            // If settings were never saved, weightings is null and split throws, which ends in the
            // catch below with code 10.
            hopper.getCHFactoryDecorator().setWeightingsAsStrings(settings.weightings.split(","));
            hopper.setEncodingManager(EncodingManager.create(FlagEncoderFactory.DEFAULT, graphDir.getAbsolutePath()));
            hopper.setElevation(settings.elevation);
            hopper.load(graphDir.getAbsolutePath());
            List<GHPoint> ghPoints = new ArrayList<>();
            for (Waypoint wp : waypoints) {
                ghPoints.add(new GHPoint(wp.latitude, wp.longitude));
            }
            GHRequest request = new GHRequest(ghPoints).setAlgorithm("dijkstrabi");
            request.setLocale(Aplicacion.locale);
            request.getHints().put("instructions", "true");
            request.setVehicle(vehicle);
            request.setWeighting(weighting);
            GHResponse response = hopper.route(request);
            if (response != null && !response.hasErrors()) {
                PathWrapper best = response.getBest();
                // getTime() is a long in milliseconds and is narrowed to int here.
                Route2 route = new Route2(best.getDistance(), (int) best.getTime());
                for (Instruction instruction : best.getInstructions()) {
                    // Only roundabout instructions carry an exit number; every other instruction
                    // gets 0.
                    int exitNumber = instruction instanceof RoundaboutInstruction
                            ? ((RoundaboutInstruction) instruction).getExitNumber() : 0;
                    PointList instructionPoints = instruction.getPoints();
                    // Instructions without points are dropped, because their position is taken
                    // from the first point.
                    if (instructionPoints != null && !instructionPoints.isEmpty()) {
                        Route2.RouteInstruction routeInstruction = new Route2.RouteInstruction(instruction.getName(),
                                instructionPoints.getLongitude(0), instructionPoints.getLatitude(0),
                                (float) instructionPoints.getElevation(0), (int) instruction.getTime(),
                                instruction.getDistance(), 0, null, instruction.getSign(), exitNumber);
                        route.instructions.add(routeInstruction);
                    }
                }
                CompositeElevationProvider elevations = CompositeElevationProvider.getDefault();
                for (GHPoint3D p : best.getPoints()) {
                    float ele;
                    // A 3D graph supplies its own elevations; otherwise each point is looked up in
                    // the composite elevation provider.
                    if (settings.elevation) {
                        ele = (float) p.ele;
                    } else {
                        ele = elevations.getElevation(p.lat, p.lon);
                    }
                    // values at or below -9999 (or NaN) mean no elevation data
                    if (!(ele > -9999.0f)) {
                        ele = 0.0f;
                    }
                    route.points.add(new Route2.RoutePoint(p.lat, p.lon, ele));
                }
                cb.onResult(route, 0, null);
            } else {
                cb.onResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest));
            }
        } catch (Throwable e) {
            showError(10, R.string.err_mapquest);
            // The stack trace is appended to the user message; if capturing it fails, only the
            // message is sent.
            String trace;
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                e.printStackTrace(new PrintStream(stream, true));
                trace = stream.toString("UTF8");
            } catch (Exception e1) {
                trace = "";
            }
            cb.onResult(null, 1, Aplicacion.instance.getString(R.string.err_mapquest) + trace);
        } finally {
            // Closes the loaded graph whether routing returned or threw; errors while closing are
            // ignored.
            if (hopper != null) {
                try {
                    hopper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * All three puts share one editor, so the single apply() stores them together, asynchronously.
     */
    public static void saveSettings(RouteSettings s) {
        SharedPreferences.Editor pe = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        pe.putBoolean("__gh_3d", s.elevation);
        pe.putString("__gh_veh", s.vehicles);
        pe.putString("__gh_ty", s.weightings).apply();
    }

    /**
     * Formatting with the fixed fallback locale keeps the digits the same under any UI locale,
     * e.g. "Err: 5: " followed by the localized text.
     */
    public static void showError(int extraCode, int resId) {
        Aplicacion.instance.postErrorMessage(String.format(Aplicacion.fallbackLocale, "Err: %d: %s", Integer.valueOf(extraCode), Aplicacion.instance.getString(resId)), 1, 3);
    }

    /**
     * The Future returned by submit is discarded; parseOnlineRoute catches its own exceptions and
     * reports them through cb.
     */
    public void queueOnlineRoute(final List<Waypoint> waypoints, final String vehicle, final String lang, final RouteCallback cb) {
        Runnable task = () -> parseOnlineRoute(waypoints, vehicle, lang, cb);
        Aplicacion.instance.getBackgroundPool().submit(task);
    }

    public void queueLocalRoute(final List<Waypoint> waypoints, final String vehicle, final String weighting, final RouteCallback cb) {
        Runnable task = () -> computeRoute(cb, waypoints, vehicle, weighting);
        Aplicacion.instance.getWorkerPool().execute(task);
    }

    /**
     * Returns "" when the request fails or is unsuccessful, and the partial text when reading
     * breaks midway.
     */
    public final String downloadText(String url) {
        // Lines are appended without separators, which is harmless for a JSON body; the reader
        // uses the platform default charset.
        StringBuilder sb = new StringBuilder();
        Response resp = null;
        try {
            // Both timeouts are passed in milliseconds.
            OkHttpClient client = HttpRequests.createClient(url, 12000L, 240000L, null, null);
            ArrayList<HttpHeader> headers = new ArrayList<>();
            headers.add(new HttpHeader("Referer", "http://www.mapsapp.example"));
            resp = client.newCall(HttpRequests.buildGetRequest(url, headers, null)).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                try (BufferedReader bis = new BufferedReader(new InputStreamReader(resp.body().byteStream()))) {
                    while (true) {
                        String line = bis.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                }
            }
        } catch (Exception e) {
            // on failure the text read so far is returned
        } finally {
            if (resp != null) {
                try {
                    resp.close();
                } catch (Exception e) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Despite its name, returns the downloaded response body, not the URL; two waypoints give
     * "&point=40.1,-3.2&point=40.5,-3.9".
     */
    public final String buildOnlineUrl(List<Waypoint> waypoints, String vehicle, String lang) {
        StringBuilder ptos = new StringBuilder();
        for (Waypoint wp : waypoints) {
            ptos.append("&point=");
            ptos.append(wp.latitude);
            ptos.append(",");
            ptos.append(wp.longitude);
        }
        // vehicle and lang are inserted without URL encoding.
        String basicUrl = "https://graphhopper.com/api/1/route?debug=false&elevation=true&key=YOUR_GRAPHHOPPER_API_KEY&type=json&points_encoded=false" + ((Object) ptos) + "&vehicle=" + vehicle + "&locale=" + lang;
        return downloadText(basicUrl);
    }

    public final void parseOnlineRoute(List<Waypoint> waypoints, String vehicle, String lang, RouteCallback cb) {
        Route2 res = null;
        String jsonString = buildOnlineUrl(waypoints, vehicle, lang);
        // A 400 status in the body triggers one retry with the en_US locale, and the second
        // response is used as it is.
        if (jsonString.contains("\"statuscode\":400")) {
            jsonString = buildOnlineUrl(waypoints, vehicle, "en_US");
        }
        try {
            // Drops any text before the first "{"; a body that starts with "{" (index 0) is left
            // as is, and one with no "{" (-1) makes the JSONObject constructor throw, which is
            // reported as code 11.
            int sJson = jsonString.indexOf("{");
            if (sJson > 0) {
                jsonString = jsonString.substring(sJson);
            }
            JSONObject jResp = new JSONObject(jsonString);
            // Without "paths", res stays null and the callback gets errorCode 1 and the generic
            // message, with no showError post.
            if (jResp.has("paths")) {
                JSONArray jPaths = jResp.getJSONArray("paths");
                // Only the first path is used; an empty array throws and ends in the catch with
                // code 11.
                JSONObject jPath0 = jPaths.getJSONObject(0);
                double dist = 0.0d;
                if (jPath0.has("distance")) {
                    dist = jPath0.getDouble("distance");
                }
                int time = 0;
                if (jPath0.has("time")) {
                    time = jPath0.getInt("time");
                }
                res = new Route2(dist, time);
                if (jPath0.has("points")) {
                    // Each coordinate is read as [longitude, latitude, elevation]; a point missing
                    // any of these is silently skipped by the inner catch.
                    JSONArray coordinates = jPath0.getJSONObject("points").getJSONArray("coordinates");
                    int numPoints = coordinates.length();
                    for (int i = 0; i < numPoints; i++) {
                        JSONArray jp = coordinates.getJSONArray(i);
                        try {
                            res.points.add(new Route2.RoutePoint(jp.getDouble(1), jp.getDouble(0), (float) jp.getDouble(2)));
                        } catch (Exception e) {
                        }
                    }
                }
                if (jPath0.has("instructions")) {
                    // The point count taken here bounds the instruction lookups below.
                    int numPoints2 = res.points.size();
                    JSONArray jsonInstructions = jPath0.getJSONArray("instructions");
                    int inst = jsonInstructions.length();
                    for (int i2 = 0; i2 < inst; i2++) {
                        JSONObject jInst = jsonInstructions.getJSONObject(i2);
                        double dist2 = 0.0d;
                        if (jInst.has("distance")) {
                            dist2 = jInst.getDouble("distance");
                        }
                        int imes = 0;
                        if (jInst.has("time")) {
                            imes = jInst.getInt("time");
                        }
                        String name = "";
                        if (jInst.has("text")) {
                            name = jInst.getString("text");
                        }
                        int sign = 0;
                        if (jInst.has("sign")) {
                            sign = jInst.getInt("sign");
                        }
                        int exitNumber = 0;
                        if (jInst.has("exit_number")) {
                            exitNumber = jInst.getInt("exit_number");
                        }
                        // An instruction's position is the point at the first index of its
                        // interval, e.g. [12, 30] uses point 12; instructions with no interval, or
                        // with an index past the last point, are dropped.
                        if (jInst.has("interval")) {
                            JSONArray jInterval = jInst.getJSONArray("interval");
                            int index = jInterval.getInt(0);
                            if (index >= numPoints2) {
                                continue;
                            } else {
                                Route2.RoutePoint coords = res.points.get(index);
                                Route2.RouteInstruction routeInstruction = new Route2.RouteInstruction(name, coords.longitude, coords.latitude, coords.elevation, imes, dist2, 0, null, sign, exitNumber);
                                res.instructions.add(routeInstruction);
                            }
                        }
                    }
                }
            }
            // Any built route counts as success, even one with no points or instructions.
            int errCode = res != null ? 0 : 1;
            cb.onResult(res, errCode, res == null ? Aplicacion.instance.getString(R.string.err_mapquest) : null);
        } catch (Exception e2) {
            showError(11, R.string.err_mapquest);
            String error = e2.getMessage();
            // On this path res may be a partly filled route, yet errorCode is 1; the exception
            // message is used when one exists.
            cb.onResult(res, 1, error == null ? Aplicacion.instance.getString(R.string.err_mapquest) : error);
        }
    }

    /**
     * errorCode 0 comes with a route and a null message, and 1 with a message; the route is null
     * on most failures.
     */
    public interface RouteCallback {
        void onResult(Route2 route, int errorCode, String message);
    }
}
