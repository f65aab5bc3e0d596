/*
 * Both lookups build a request address from the profile's server setting, send the stored REST key
 * as an Authorization header through downloadText, and read the "documents" array of the JSON
 * reply into Address objects. Any failure, whether encoding, network or JSON, yields an empty list
 * rather than an exception.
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
 * Places in Korea from the Kakao (Daum) local API: keyword search and coordinate to address. The
 * server is the profile setting "geocoder_kakao" and the REST key "geocoder_kakao_key".
 */
public class KakaoGeocoder extends AddressGeocoder {
    public static final String DEFAULT_URL = "https://dapi.kakao.com/v2/local";

    /**
     * The Authorization header value: the KakaoAK scheme, a space, then the key from the profile
     * setting.
     */
    public String key() {
        return "KakaoAK " + NominatimGeocoder.serverUrl("geocoder_kakao_key", "");
    }

    @Override
    public List<Address> searchByText(String query, double lat, double lon, double[] bbox, boolean onBBOnly) {
        try {
            // Longitude fills x and latitude fills y, matching how parse reads the results back;
            // Locale.US keeps a dot as the decimal separator.
            String url = String.format(Locale.US, "%s/search/keyword.json?size=15&x=%f&y=%f&query=%s",
                    NominatimGeocoder.serverUrl("geocoder_kakao", DEFAULT_URL), lon, lat, URLEncoder.encode(query, "UTF-8"));
            return parse(new JSONObject(downloadText(url, "Authorization", key())).optJSONArray("documents"));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Address> reverseLookup(double lat, double lon) {
        try {
            // As in searchByText, longitude is sent as x and latitude as y.
            String url = String.format(Locale.US, "%s/geo/coord2address.json?x=%f&y=%f", NominatimGeocoder.serverUrl("geocoder_kakao", DEFAULT_URL), lon, lat);
            JSONArray docs = new JSONObject(downloadText(url, "Authorization", key())).optJSONArray("documents");
            List<Address> list = new ArrayList<>();
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject address = docs.getJSONObject(i).optJSONObject("address");
                // Documents without an address object are skipped.
                if (address == null) continue;
                Address a = new Address(Locale.KOREA);
                // Each result takes the queried point, since only the address text is read from
                // the reply.
                a.setLatitude(lat);
                a.setLongitude(lon);
                a.setAddressLine(0, address.optString("address_name") + "<br/>\n");
                normalizeAddress(a);
                list.add(a);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public List<Address> parse(JSONArray docs) {
        List<Address> list = new ArrayList<>();
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject o = docs.optJSONObject(i);
            if (o == null) continue;
            Address a = new Address(Locale.KOREA);
            // optDouble gives NaN when x or y is missing, so such a place has no usable position.
            a.setLatitude(o.optDouble("y"));
            a.setLongitude(o.optDouble("x"));
            a.setFeatureName(o.optString("place_name", null));
            a.setAddressLine(0, o.optString("address_name", "") + "<br/>\n");
            String phone = o.optString("phone", "");
            if (!phone.isEmpty()) a.setPhone(phone);
            normalizeAddress(a);
            list.add(a);
        }
        return list;
    }
}
