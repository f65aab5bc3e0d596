package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the route-wiki JSON reply: {"url": ...} for an uploaded trip, {"error": ...} for a failure;
 * anything else gives null.
 */
public class WikiResponseParser {
    public WikiResponse parse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        if (jo.has("error")) return new WikiError(jo.getString("error"));
        if (jo.has("url")) return new WikiTripResponse(jo.getString("url"));
        return null;
    }
}
