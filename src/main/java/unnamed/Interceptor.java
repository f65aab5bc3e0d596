package unnamed;

/**
 * Handles a request passed along a chain and returns its response.
 */
public interface Interceptor {
	HttpResponse intercept(Chain chain);

	interface Chain {
		Request request();

		/**
		 * Passes the possibly rewritten request on to the rest of the chain and returns its
		 * response.
		 */
		HttpResponse proceed(Request request);

		/**
		 * Returns the connection of this chain.
		 */
		Connection connection();

		HttpCall call();
	}
}
