package unnamed;

/**
 * Where the OSM API is (ending with '/'), the user agent to send and the Authorization header value.
 */
public class OsmApiConfig {
    public final String apiUrl;
    public final String userAgent;
    public final String authorization;

    public OsmApiConfig(String apiUrl, String userAgent, String authorization) {
        this.apiUrl = apiUrl;
        this.userAgent = userAgent;
        this.authorization = authorization;
    }
}
