package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.Response;

/**
 * Client of the Waymarked Trails route API (v1): search by text, search inside a box and the GPX
 * of one route. The server is the profile setting "wmt_server", where {type} stands for the
 * activity (hiking, cycling, ...); by default the public one.
 */
public abstract class WaymarkedTrailsApi {
    public static final String DEFAULT_URL = "https://{type}.waymarkedtrails.org/api/v1";

    public static String baseUrl(WaymarkSymbol.ActivityType type) {
        String url = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("wmt_server", DEFAULT_URL);
        return url.replace("{type}", type.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Routes whose ref or name match the text; an empty list when the server fails.
     */
    public static RouteList searchByText(WaymarkSymbol.ActivityType type, String query, byte limit) {
        try {
            String url = baseUrl(type) + "/list/search?limit=" + limit + "&query=" + URLEncoder.encode(query, "UTF-8");
            return parseRoutes(type, new String(download(url), "UTF-8"));
        } catch (Exception e) {
            return new RouteList();
        }
    }

    /**
     * Searches on the worker pool the routes crossing the box (degrees) and hands them to
     * callback on the main thread. The server takes the box in spherical Mercator metres.
     */
    public static void searchInBox(WaymarkSymbol.ActivityType type, double minLon, double minLat, double maxLon, double maxLat,
                                   byte limit, Consumer<RouteList> callback) {
        Aplicacion.instance.getWorkerPool().execute(() -> {
            RouteList routes;
            try {
                String url = String.format(Locale.US, "%s/list/by_area?limit=%d&bbox=%.2f,%.2f,%.2f,%.2f", baseUrl(type), limit,
                        mercatorX(minLon), mercatorY(minLat), mercatorX(maxLon), mercatorY(maxLat));
                routes = parseRoutes(type, new String(download(url), "UTF-8"));
            } catch (Exception e) {
                routes = new RouteList();
            }
            RouteList found = routes;
            Aplicacion.instance.runOnMainThread(() -> callback.accept(found));
        });
    }

    /**
     * The route's track from its GPX, kept in the cache as WMT_<id>__.gpx; the cached file is
     * downloaded again only when asked. Null when it can be neither downloaded nor read.
     */
    public static Track fetchTrack(WaymarkSymbol.ActivityType type, int id, boolean download) {
        File file = new File(Aplicacion.instance.getCacheDir(), "WMT_" + id + "__.gpx");
        try {
            if (download || !file.exists()) {
                byte[] gpx = download(baseUrl(type) + "/details/relation/" + id + "/geometry/gpx");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(gpx);
                }
            }
            ArrayList<Track> tracks;
            try (InputStream in = new FileInputStream(file)) {
                tracks = new GpxParser().parseGpx(file.getAbsolutePath(), in);
            }
            if (tracks == null || tracks.isEmpty()) {
                return null;
            }
            Track track = tracks.get(0);
            track.setSourcePath(file.getAbsolutePath());
            track.accumulateSegments();
            return track;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each result: id, name, itinerary (first and last place), group, symbol.
     */
    public static RouteList parseRoutes(WaymarkSymbol.ActivityType type, String json) throws Exception {
        RouteList list = new RouteList();
        JSONArray results = new JSONObject(json).optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            WaymarkSymbol route = new WaymarkSymbol();
            route.setActivity(type);
            route.setOrder(o.optInt("id"));
            route.setDescription(o.isNull("name") ? null : o.optString("name"));
            route.setSubtitle(o.isNull("symbol_description") ? null : o.optString("symbol_description"));
            route.setCategory(o.isNull("group") ? null : o.optString("group"));
            route.setSymbolId(o.isNull("symbol_id") ? null : o.optString("symbol_id"));
            JSONArray itinerary = o.optJSONArray("itinerary");
            if (itinerary != null && itinerary.length() > 1) {
                route.setName(itinerary.optString(0));
                route.setRef(itinerary.optString(itinerary.length() - 1));
            }
            list.addRoute(route);
        }
        return list;
    }

    public static double mercatorX(double lon) {
        return lon * 20037508.342789244 / 180.0;
    }

    public static double mercatorY(double lat) {
        return Math.log(Math.tan((90.0 + lat) * Math.PI / 360.0)) * 6378137.0;
    }

    public static byte[] download(String url) throws Exception {
        ArrayList<HttpHeader> headers = new ArrayList<>();
        if (Aplicacion.instance.settings.userAgent != null) {
            headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
        }
        try (Response response = HttpRequests.buildClient(url.startsWith("https"), 30000L, 30000L, null, null)
                .newCall(HttpRequests.buildGetRequest(url, headers, null)).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }
}
