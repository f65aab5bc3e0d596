/*
 * Builds EngineKey instances by passing every argument unchanged to the EngineKey constructor,
 * keeping key construction behind an instance method.
 */
package unnamed;

import com.bumptech.glide.load.Options;

import java.util.Map;

public class EngineKeyFactory {
    public EngineKey buildKey(Object model, DigestableKey signature,
                              int width, int height, Map transformations,
                              Class<?> resourceClass, Class<?> transcodeClass, Options options) {
        return new EngineKey(model, signature, width, height, transformations, resourceClass,
                transcodeClass, options);
    }
}
