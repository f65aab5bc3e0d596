/*
 * Computes a route through a list of waypoints, either over HTTP or through a separately installed
 * routing service bound by explicit package and class name, and returns the resulting Track to the
 * caller. calculate and calculateAsync split the waypoints into route points and no-go circles and
 * pack them into a Bundle. The Bundle then goes down the HTTP path (runAsync, buildAndRequest) or
 * the bound-service path (bindToService). Both paths fetch a GPX reply and a GeoJSON reply, parse
 * them in parseResponse, and finish in postResult, which sends a Handler message or calls a
 * RouteCallback on the main thread. The shared cancelled flag stops parsing and delivery once
 * cancel is called.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.brouter.Feature;
import com.obdera.oruxmaps.brouter.GeoJson;
import com.obdera.oruxmaps.brouter.Properties;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BRouterTask implements Router {

    /**
     * Set by cancel and checked when the service connects, before parsing and before delivery, so
     * a cancelled request ends without any result being posted.
     */
    public boolean cancelled;

    /**
     * Binding is asynchronous: the result arrives later through onServiceConnected, and the
     * connection object unbinds itself once its request is done.
     */
    public final void bindToService(final WeakReference<Handler> handler, final WeakReference<Router.RouteCallback> callback, final Bundle routeParams) {
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A cancel that arrives before the connection is made unbinds at once and posts
                // nothing.
                if (isCancelled(BRouterTask.this)) {
                    Aplicacion.instance.unbindService(this);
                    return;
                }
                RouteService service = RouteService.Stub.asInterface(binder);
                // requestRoute runs on the worker pool, off the thread that delivers
                // onServiceConnected.
                Aplicacion.instance.getWorkerPool().execute(() -> requestRoute(service, routeParams, handler, callback));
            }

            // Asks the service twice with the same Bundle: first in the format already set (gpx
            // from dispatchBundle), then with trackFormat switched to json for the GeoJSON that
            // addSegments uses. The first reply serves both as GPX text and as the message passed
            // on when no track results. Any exception leaves track null, and the service is
            // unbound either way before the result is posted.
            public final void requestRoute(RouteService service, Bundle routeParams, WeakReference<Handler> handler, WeakReference<Router.RouteCallback> callback) {
                String error = null;
                Track track = null;
                try {
                    String gpx = service.getTrack(routeParams);
                    error = gpx;
                    if (error != null && !isCancelled(BRouterTask.this)) {
                        routeParams.putString("trackFormat", "json");
                        String geoJson = service.getTrack(routeParams);
                        track = fetchRoute(BRouterTask.this, error, geoJson);
                    }
                } catch (Exception ignored) {
                }
                Aplicacion.instance.unbindService(this);
                // "profile" is only present when dispatchBundle had no second profile; otherwise
                // this is null, which skips the Running adjustment in postResult.
                final String profile = routeParams.getString("profile");
                BRouterTask.deliverResult(BRouterTask.this, track, error, handler, callback, profile);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent();
        intent.setClassName(getServicePackage(), getServiceClassName());
        // A failed bind still produces a result: a null track with a null error, which sendResult
        // reports as the string "error".
        if (!Aplicacion.instance.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            BRouterTask.deliverResult(this, null, null, handler, callback, routeParams.getString("profile"));
        }
    }

    public static Track fetchRoute(BRouterTask task, String gpx, String geoJson) {
        return task.parseResponse(gpx, geoJson);
    }

    public static void deliverResult(BRouterTask task, Track track, String error, WeakReference<Handler> handler, WeakReference<Router.RouteCallback> callback, String profile) {
        task.postResult(track, error, handler, callback, profile);
    }

    /**
     * Package and class of the routing service that bindToService targets with an explicit Intent.
     */
    public static String getServicePackage() {
        return "btools.routingapp";
    }

    public static String getServiceClassName() {
        return "btools.routingapp.BRouterService";
    }

    public static void notifyCallback(Router.RouteCallback callback, Track track, String message) {
        deliverToCallback(callback, track, message);
    }

    /**
     * HTTP path: buildAndRequest runs on the worker pool so the network calls stay off the
     * caller's thread.
     */
    public final void runAsync(final WeakReference<Handler> handler, final WeakReference<Router.RouteCallback> callback, final Bundle routeParams) {
        Aplicacion.instance.getWorkerPool().execute(() -> buildAndRequest(routeParams, handler, callback));
    }

    /**
     * Performs a GET with a fixed Referer header and returns the body with its line breaks
     * removed, because lines are appended without separators. A failed status, an empty body or
     * any exception yields whatever was read so far, often an empty string but never null. Any
     * response that was received is closed.
     */
    public final String downloadText(String url) {
        StringBuilder buffer = new StringBuilder();
        Response resp = null;
        try {
            OkHttpClient client = HttpRequests.createClient(url, 12000L, 240000L, null, null);
            ArrayList<HttpHeader> headers = new ArrayList<>();
            headers.add(new HttpHeader("Referer", "http://www.trailapp.example"));
            resp = client.newCall(HttpRequests.buildGetRequest(url, headers, null)).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.body().byteStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (resp != null) {
                try {
                    resp.close();
                } catch (Exception ignored2) {
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Only the first track in the GPX is used, and it is renamed with the current time in the
     * pattern yyyy-MM-dd kk:mm:ss. Null or malformed GeoJSON leaves the track unsegmented but
     * still returned. Null GPX, a cancel or an empty parse returns null. Any other exception is
     * caught by the outer catch, which returns whatever track was already assigned.
     */
    public final Track parseResponse(String gpx, String geoJson) {
        Track track = null;
        if (gpx != null) {
            try {
                if (cancelled) return null;
                try (InputStream input = new ByteArrayInputStream(gpx.getBytes("UTF-8"))) {
                    ArrayList<Track> list = new GpxParser().parseGpx("", input);
                    if (!list.isEmpty()) {
                        track = list.get(0);
                        track.setName(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                        try {
                            GeoJson geo = new Gson().fromJson(geoJson, GeoJson.class);
                            if (geo != null) {
                                addSegments(track, geo);
                            }
                        } catch (JsonSyntaxException ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return track;
    }

    /**
     * Builds the request URL from the Bundle that dispatchBundle filled, downloads the same route
     * twice (GPX, then GeoJSON), and posts the parsed result. The raw GPX text goes to postResult
     * as the error, so whatever text came back is shown when no track can be parsed.
     */
    public final void buildAndRequest(Bundle routeParams, WeakReference<Handler> handler, WeakReference<Router.RouteCallback> callback) {
        StringBuilder requestUrl = new StringBuilder();
        // The server is a setting ("brouter_server"), so requests can go to a server of choice.
        requestUrl.append(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("brouter_server", "https://brouter.routeserver.example/brouter-engine/brouter")).append("?");
        requestUrl.append("&");
        requestUrl.append("timode");
        requestUrl.append("=");
        requestUrl.append(routeParams.getInt("timode"));
        requestUrl.append("&format=gpx");
        requestUrl.append("&");
        requestUrl.append("engineMode");
        requestUrl.append("=");
        requestUrl.append(routeParams.getInt("engineMode"));
        requestUrl.append("&");
        requestUrl.append("alternativeidx");
        requestUrl.append("=");
        requestUrl.append(0);
        // The profile name travels under key "v", and postResult also uses it to check for
        // Running.
        String profile = routeParams.getString("v");
        requestUrl.append("&").append("profile").append("=").append(profile);

        // Each point is written as lon,lat and points are joined by |. For example, lats {40.0,
        // 41.0} and lons {-3.0, -4.0} give lonlats=-3.0,40.0|-4.0,41.0. The last point is appended
        // outside the loop, so no trailing | is written. Both arrays must hold at least one point
        // and be the same length.
        double[] lats = routeParams.getDoubleArray("lats");
        double[] lons = routeParams.getDoubleArray("lons");
        if (lats != null && lons != null) {
            requestUrl.append("&").append("lonlats").append("=");
            for (int i = 0; i < lats.length - 1; i++) {
                requestUrl.append(lons[i]).append(",").append(lats[i]).append("|");
            }
            requestUrl.append(lons[lons.length - 1]).append(",").append(lats[lats.length - 1]);
        }

        // No-go circles are written as lon,lat,radius, with the radius cut to a whole number by
        // the int cast; for example, 150.7 becomes 150. dispatchBundle writes the three arrays
        // only together.
        double[] nogoLats = routeParams.getDoubleArray("nogoLats");
        double[] nogoLons = routeParams.getDoubleArray("nogoLons");
        double[] nogoRadi = routeParams.getDoubleArray("nogoRadi");
        if (nogoLats != null && nogoLons != null && nogoRadi != null) {
            requestUrl.append("&").append("nogos").append("=");
            for (int i = 0; i < nogoLats.length - 1; i++) {
                requestUrl.append(nogoLons[i]).append(",").append(nogoLats[i]).append(",").append((int) nogoRadi[i]).append("|");
            }
            requestUrl.append(nogoLons[nogoLons.length - 1]).append(",").append(nogoLats[nogoLats.length - 1]).append(",").append((int) nogoRadi[nogoRadi.length - 1]);
        }

        String url = requestUrl.toString();
        String gpx = downloadText(url);
        // Only the format parameter differs between the two requests, so both replies describe the
        // same route.
        String geoJson = downloadText(url.replace("&format=gpx", "&format=geojson"));
        Track track = parseResponse(gpx, geoJson);
        postResult(track, gpx, handler, callback, profile);
    }

    /**
     * Splits the track's current points into TrackPath segments that each carry one road style,
     * using the messages table of every GeoJSON feature. Row 0 names the columns, and each later
     * row gives a position in integer microdegrees plus the way tags there. Consecutive rows with
     * the same style are merged. The track is then cut at the first point, at or after the last
     * cut, that lies within 0.00001 degrees of the row's position. Each feature's totalTime, in
     * seconds, is also summed as milliseconds into pausedTime and stoppedTime.
     */
    public static void addSegments(Track track, GeoJson geo) {
        if (geo.getFeatures() == null) return;

        long totalPausedTime = 0;
        for (Feature feature : geo.getFeatures()) {
            Properties props = feature.getProperties();
            if (props == null) continue;

            String[][] messages = props.getMessages();
            // A feature without properties or messages adds neither time nor segments.
            if (messages == null || messages.length == 0) continue;

            String pausedTimeStr = props.getTotalTime();
            if (pausedTimeStr != null) {
                try {
                    // Seconds become milliseconds: "3600" adds 3,600,000. A non-numeric value is
                    // skipped.
                    totalPausedTime += Long.parseLong(pausedTimeStr) * 1000L;
                } catch (Exception ignored) {
                }
            }

            String[] headers = messages[0];
            int idxWayTags = -1, idxDistance = -1, idxLatitude = -1, idxLongitude = -1;
            // Columns are found by header name, so their order in the table does not matter; a
            // missing column leaves its index at -1.
            for (int i = 0; i < headers.length; i++) {
                if ("WayTags".equals(headers[i])) {
                    idxWayTags = i;
                } else if ("Longitude".equals(headers[i])) {
                    idxLongitude = i;
                } else if ("Latitude".equals(headers[i])) {
                    idxLatitude = i;
                } else if ("Distance".equals(headers[i])) {
                    idxDistance = i;
                }
            }

            RoadStyle lastStyle = null;
            ArrayList<TrackPath> segmentPoints = new ArrayList<>();
            List<TrackPoint2> trackPoints = track.getCurrent().getPoints();
            int lastSegmentIndex = 0;

            // Without all four columns no cuts are made, and only the tail step below can build a
            // segment.
            if (idxWayTags > -1 && idxDistance > -1 && idxLatitude > -1 && idxLongitude > -1) {
                int totalRows = messages.length;
                int lastRowIndex = totalRows - 1;
                int trackMaxIndex = trackPoints.size() - 1;
                int trackIndex = 0;

                for (int row = 1; row < totalRows; row++) {
                    String[] msgRow = messages[row];
                    String wayTags = msgRow[idxWayTags] != null ? msgRow[idxWayTags] : "";
                    lastStyle = RoadStyle.parseOsmTags(wayTags);

                    // merge following rows that share the same way tags
                    int nextRow = row + 1;
                    // nextRow stops before lastRowIndex, so the final row is never merged and
                    // always gets its own pass, where the end-of-track rule can close the route.
                    // If rows 1 to 3 share a style, msgRow ends at row 3 and row becomes 3, so the
                    // cut uses the position at the end of the run and the loop resumes at row 4.
                    while (nextRow < lastRowIndex) {
                        String nextWayTags = messages[nextRow][idxWayTags] != null ? messages[nextRow][idxWayTags] : "";
                        if (!lastStyle.sameAs(RoadStyle.parseOsmTags(nextWayTags))) {
                            break;
                        }
                        msgRow = messages[nextRow];
                        nextRow++;
                    }
                    row = nextRow - 1;

                    // Coordinates are integers in millionths of a degree; for example, 40123456
                    // becomes 40.123456.
                    int lat = Integer.parseInt(msgRow[idxLatitude]);
                    int lon = Integer.parseInt(msgRow[idxLongitude]);
                    double targetLat = lat / 1_000_000.0;
                    double targetLon = lon / 1_000_000.0;

                    boolean found = false;
                    // The search resumes after the previous match, so track points are consumed in
                    // order.
                    for (int i = trackIndex; i <= trackMaxIndex; i++) {
                        TrackPoint2 tp = trackPoints.get(i);
                        // On the final row, the last track point closes the route even when the
                        // coordinates do not match.
                        if ((i == trackMaxIndex && row == lastRowIndex) ||
                                (Math.abs(targetLat - tp.latitude) < 0.00001 && Math.abs(targetLon - tp.longitude) < 0.00001)) {
                            // The segment takes the points from the previous cut up to i, then a
                            // copy of point i, so neighbouring segments share their boundary
                            // point. For example, with the last cut at 0 and a match at 5, it gets
                            // points 0 to 4 plus a copy of 5, and the next segment starts at 5. A
                            // one-point result is dropped.
                            List<TrackPoint2> segPoints = new ArrayList<>(trackPoints.subList(lastSegmentIndex, i));
                            segPoints.add(new TrackPoint2(tp.longitude, tp.latitude, tp.altitude, tp.time));
                            trackIndex = i + 1;
                            lastSegmentIndex = i;
                            found = true;
                            if (segPoints.size() > 1) {
                                TrackPath seg = new TrackPath(track);
                                seg.setName(Aplicacion.instance.getString(R.string.segmento));
                                seg.setPointsWithDistances(segPoints);
                                seg.setDescription(lastStyle.describe());
                                seg.style = lastStyle;
                                segmentPoints.add(seg);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        // No match: trackIndex moves back to the last cut point, so the next row
                        // can also match that point.
                        trackIndex = lastSegmentIndex;
                    }
                }
            }

            // Points after the last cut, or all points if there was no cut, become one final
            // segment. It takes the style of the last row, or the style for empty tags when there
            // were no rows.
            int endIndex = trackPoints.size() - 1;
            if (lastSegmentIndex < endIndex) {
                List<TrackPoint2> segPoints = new ArrayList<>(trackPoints.subList(lastSegmentIndex, endIndex + 1));
                if (segPoints.size() > 1) {
                    TrackPath seg = new TrackPath(track);
                    seg.setName(Aplicacion.instance.getString(R.string.segmento));
                    seg.setPointsWithDistances(segPoints);
                    if (lastStyle == null) {
                        lastStyle = RoadStyle.parseOsmTags("");
                    }
                    seg.style = lastStyle;
                    seg.setDescription(lastStyle.describe());
                    segmentPoints.add(seg);
                }
            }

            // An empty list leaves the track's existing segments in place; each feature that built
            // segments replaces them.
            if (!segmentPoints.isEmpty()) {
                track.setSegments(segmentPoints);
            }
        }

        // These are set even when no segments were built; a null features list returns earlier and
        // leaves both times untouched.
        track.getCurrent().pausedTime = totalPausedTime;
        track.stoppedTime = totalPausedTime;
    }

    /**
     * Reports to the Handler with message code 6749. arg1 is 0 with the Track as obj on success,
     * and 1 with a message string otherwise.
     */
    public static void sendResult(Handler handler, String error, Track track) {
        Message msg = handler.obtainMessage(6749);
        if (track != null) {
            track.setFolder(WptFolders.validFolder("--&"));
            applyTurnInstructions(track);
            List<TrackPath> paths = track.getSegments();
            // A track whose first segment has no points is reported as a failure with the
            // size_zero string.
            if (!paths.isEmpty() && paths.get(0).size() != 0) {
                // stoppedTime is saved and restored around accumulateSegments, so the value set
                // during routing is kept whatever that call does to it.
                long routedStoppedTime = track.stoppedTime;
                track.accumulateSegments();
                track.stoppedTime = routedStoppedTime;
                msg.arg1 = 0;
                msg.obj = track;
            } else {
                msg.arg1 = 1;
                msg.obj = Aplicacion.instance.getString(R.string.size_zero);
            }
        } else {
            msg.arg1 = 1;
            if (error != null) {
                // Long errors are cut to their first 199 characters; for example, a 250-character
                // body becomes 199 characters.
                msg.obj = (error.length() > 200) ? error.substring(0, 199) : error;
            } else {
                msg.obj = "error";
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * Callback counterpart of sendResult: a track with no first point is passed on as null, and
     * the error is always passed unchanged.
     */
    public static void deliverToCallback(RouteCallback callback, Track track, String error) {
        if (track != null) {
            track.setFolder(WptFolders.validFolder("--&"));
            applyTurnInstructions(track);
            if (track.getFirstPoint() == null) {
                callback.onRouteResult(null, error);
            } else {
                callback.onRouteResult(track, error);
            }
        } else {
            callback.onRouteResult(null, error);
        }
    }

    /**
     * Maps each waypoint's name, compared in lower case, to a turn type code; names that match
     * nothing keep their current type. For "take exit N" only the last character is read, so "take
     * exit 3" maps as 3 and "take exit 12" as 2. A non-digit, or a digit outside 1 to 5, leaves
     * the type unchanged. Every waypoint then gets the label for its type and an empty
     * description.
     */
    public static void applyTurnInstructions(Track track) {
        for (Waypoint wpt : track.getWaypoints()) {
            String instruction = wpt.getName().toLowerCase();
            switch (instruction) {
                case "u-turn":
                    wpt.type = 1003;
                    break;
                case "sharp right":
                    wpt.type = 1018;
                    break;
                case "right":
                    wpt.type = 1001;
                    break;
                case "slight right":
                    wpt.type = 1016;
                    break;
                case "keep right":
                    wpt.type = 1014;
                    break;
                case "sharp left":
                    wpt.type = 1019;
                    break;
                case "left":
                    wpt.type = 1000;
                    break;
                case "slight left":
                    wpt.type = 1017;
                    break;
                case "keep left":
                    wpt.type = 1015;
                    break;
                case "straight":
                    wpt.type = 1002;
                    break;
                default:
                    if (instruction.startsWith("take exit")) {
                        int lastChar;
                        try {
                            lastChar = Integer.parseInt(instruction.substring(instruction.length() - 1));
                        } catch (NumberFormatException e) {
                            lastChar = 0;
                        }
                        switch (lastChar) {
                            case 1:
                                wpt.type = 1009;
                                break;
                            case 2:
                                wpt.type = 1010;
                                break;
                            case 3:
                                wpt.type = 1011;
                                break;
                            case 4:
                                wpt.type = 1012;
                                break;
                            case 5:
                                wpt.type = 1013;
                                break;
                        }
                    }
                    break;
            }
            wpt.typeLabel = Waypoint.getTypeRegistry().getTypeById(wpt.type).label;
            wpt.setDescription("");
        }
    }

    /**
     * Splits the waypoints into route points and no-go points, keeping list order, and turns each
     * group into parallel coordinate arrays. The raw List is cast to Waypoint, so any other
     * element type fails with a ClassCastException.
     */
    public final void prepareRequest(boolean useTextUrl, List waypoints, Handler handler, Router.RouteCallback callback, String... profiles) {
        ArrayList<Waypoint> routePoints = new ArrayList<>();
        ArrayList<Waypoint> nogoPoints = new ArrayList<>();
        // waypoints of type 78 mark areas the route must avoid
        for (Waypoint wpt : (List<Waypoint>) waypoints) {
            if (wpt.type == 78) {
                nogoPoints.add(wpt);
            } else {
                routePoints.add(wpt);
            }
        }

        double[] lats = new double[routePoints.size()];
        double[] lons = new double[routePoints.size()];
        for (int i = 0; i < lats.length; i++) {
            Waypoint wpt = routePoints.get(i);
            lats[i] = wpt.latitude;
            lons[i] = wpt.longitude;
        }

        double[] nogoLats = null;
        double[] nogoLons = null;
        double[] nogoRadi = null;
        // Without no-go points the arrays stay null, and dispatchBundle leaves the no-go keys out
        // of the Bundle.
        if (!nogoPoints.isEmpty()) {
            nogoLats = new double[nogoPoints.size()];
            nogoLons = new double[nogoPoints.size()];
            nogoRadi = new double[nogoPoints.size()];
            for (int i = 0; i < nogoLats.length; i++) {
                Waypoint wpt = nogoPoints.get(i);
                double[] attrs = wpt.getParams();
                nogoLats[i] = wpt.latitude;
                nogoLons[i] = wpt.longitude;
                // The first element of getParams is taken as the radius; with no params the radius
                // is 0.
                nogoRadi[i] = (attrs != null) ? attrs[0] : 0;
            }
        }
        dispatchBundle(useTextUrl, lats, lons, nogoLats, nogoLons, nogoRadi, handler, callback, profiles);
    }

    /**
     * Handler and callback are held through WeakReferences, so a pending route does not keep them
     * reachable; a collected target just gets no result. The service path reads profiles[1], so it
     * needs at least two entries, and a non-null second profile goes under "fast" instead of
     * "profile".
     */
    public final void dispatchBundle(boolean useTextUrl, double[] lats, double[] lons, double[] nogoLats, double[] nogoLons, double[] nogoRadi, Handler handler, Router.RouteCallback callback, String... profiles) {
        WeakReference<Handler> weakHandler = (handler == null) ? null : new WeakReference<>(handler);
        WeakReference<Router.RouteCallback> weakCallback = (callback == null) ? null : new WeakReference<>(callback);
        Bundle bundle = new Bundle();
        bundle.putString("turnInstructionFormat", "locus");
        bundle.putInt("timode", 6);
        bundle.putString("trackFormat", "gpx");
        bundle.putInt("engineMode", 0);
        bundle.putDoubleArray("lats", lats);
        bundle.putDoubleArray("lons", lons);
        if (nogoLats != null) {
            bundle.putDoubleArray("nogoLats", nogoLats);
            bundle.putDoubleArray("nogoLons", nogoLons);
            bundle.putDoubleArray("nogoRadi", nogoRadi);
        }
        bundle.putString("v", profiles[0]);
        // useTextUrl selects the HTTP request; otherwise the external service is bound.
        if (useTextUrl) {
            runAsync(weakHandler, weakCallback, bundle);
        } else {
            if (profiles[1] != null) {
                bundle.putString("fast", profiles[1]);
            } else {
                bundle.putString("profile", profiles[0]);
            }
            bindToService(weakHandler, weakCallback, bundle);
        }
    }

    /**
     * The two entry points each set only one of handler and callback, and that choice decides how
     * postResult delivers.
     */
    @Override
    public void calculateAsync(List waypointList, Handler handler, boolean useTextUrl, String... profiles) {
        prepareRequest(useTextUrl, waypointList, handler, null, profiles);
    }

    @Override
    public void calculate(List waypointList, RouteCallback callback, boolean useTextUrl, String... profiles) {
        prepareRequest(useTextUrl, waypointList, null, callback, profiles);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * For profiles containing "Running", the stopped and paused times are halved; for example,
     * 600000 becomes 300000. Delivery goes to the Handler when one was given, otherwise to the
     * callback. Nothing is sent if the reference was cleared or the task was cancelled.
     */
    public final void postResult(Track track, String error, WeakReference<Handler> handler, WeakReference<Router.RouteCallback> callback, String profile) {
        if (track != null) {
            if (profile != null && profile.contains("Running")) {
                track.getCurrent().pausedTime = track.stoppedTime / 2;
                track.stoppedTime = track.stoppedTime / 2;
            }
            long originalVecineTime = track.stoppedTime;
            ElevationTools.fillElevationFromDem(track, true, true);
            track.accumulateSegments();
            track.stoppedTime = originalVecineTime;
        }
        if (handler != null) {
            Handler h = handler.get();
            if (h != null && !cancelled) {
                sendResult(h, error, track);
            }
        } else if (callback != null) {
            final Router.RouteCallback cb = callback.get();
            if (cb != null && !cancelled) {
                final String msg;
                // Callback messages are shorter: an error of 60 characters or more becomes its
                // first 60 characters plus "...", and the error is dropped when a track exists.
                if (track == null && error != null) {
                    msg = (error.length() < 60) ? error : error.substring(0, 60) + "...";
                } else {
                    msg = null;
                }
                // The callback is invoked on the main thread, whichever thread reached postResult.
                Aplicacion.instance.runOnMainThread(() -> notifyCallback(cb, track, msg));
            }
        }
    }

    public static boolean isCancelled(BRouterTask task) {
        return task.cancelled;
    }
}
