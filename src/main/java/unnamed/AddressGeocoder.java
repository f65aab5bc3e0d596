/*
 * Defines the base for address lookup backends. A static factory picks a concrete geocoder for a
 * provider constant, and findLocations sends the call to the subclass's text search or reverse
 * lookup depending on whether a query is given. Subclasses also inherit helpers: normalizeAddress
 * fills in a missing feature name and stores a cleaned description plus a links flag in the
 * address extras, downloadText fetches a URL body as one string, and substringFrom cuts text at a
 * marker.
 */
package unnamed;

import android.location.Address;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class AddressGeocoder {

    public enum Provider2 {
        DAUM,
        GOOGLE,
        IGN,
        NOMINATIM;

        /**
         * Builds a new array on each call, in declaration order.
         */
        public static Provider2[] all() {
            return new Provider2[]{
                    DAUM,
                    GOOGLE,
                    IGN,
                    NOMINATIM
            };
        }
    }

    /**
     * IGN, DAUM and NOMINATIM get dedicated classes; GOOGLE falls through to the default
     * GeocoderProvider. A null provider makes the enum switch throw NullPointerException.
     */
    public static AddressGeocoder createForProvider(Provider2 provider) {
        switch (provider){
            case IGN:
                return new IgnGeocoder();
            case DAUM:
                return new KakaoGeocoder();
            case NOMINATIM:
                return new NominatimGeocoder();
            default:
                return new GeocoderProvider();
        }
    }

    public abstract List<Address> searchByText(String query, double lat, double lon, double[] bbox, boolean includeDetails) ;

    public abstract List<Address> reverseLookup(double lat, double lon);

    /**
     * A non-null query means a forward text search. A null query means a reverse lookup on
     * lat/lon, and then bbox and includeDetails are not used.
     */
    public List<Address> findLocations(String query, double lat, double lon, double[] bbox, boolean includeDetails) {
        if (query != null) {
            return searchByText(query, lat, lon, bbox, includeDetails);
        }
        return reverseLookup(lat, lon);
    }

    /**
     * Joins all address lines with no separator. If the feature name is empty, it is taken from
     * the first line or from the joined text. Example: lines ["", "Main St"] give feature name
     * "Main St" and an empty description. Lines ["Cafe", "Main St"] give "Cafe" and keep "CafeMain
     * St" as the description.
     */
    public void normalizeAddress(Address address) {
        StringBuilder description = new StringBuilder();
        int maxIndex = address.getMaxAddressLineIndex();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop adds nothing and the
        // description starts empty.
        for (int i = 0; i <= maxIndex; i++) {
            description.append(address.getAddressLine(i));
        }
        Bundle extras = address.getExtras();
        if (extras == null) {
            extras = new Bundle();
            address.setExtras(extras);
        }
        String featureName = address.getFeatureName();
        if (featureName == null || featureName.isEmpty()) {
            if (maxIndex > 0) {
                String firstLine = address.getAddressLine(0);
                if (firstLine == null || firstLine.isEmpty()) {
                    featureName = description.toString()
                            .replace("<br/>", "")
                            .replace("\n", " ");
                    address.setFeatureName(featureName);
                    // Cleared so the text now used as the feature name is not repeated in the
                    // description.
                    description = new StringBuilder();
                } else {
                    featureName = firstLine
                            .replace("<br/>", "")
                            .replace("\n", " ");
                    address.setFeatureName(featureName);
                }
            } else {
                // With zero or one line, the whole joined text becomes the feature name and the
                // description is emptied.
                address.setFeatureName(description.toString()
                        .replace("<br/>", "")
                        .replace("\n", " "));
                description = new StringBuilder();
            }
        }

        String descriptionText = description.toString();
        // Text containing an HTML link is stored unchanged and flagged. Otherwise line-break tags
        // are removed and double newlines collapse to one.
        if (descriptionText.contains("<a href=\"")) {
            extras.putBoolean("orux_links", true);
        } else {
            descriptionText = descriptionText
                    .replace("<br/>", "")
                    .replace("\n\n", "\n");
            extras.putBoolean("orux_links", false);
        }
        extras.putString("orux_desc", descriptionText);
    }

    /**
     * Returns the trimmed body, or an empty string when the response is unsuccessful or has no
     * body. Any exception is swallowed, so a failure mid-read returns whatever was read so far.
     * The response is always closed in finally.
     */
    public String downloadText(String url, String referer, String userAgent) {
        Response response = null;
        StringBuilder builder = new StringBuilder();
        try {
            OkHttpClient httpClient = HttpRequests.buildClient(url.startsWith("https"), 12000L, 60000L, null, null);
            ArrayList<HttpHeader> headers = null;
            // The header is added only when both values are given. Otherwise the request goes out
            // with a null header list.
            if (referer != null && userAgent != null) {
                headers = new ArrayList<>();
                headers.add(new HttpHeader(referer, userAgent));
            }
            response = httpClient.newCall(HttpRequests.buildGetRequest(url, headers, null)).execute();
            if (response.isSuccessful() && response.body() != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()))) {
                    String line;
                    // readLine drops line terminators, so lines are concatenated directly with
                    // nothing between them.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            }
        }

        return builder.toString().trim();
    }

    /**
     * Only an index strictly above 0 cuts the text. A marker at position 0, or a missing marker
     * (-1), returns the text unchanged. Example: ("abcXYZ", "XYZ") gives "XYZ".
     */
    public String substringFrom(String text, String marker) {
        int length = text.indexOf(marker);
        if (length > 0) {
            return text.substring(length);
        }
        return text;
    }
}
