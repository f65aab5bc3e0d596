/*
 * Looks up places by text or by position on a Nominatim server and turns the JSON answers into
 * Android Address objects. Both lookups build a URL on the server read from the profile. They
 * download the text with the app's package name as User-Agent and hand a JSON array to parse. A
 * reverse answer is a single object, so it is wrapped in a one-element array. Any failure gives an
 * empty list instead of an exception.
 */
package unnamed;

import android.location.Address;

import com.obdera.oruxmaps.Aplicacion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Places from an OpenStreetMap Nominatim server (JSON search and reverse API). The server is the
 * profile setting "geocoder_nominatim", by default the public one.
 */
public class NominatimGeocoder extends AddressGeocoder {
    public static final String DEFAULT_URL = "https://nominatim.openstreetmap.org";

    /**
     * Read from the active profile's preferences on every call, so a changed server takes effect
     * on the next lookup.
     */
    public static String serverUrl(String key, String def) {
        return ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString(key, def);
    }

    @Override
    public List<Address> searchByText(String query, double lat, double lon, double[] bbox, boolean onBBOnly) {
        try {
            // limit=25 caps the number of places returned; URLEncoder turns spaces in the query
            // into '+'.
            String url = serverUrl("geocoder_nominatim", DEFAULT_URL) + "/search?format=json&limit=25&q=" + URLEncoder.encode(query, "UTF-8");
            // bbox is {lowerLat, upperLat, lowerLon, upperLon}; the server takes left,top,right,bottom.
            if (onBBOnly && bbox != null)
                url += String.format(Locale.US, "&bounded=1&viewbox=%f,%f,%f,%f", bbox[2], bbox[1], bbox[3], bbox[0]);
            return parse(lat, lon, new JSONArray(downloadText(url, "User-Agent", Aplicacion.instance.getPackageName())));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Address> reverseLookup(double lat, double lon) {
        try {
            // Locale.US keeps the decimal separator a dot whatever the device locale; %f writes
            // six decimals.
            String url = String.format(Locale.US, "%s/reverse?format=json&lat=%f&lon=%f", serverUrl("geocoder_nominatim", DEFAULT_URL), lat, lon);
            JSONArray one = new JSONArray();
            one.put(new JSONObject(downloadText(url, "User-Agent", Aplicacion.instance.getPackageName())));
            return parse(lat, lon, one);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** The places of a JSON answer, each with its distance from (lat, lon) as the list sorts them. */
    public List<Address> parse(double lat, double lon, JSONArray results) {
        List<Address> list = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            // Entries that are not objects or have no lat are skipped, so the list can be shorter
            // than the answer.
            if (o == null || !o.has("lat")) continue;
            Address a = new Address(Locale.getDefault());
            a.setLatitude(o.optDouble("lat"));
            a.setLongitude(o.optDouble("lon"));
            String display = o.optString("display_name", "");
            String name = o.optString("name", "");
            a.setFeatureName(name.isEmpty() ? null : name);
            a.setAddressLine(0, display + "<br/>\n");
            normalizeAddress(a);
            a.getExtras().putDouble("orux_dist", GeoMath.haversineDistance(lat, lon, a.getLatitude(), a.getLongitude()));
            list.add(a);
        }
        return list;
    }
}
