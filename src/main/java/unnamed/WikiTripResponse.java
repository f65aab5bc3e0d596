package unnamed;

/**
 * The route-wiki reply to an upload: the page of the new trip.
 */
public class WikiTripResponse extends WikiResponse {
    public final String url;

    public WikiTripResponse(String url) {
        this.url = url;
    }

    @Override
    public int getType() {
        return 1;
    }
}
