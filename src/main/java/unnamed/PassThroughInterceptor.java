/*
 * Glide resource operator that returns its input resource unchanged and ignores the options,
 * exposed as one shared instance.
 */
package unnamed;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

public class PassThroughInterceptor implements Operator {
	public static final PassThroughInterceptor INSTANCE = new PassThroughInterceptor();

	public static Operator getInstance() {
		return INSTANCE;
	}

	@Override
	public Resource apply(Resource resource, Options options) {
		return resource;
	}
}
