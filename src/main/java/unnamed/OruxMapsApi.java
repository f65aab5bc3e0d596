/*
 * Sends account, tracking, track and profile requests as form posts. Each public call starts from
 * buildParams, which holds the credentials, action name, language and API key, adds its own fields
 * and picks a server URL. It then hands the map to post or postWithFile. These enqueue on the
 * shared HttpCallQueue, either at once (callback constructor) or from a task on Aplicacion's
 * background pool (Handler constructor). getServerUrl picks the URL from the current session.
 * login and forgottenPassword pick it from their migration flag, and newAccount and
 * acceptMigration always use MIGRATED_URL.
 */
package unnamed;

import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class OruxMapsApi {

    /**
     * Every request goes through this queue. Responses reach the callback fixed at construction,
     * so cancelRequests covers every request that has reached it.
     */
    public final HttpCallQueue client;
    /**
     * True only for the ResponseCallback constructor. Then post and postWithFile enqueue on the
     * caller's thread; otherwise the enqueue runs on the background pool.
     */
    public final boolean immediate;
    /**
     * Set once in the static block from build flags and sent as the "key" field of every request
     * by buildParams.
     */
    public static final String API_KEY;
    /**
     * Server addresses: MIGRATED_URL for migrated and new accounts, SERVER_URL for the others.
     * Tests point them at a local server.
     */
    public static String MIGRATED_URL = "https://api.service.example/endpoint";
    public static String SERVER_URL = "https://tracking.service.example/v4/";

    /**
     * Responses go through a callback that HttpCallQueue.createHandlerCallback builds around the
     * handler. Posts are moved off the caller's thread.
     */
    public OruxMapsApi(Handler handler) {
        immediate = false;
        client = new HttpCallQueue(HttpCallQueue.createHandlerCallback(handler));
    }

    /**
     * Responses go straight to responseCallback, and posts are enqueued on the calling thread.
     */
    public OruxMapsApi(HttpCallQueue.ResponseCallback responseCallback) {
        immediate = true;
        client = new HttpCallQueue(responseCallback);
    }

    public static String getServerUrl() {
        // The session is only consulted when credentials exist, because && stops at the first
        // false. Without credentials the result is always SERVER_URL.
        return (Aplicacion.instance.hasCredentials() && Aplicacion.instance.getSession().indoor) ? MIGRATED_URL : SERVER_URL;
    }

    /**
     * Gives key|title|flag, with flag 1 when selected and 0 otherwise: key "a" with title "Hike",
     * selected, gives "a|Hike|1".
     */
    public static String toAllowString(ShareableItem item) {
        return item.key + "|" + item.title + "|" + (item.selected ? "1" : "0");
    }

    public static String toRequestString(ShareableItem item) {
        // Same format as toAllowString. shareTracks joins items with the same "|", so two items
        // read "a|Hike|1|b|Run|0".
        return item.key + "|" + item.title + "|" + (item.selected ? "1" : "0");
    }

    /**
     * Sends under action "request". lat, lon, alt, speed, recorded and public are always present.
     * Optional fields are left out on their sentinel: msg and extra when null, up_alt, bpm and
     * dist when 0 or less, battery and network when -1 or less.
     */
    public void sendPosition(String id, String pass, double lat, double lon, double alt, long trackTime, double speed, String msg, String extra, boolean visible, double dist, double altUpGain, int battery, int network, int bpm, String lang) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state. The literal 'Z' is only correct because the zone is forced to UTC on the next
        // line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        HashMap<String, String> params = buildParams(id, pass, lang, "request");
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        params.put("alt", String.valueOf(alt));
        if (msg != null) {
            params.put("msg", msg);
        }

        if (extra != null) {
            params.put("positions", extra);
        }

        if (altUpGain > 0) {
            params.put("up_alt", String.valueOf(altUpGain));
        }

        params.put("speed", String.valueOf(speed));

        if (battery > -1) {
            params.put("battery", String.valueOf(battery));
        }

        if (network > -1) {
            params.put("network", String.valueOf(network));
        }

        if (bpm > 0) {
            params.put("bpm", String.valueOf(bpm));
        }

        if (dist > 0) {
            params.put("dist", String.valueOf(dist));
        }

        // trackTime is taken as epoch milliseconds by new Date and sent as UTC text in the pattern
        // above.
        params.put("recorded", sdf.format(new Date(trackTime)));
        params.put("public", visible ? "1" : "0");

        post(getServerUrl(), null, null, params);
    }

    /**
     * Uses the same "request" action as sendPosition but sends only public and dist. Here dist is
     * sent even when 0.
     */
    public void updateVisibility(String id, String pass, boolean visible, double dist, String lang) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        HashMap<String, String> params = buildParams(id, pass, lang, "request");
        params.put("public", visible ? "1" : "0");
        params.put("dist", String.valueOf(dist));
        post(getServerUrl(), null, null, params);
    }

    /**
     * All filters are Strings, and a null filter is simply left out of the form.
     */
    public void searchTracks(String id, String pass, String trackIds, String users, String emails, String text, String city, String created, String rate, String distance,
                             String difficulty, String time, String position, String type, String limit, String lang) {

        HashMap<String, String> params = buildParams(id, pass, lang, "search_track");
        if (users != null) params.put("users", users);
        if (emails != null) params.put("emails", emails);
        if (text != null) params.put("text", text);
        if (city != null) params.put("city", city);
        if (created != null) params.put("created", created);
        if (rate != null) params.put("rate", rate);
        if (distance != null) params.put("distance", distance);
        if (difficulty != null) params.put("difficulty", difficulty);
        if (position != null) params.put("position", position);
        // limit and alt_diff are always put, limit as given and alt_diff as an empty string.
        params.put("limit", limit);
        params.put("alt_diff", "");
        if (trackIds != null) params.put("ids", trackIds);
        if (time != null) params.put("time", time);
        // A null or empty type is sent as "-1".
        if (type != null && !type.isEmpty()) {
            params.put("type", type);
        } else {
            params.put("type", "-1");
        }
        post(getServerUrl(), null, null, params);
    }

    public void shareTracks(String email, String pass, ArrayList<ShareableItem> shareList, ArrayList<ShareableItem> requestList, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "share");
        // Items are joined with "|", the same separator used inside each item. An empty list gives
        // an empty string.
        params.put("allow", shareList.stream().map(OruxMapsApi::toAllowString).collect(Collectors.joining("|")));
        params.put("request", requestList.stream().map(OruxMapsApi::toRequestString).collect(Collectors.joining("|")));
        post(getServerUrl(), null, null, params);
    }

    /**
     * Uploads a track file under action "upload_kmz". The form carries the track's metadata and
     * statistics, and the file goes through postWithFile.
     */
    public void uploadKmz(String email, String pass, String lang, long id, String difficulty, String shared, String type, String real, File file, Track track) {
        HashMap<String, String> params = buildParams(email, pass, lang, "upload_kmz");
        // A negative id leaves the id field out entirely.
        if (id >= 0) {
            params.put("id", String.valueOf(id));
        }

        params.put("difficulty", difficulty);
        params.put("type", type);
        params.put("folder", track.folder);
        params.put("foldername", WptFolders.getFolderName(track.folder));
        params.put("shared", shared);
        params.put("real", real);

        // Locale.US keeps '.' as the decimal separator whatever the device locale. Each figure is
        // sent with one decimal, so 1234.56 becomes "1234.6".
        params.put("elevation_gain", String.format(Locale.US, "%.1f", track.elevationGain));
        params.put("elevation_loss", String.format(Locale.US, "%.1f", track.totalDescent));
        // Times are divided by 1000 with integer division: 125400 becomes "125".
        params.put("ascent_time", String.format(Locale.US, "%d", track.ascentTime / 1000));
        params.put("descent_time", String.format(Locale.US, "%d", track.descentTime / 1000));
        params.put("max_speed", String.format(Locale.US, "%.1f", track.maxSpeed));
        params.put("max_altitude", String.format(Locale.US, "%.1f", track.maxElevation));
        params.put("min_altitude", String.format(Locale.US, "%.1f", track.minElevation));
        // move_time is total minus stopped time, then divided by 1000: 600000 − 120000 gives
        // "480".
        params.put("move_time", String.format(Locale.US, "%d", (track.totalTime - track.stoppedTime) / 1000));

        HashMap<String, File> fileParts = new HashMap<>();
        // The file is sent in the form part named "kmz".
        fileParts.put("kmz", file);
        postWithFile(getServerUrl(), null, null, params, fileParts);
    }

    public void acceptMigration(String user, String pass, String lang) {
        // Always sent to MIGRATED_URL, with only the base fields.
        post(MIGRATED_URL, null, null, buildParams(user, pass, lang, "accept_migration"));
    }

    public void cancelRequests() {
        // Only requests already handed to client are covered. A non-immediate post whose task is
        // still waiting on the background pool reaches client after this returns.
        client.cancelAll();
    }

    public void changePassword(String email, String pass, String newPass, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "change_password");
        params.put("new_password", newPass);
        post(getServerUrl(), null, null, params);
    }

    /**
     * Every field is put even when null, except avatar, which is added only when an image is
     * given. Form keys differ from parameter names: gender goes to "sex", birthDate to "birthday",
     * maxHeartRateTest to "vo2" and activityType to "activity".
     */
    public void changeProfile(String email, String pass, String name, String gender, String birthDate, String weight, String height, String minHeartRate, String maxHeartRate, String activityType, String maxHeartRateTest, String profileImageBase64, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "change_profile");
        params.put("name", name);
        params.put("birthday", birthDate);
        params.put("sex", gender);
        params.put("weight", weight);
        params.put("height", height);
        params.put("minhr", minHeartRate);
        params.put("maxhr", maxHeartRate);
        params.put("vo2", maxHeartRateTest);
        params.put("activity", activityType);

        if (profileImageBase64 != null) {
            params.put("avatar", profileImageBase64);
        }

        post(getServerUrl(), null, null, params);
    }

    public void commentTrack(String email, String pass, String trackId, String comment, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "comment_track");
        params.put("id", trackId);
        params.put("comment", comment);
        post(getServerUrl(), null, null, params);
    }

    public void deleteAccount(String email, String pass, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "delete");
        post(getServerUrl(), null, null, params);
    }

    public void deleteTrackComment(String email, String pass, String trackId, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "delete_comment_track");
        params.put("id", trackId);
        post(getServerUrl(), null, null, params);
    }

    public void deleteTrack(String email, String pass, String trackId, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "delete_track");
        params.put("id", trackId);
        post(getServerUrl(), null, null, params);
    }

    public void feedbackTrack(String email, String pass, String trackId, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "feedback_track");
        params.put("id", trackId);
        post(getServerUrl(), null, null, params);
    }

    public void forgottenPassword(String email, String pass, String lang, boolean migration) {
        // The server is chosen by the migration flag, not by getServerUrl, so this works whatever
        // the current session is.
        post(migration ? MIGRATED_URL : SERVER_URL, null, null, buildParams(email, pass, lang, "forgotten"));
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own fields. A caller
     * putting one of these keys again would overwrite the base value.
     */
    public final HashMap<String, String> buildParams(String email, String pass, String lang, String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", pass);
        params.put("do", action);
        params.put("lang", lang);
        params.put("key", API_KEY);
        return params;
    }

    public final void postForm(String url, String postModified, String postOnError, HashMap<String, String> textParts) {
        // Sends the text fields as a form in the request body through enqueuePost, with no file parts.
        client.enqueuePost(url, postModified, postOnError, null, textParts, null, null);
    }

    /**
     * File parts are always sent with the KMZ MIME type.
     */
    public final void postKmz(String url, String postModified, String postOnError, HashMap<String, String> textParts, HashMap<String, File> fileParts) {
        client.enqueuePost(url, postModified, postOnError, null, textParts, fileParts, "application/vnd.google-earth.kmz");
    }

    /**
     * The lambda captures textParts itself, not a copy. On the background-pool path, changes made
     * to the map after post returns can still reach the request.
     */
    public final void post(String url, String postModified, String postOnError, HashMap<String, String> textParts) {
        if (immediate) {
            postForm(url, postModified, postOnError, textParts);
        } else {
            Aplicacion.instance.getBackgroundPool().execute(() -> postForm(url, postModified, postOnError, textParts));
        }
    }

    /**
     * The immediate branch makes the same enqueuePost call that postKmz makes, only on the
     * caller's thread.
     */
    public final void postWithFile(String url, String postModified, String postOnError, HashMap<String, String> textParts, HashMap<String, File> fileParts) {
        if (immediate) {
            client.enqueuePost(url, postModified, postOnError, null, textParts, fileParts, "application/vnd.google-earth.kmz");
        } else {
            Aplicacion.instance.getBackgroundPool().execute(() -> postKmz(url, postModified, postOnError, textParts, fileParts));
        }
    }

    public void login(String email, String pass, String lang, boolean migration) {
        // Like forgottenPassword, the server comes from the migration flag.
        post(migration ? MIGRATED_URL : SERVER_URL, null, null, buildParams(email, pass, lang, "login"));
    }

    public void myStats(String email, String pass, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "my_stats");
        post(getServerUrl(), null, null, params);
    }

    public void newAccount(String email, String pass, String name, String birthDate, String weight, String height, String gender, String lang) {
        // Registers under action "new2", always on MIGRATED_URL.
        HashMap<String, String> params = buildParams(email, pass, lang, "new2");
        params.put("name", name);
        params.put("birthday", birthDate);
        params.put("sex", gender);
        params.put("weight", weight);
        params.put("height", height);
        post(MIGRATED_URL, null, null, params);
    }

    public void rateTrack(String email, String pass, String trackId, String rate, String lang) {
        HashMap<String, String> params = buildParams(email, pass, lang, "rate_track");
        params.put("id", trackId);
        params.put("rate", rate);
        post(getServerUrl(), null, null, params);
    }

    static {
        // Flags are tested in order, pro, then lite, then either plus flag, and the first true one
        // wins. With none set, the default key is used.
        API_KEY = BuildFlags.isPro ? "YOUR_API_KEY_PRO" : (BuildFlags.isLite ? "YOUR_API_KEY_LITE" : ((BuildFlags.isPlus || BuildFlags.isPlusVariant) ? "YOUR_API_KEY_PLUS" : "YOUR_API_KEY"));
    }
}
