/*
 * Runs throttled background checks against a remote server. One fetches showcase JSON and starts
 * it; the other reads line-based entries that can open a dialog activity or close the given
 * activity. Each check compares a stored timestamp in default preferences with now, returns early
 * inside its window, and otherwise runs on the background pool. The timestamp is written only
 * after an HTTP 200, so failed requests are retried on the next call. Both fetches use
 * openFollowingRedirects and swallow every exception.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmaps.modelo.Showcases;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public abstract class UpdateChecker {

    public static void checkAds() {
        String puntero = "ads_orux2_" + Aplicacion.instance.getPackageName();
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        long lastTime = prefs.getLong(puntero, 0L);
        // With no stored value, lastTime is 0 and the check always runs; the two-day window is
        // 172,800,000 ms, which fits in int arithmetic.
        final long cTime = System.currentTimeMillis();

        // 2 days
        if ((cTime - lastTime) < 2 * 24 * 60 * 60 * 1000) return;

        // The network request leaves the caller's thread; prefs and key are passed so fetchAds
        // stamps the same key that was read.
        Aplicacion.instance.getBackgroundPool().execute(() -> fetchAds(prefs, puntero));
    }

    /**
     * Opens a connection to the given URL. On a 301-303 response the redirect target is
     * resolved and a new connection to it is opened instead.
     *
     * @param urlString the URL to connect to
     * @return a connected HttpURLConnection, ready for {@code getResponseCode()} / {@code getInputStream()}
     * @throws IOException if a connection error occurs
     */
    public static HttpURLConnection openFollowingRedirects(String urlString) throws IOException {
        URL url = new URL(urlString);
        NetworkSetup.prepare();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The 12 s limits apply separately to connecting and to each read.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.connect();

        int code = conn.getResponseCode();
        // Only 301, 302 and 303 are followed, and only once; any other code, or a redirect whose
        // target resolves to null, returns the first connection as is.
        if (code >= 301 && code <= 303) {
            // Resolve the redirect target and connect to it.
            String location = RedirectResolver.resolve(urlString);
            if (location != null) {
                // The first connection is released before the second one opens.
                conn.disconnect();
                url = new URL(location);
                NetworkSetup.prepare();
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.connect();
            }
        }
        return conn;
    }

    public static void fetchAds(SharedPreferences prefs, String puntero) {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            String versions_url = "https://www.trailmaps.example/ads/" + Aplicacion.instance.getPackageName() + "/check.php";
            urlConnection = openFollowingRedirects(versions_url);
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == 200) {
                // Stamped before the body is parsed, so a malformed body still counts as a
                // completed check for two days.
                prefs.edit().putLong(puntero, System.currentTimeMillis()).apply();
                inputStream = urlConnection.getInputStream();
                BufferedReader result = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String json = result.lines().collect(Collectors.joining("\n"));
                Gson gson = new Gson();
                Showcases data = gson.fromJson(json, Showcases.class);
                // Gson returns null for an empty body; showcases start only when the list is
                // present and non-empty.
                if (data != null) {
                    if (data.showcases != null &&
                            !data.showcases.isEmpty())
                        data.startShowCase();
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including when the request threw, so no connection is left open.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Same throttle pattern as checkAds, but with a fixed key and a 15-day window of 1,296,000,000
     * ms, still within int range.
     */
    public static void checkPromo(final Activity activity, final String base_url_updates) {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        long lastTime = prefs.getLong("ATPC", 0L);
        final long cTime = System.currentTimeMillis();

        // 15 days
        if ((cTime - lastTime) < 15 * 24 * 60 * 60 * 1000) return;

        Aplicacion.instance.getBackgroundPool().execute(() -> fetchDialogs(prefs, activity));
    }

    public static void fetchDialogs(SharedPreferences prefs, Activity activity) {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            String versions_url = "https://www.trailmaps.example/proyectos/" + Aplicacion.instance.getPackageName() + "/check.php";
            urlConnection = openFollowingRedirects(versions_url);
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == 200) {
                prefs.edit().putLong("ATPC", System.currentTimeMillis()).apply();
                //consultamos la versión descargada
                inputStream = urlConnection.getInputStream();
                // With no charset given, the body is decoded with the platform default.
                BufferedReader result = new BufferedReader(new InputStreamReader(inputStream));
                String linea;
                while ((linea = result.readLine()) != null) {
                    // An ATPC line stops reading and schedules activity.finish for 5000 ms later.
                    if (linea.equals("ATPC")) {

                        Aplicacion.instance.postDelayed(activity::finish, 5000L);
                        break;
                    }
                    // Other lines are split on the pipe, and only the first field is used, as an
                    // integer. With version code 400, a line "412|x" launches the dialog activity
                    // and "400|x" is skipped. A non-numeric field throws, which ends the loop
                    // through the catch.
                    String[] parts = linea.trim().split("\\|");
                    int nDialog = Integer.parseInt(parts[0]);
                    if (nDialog > Aplicacion.instance.settings.appVersionCode) {
                        Intent i = new Intent(Aplicacion.instance, ActivityDialog.class);
                        i.putExtra("dialogo", 34);
                        // NEW_TASK is required because the start comes from the application
                        // context, not an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Aplicacion.instance.startActivity(i);
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
