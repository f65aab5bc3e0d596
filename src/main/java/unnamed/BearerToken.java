package unnamed;

/**
 * The Bearer authentication token.
 */
public class BearerToken {

    public String token;

    /**
     * Auth token.
     * 
     * @param token The token.
     */
    public BearerToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Produces the value for an HTTP Authorization header, e.g. token "abc" gives "Bearer
        // abc".
        return "Bearer " + token;
    }
}
