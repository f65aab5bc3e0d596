package unnamed;

import java.util.ServiceConfigurationError;

public abstract class ProviderInstantiator {

    /**
     * Creates an instance of <code>type</code>, checked to be a subtype of <code>spi</code>,
     * through its public no-argument constructor.
     */
    public static <P> P instantiateProvider(
            final Class<?> type,
            final Class<P> spi) {
        try {
            return type.asSubclass(spi).getConstructor().newInstance();
        } catch (final Exception e) {
            // Any failure becomes a ServiceConfigurationError with the cause kept: not a subtype,
            // no public no-arg constructor, or a throwing constructor.
            throw new ServiceConfigurationError("Provider " + type.getName() + " could not be instantiated.", e);
        }
    }

}
