package unnamed;

import android.net.Uri;

/**
 * Uri helpers.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The uri without any query parameter of that name; the other parameters keep their order.
     */
    public static Uri removeParameter(Uri uri, String name) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (key.equals(name)) {
                continue;
            }
            for (String value : uri.getQueryParameters(key)) {
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.build();
    }
}
