package unnamed;

/**
 * Result of a feed load: the parsed feed, or the error that stopped it.
 */
public interface ResponseCallback {
    void onSuccess(FeedResponse feedResponse);

    void onError(Exception e);
}
