package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * Operators represent a modification that can be applied onto a {@link Resource}.
 */
public interface Operator {
    /**
     * Applies the Operator to a Resource
     * @param resource the Resource to apply the transformations to
     * @param options additional options the Operator can use
     * @return the resulting Resource
     */
    Resource apply(Resource resource, Options options);

}
