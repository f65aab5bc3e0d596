package unnamed;
import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;

/**
 * Handles a request passed along a chain and returns its response.
 */
public interface Interceptor {
	Response intercept(Chain chain);

	interface Chain {
		Request request();

		/**
		 * Passes the possibly rewritten request on to the rest of the chain and returns its
		 * response.
		 */
		Response proceed(Request request);

		/**
		 * Returns the connection of this chain.
		 */
		Connection connection();

		Call call();
	}
}
