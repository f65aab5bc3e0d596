/*
 * Queries the CartoCiudad geocoder over HTTP and turns its JSON into Android Address objects. Text
 * search reads the array that starts at the first '[' of the reply. Reverse lookup wraps the
 * single object that starts at the first '{' into a one-element array, so both paths share parse.
 * Any exception gives an empty list.
 */
package unnamed;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Places in Spain from the CartoCiudad geocoder of the IGN (candidates and reverseGeocode JSON
 * API). The server is the profile setting "geocoder_ign".
 */
public class IgnGeocoder extends AddressGeocoder {
    public static final String DEFAULT_URL = "https://www.cartociudad.es/geocoder/api/geocoder";

    @Override
    public List<Address> searchByText(String query, double lat, double lon, double[] bbox, boolean onBBOnly) {
        try {
            // The query is URL-encoded as UTF-8, and at most 25 candidates are asked for; lat and
            // lon only feed the distances worked out in parse.
            String url = NominatimGeocoder.serverUrl("geocoder_ign", DEFAULT_URL) + "/candidates?limit=25&q=" + URLEncoder.encode(query, "UTF-8");
            return parse(lat, lon, new JSONArray(substringFrom(downloadText(url, null, null), "[")));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Address> reverseLookup(double lat, double lon) {
        try {
            // Locale.US keeps the decimal separator a dot whatever the device locale, since %f
            // would print a comma under a Spanish locale.
            String url = String.format(Locale.US, "%s/reverseGeocode?lat=%f&lon=%f", NominatimGeocoder.serverUrl("geocoder_ign", DEFAULT_URL), lat, lon);
            JSONArray one = new JSONArray();
            one.put(new JSONObject(substringFrom(downloadText(url, null, null), "{")));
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
            // Entries that are not JSON objects, or that lack lat, are skipped.
            if (o == null || !o.has("lat")) continue;
            Address a = new Address(new Locale("es", "ES"));
            a.setLatitude(o.optDouble("lat"));
            a.setLongitude(o.optDouble("lng"));
            a.setFeatureName(o.optString("address", null));
            StringBuilder line = new StringBuilder();
            for (String key : new String[]{"portalNumber", "postalCode", "muni", "province"}) {
                String v = o.optString(key, "");
                // Empty fields and the literal text "null" are left out: postalCode 28001 and muni
                // Madrid with no portal number give "28001, Madrid".
                if (!v.isEmpty() && !v.equals("null")) line.append(line.length() > 0 ? ", " : "").append(v);
            }
            a.setAddressLine(0, line + "<br/>\n");
            normalizeAddress(a);
            // Stored in the extras under orux_dist, computed by GeoMath.haversineDistance from the
            // search point to the place.
            a.getExtras().putDouble("orux_dist", GeoMath.haversineDistance(lat, lon, a.getLatitude(), a.getLongitude()));
            list.add(a);
        }
        return list;
    }
}
