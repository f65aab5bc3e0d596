/*
 * Builds MapMyTracks API requests as string maps and hands them to an HttpCallQueue against a base
 * URL taken from the profile preferences. The constructor chosen decides whether responses arrive
 * through a direct callback or through a Handler. Start, update and stop requests are always sent
 * from the application's background pool. An upload is enqueued directly when the callback
 * constructor was used. Point and sensor lists are reduced to at most about fifty entries before
 * being encoded as space-separated text.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashMap;
import java.util.List;

public class MapMyTracksClient {

    /**
     * Field initialisers run before either constructor body, so the preferences are read every
     * time a client is created.
     */
    public final String baseUrl = loadBaseUrl();

    public final boolean synchronous;
    public final HttpCallQueue client;

    public static String loadBaseUrl() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String url = prefs.getString("mapmytracks_url", "https://www.mapmytracks.com/api/");
        // Any stored value without an http or https scheme is replaced by the default, and the
        // default is written back so the next read finds it.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://www.mapmytracks.com/api/";
            prefs.edit().putString("mapmytracks_url", url).apply();
        }
        return url;
    }

    public MapMyTracksClient(HttpCallQueue.ResponseCallback callback) {

        // The callback constructor sets synchronous, which only changes how uploadActivity sends
        // its request.
        synchronous = true;
        client = new HttpCallQueue(callback);

    }

    public MapMyTracksClient(Handler oResponse) {

        synchronous = false;
        client = new HttpCallQueue(HttpCallQueue.createHandlerCallback(oResponse));

    }

    public void cancel() {

        client.cancelAll();

    }

    /**
     * All four post methods send the same kind of GET through the queue, in ISO-8859-1. The params
     * map alone carries the "request" value that tells the requests apart.
     */
    public final void postStartActivity(String user_id, String apikey, HashMap<String, String> params) {
        client.enqueueGet(baseUrl, user_id, apikey, null, params, "ISO-8859-1");
    }

    public final void postStopActivity(String user_id, String apikey, HashMap<String, String> params) {
        client.enqueueGet(baseUrl, user_id, apikey, null, params, "ISO-8859-1");
    }

    public final void postUpdateActivity(String user_id, String apikey, HashMap<String, String> params) {
        client.enqueueGet(baseUrl, user_id, apikey, null, params, "ISO-8859-1");
    }

    public final void postUploadActivity(String user_id, String apikey, HashMap<String, String> params) {
        client.enqueueGet(baseUrl, user_id, apikey, null, params, "ISO-8859-1");
    }

    /**
     * Encodes a sample of about 50 of the points, four space-separated values per point,
     * the last one being the time in seconds.
     */
    public final String encodePoints(List<? extends TrackPoint2> points) {

        StringBuilder ret = new StringBuilder();

        int size = points == null ? 0 : points.size();

        if (size > 0) {
            // Stride sampling: 49 points give increment 1 and all 49 are sent. 120 points give
            // increment 3, so indices 0, 3, …, 117 are sent, 40 in all. The output always ends
            // with a trailing space.
            int increment = size / 50 + 1;

            for (int i = 0; i < size; i += increment) {
                TrackPoint2 pt = points.get(i);
                ret.append(pt.latitude).append(" ").append(pt.longitude).append(" ").append(pt.altitude).append(" ").append(pt.time / 1000).append(" ");
            }
        }
        return ret.toString();
    }

    public final String encodeSamples(List<? extends SensorSample> samples) {

        StringBuilder ret = new StringBuilder();

        // Unlike encodePoints this does not accept null. The callers in this class only call it
        // after checking the list is non-null.
        int size = samples.size();

        if (size > 0) {
            // Same stride as encodePoints, but each sample adds two values: the value, then its
            // time divided by 1000.
            int increment = size / 50 + 1;

            for (int i = 0; i < size; i += increment) {
                SensorSample hr = samples.get(i);
                ret.append(hr.value).append(" ").append(hr.time / 1000).append(" ");
            }
        }
        return ret.toString();
    }

    /**
     * Inicia una actividad
     *
     * @return the encoded points
      */
    public String startActivity(final String user_id, final String apikey, String title, final String privacy, final String description
            , final String activity_code, final List<? extends TrackPoint2> points, final List<? extends SensorSample> heartRates, final List<? extends SensorSample> cadence, final String source, final String version) {

        // The map is filled on the calling thread and then only read by the background task, which
        // receives it through the lambda.
        final HashMap<String, String> params = new HashMap<>();

        params.put("request", "start_activity");

        // Empty or null titles become "NONE", and an empty or null activity code becomes
        // "miscellaneous", so these keys always carry a non-empty value.
        if (title == null || title.isEmpty()) title = "NONE";
        params.put("title", title);
        params.put("privacy", privacy);
        final String safeCode = activity_code == null || activity_code.isEmpty()?"miscellaneous":activity_code;
        params.put("activity", safeCode);

        String encodedPoints = encodePoints(points);

        params.put("points", encodedPoints);
        params.put("source", source);

        // The description is sent under the "tags" key, and only when it is non-empty.
        if (description != null && !description.isEmpty()) {
            params.put("tags", description);
        }
        params.put("version", version);

        // The hr and cad keys are omitted entirely when their lists are null. An empty list still
        // sends an empty string.
        if (heartRates != null)
            params.put("hr", encodeSamples(heartRates));
        if (cadence != null)
            params.put("cad", encodeSamples(cadence));

        Aplicacion.instance.getBackgroundPool().execute(() -> postStartActivity(user_id, apikey, params));
        // Returns the same points text that was queued, computed before the request leaves this
        // thread.
        return encodedPoints;
    }

    public void stopActivity(final String user_id, final String apikey, final String activityId) {

        final HashMap<String, String> params = new HashMap<>();
        params.put("request", "stop_activity");
        params.put("activity_id", activityId);

        Aplicacion.instance.getBackgroundPool().execute(() -> postStopActivity(user_id, apikey, params));
    }

    public String updateActivity(final String user_id, final String apikey, final String activityId, final List<? extends TrackPoint2> points, List<? extends SensorSample> heartRates, List<? extends SensorSample> cadences) {

        final HashMap<String, String> params = new HashMap<>();
        params.put("request", "update_activity");
        params.put("activity_id", activityId);

        String encodedPoints = encodePoints(points);

        params.put("points", encodedPoints);

        if (heartRates!=null)
        params.put("hr", encodeSamples(heartRates));
        if (cadences!=null)
        params.put("cad", encodeSamples(cadences));

        // Update requests go through the background pool whichever constructor was used.
        Aplicacion.instance.getBackgroundPool().execute(() -> postUpdateActivity(user_id, apikey, params));

        return encodedPoints;
    }

    public void uploadActivity(final String user_id, final String apikey, final String url, final String visibility, String activityCode,
                               final String description) {

        final HashMap<String, String> params = new HashMap<>();

        params.put("request", "upload_activity");
        params.put("gpx_file", url);
        params.put("description", description);
        params.put("status", visibility);
        final String safeCode = activityCode==null||activityCode.length()==0?"miscellaneous":activityCode;
        params.put("activity", safeCode);

        // The callback constructor enqueues on the caller's thread. The Handler constructor moves
        // the enqueue to the background pool.
        if (synchronous) {
            client.enqueueGet(baseUrl, user_id, apikey, null, params, "ISO-8859-1");
        } else {
            Aplicacion.instance.getBackgroundPool().execute(() -> postUploadActivity(user_id, apikey, params));
        }
    }
}
