package unnamed;
import kotlin.coroutines.CoroutineContext;

/**
 * Gives access to the implementing object's CoroutineContext connection.
 */
public interface HasConnection {

	CoroutineContext getConnection();

}
