package unnamed;

/**
 * The route-wiki error reply, with the server's message.
 */
public class WikiError extends WikiResponse {
    public final String message;

    public WikiError(String message) {
        this.message = message;
    }

    @Override
    public int getType() {
        return 6;
    }
}
