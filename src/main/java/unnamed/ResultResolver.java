package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * Given a DataSource and the ers flag, returns a Transition.
 */
public interface ResultResolver
{
	Transition resolve(DataSource ds, boolean ers);

}
