package unnamed;

/**
 * A reply of the route-wiki service: type 1 trip uploaded (WikiTripResponse), 6 error (WikiError).
 */
public abstract class WikiResponse {
    public abstract int getType();
}
