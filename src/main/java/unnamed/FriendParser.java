package unnamed;

import org.json.JSONObject;

/**
 * Reads the server's answer to a "my_stats" request: an error code and the account's totals, as
 * {"error":0,"stats":{"id":7,"routes":3,"sites":12,"distance":41.5,"duration":5400}} (distance in
 * kilometres, duration in seconds). An answer without "error" is a failure and throws.
 */
public class FriendParser {

    public FriendData parse(String response) throws Exception {
        JSONObject json = new JSONObject(response.substring(Math.max(0, response.indexOf('{'))));
        if (!json.has("error")) {
            throw new Exception("Unknown error");
        }
        FriendData data = new FriendData();
        data.error = json.getInt("error");
        JSONObject s = json.optJSONObject("stats");
        if (s != null) {
            Stats stats = new Stats();
            stats.id = s.optLong("id", -1);
            stats.routes = s.optInt("routes");
            stats.sites = s.optInt("sites");
            stats.distance = s.optDouble("distance", 0);
            stats.duration = s.optLong("duration");
            data.stats = stats;
        }
        return data;
    }

    public static class FriendData {
        public int error;
        /** Null when the answer carries no totals. */
        public Stats stats;
    }

    public static class Stats {
        public long id;
        public int routes;
        public int sites;
        public double distance;
        public long duration;
    }
}
