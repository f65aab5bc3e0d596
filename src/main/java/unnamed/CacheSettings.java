/*
 * Abstract cache settings whose builder comes from CacheConfigFactory.Builder with caching
 * switched off; DEFAULT is built from that builder without setting a policy.
 */
package unnamed;

public abstract class CacheSettings {

    public static final CacheSettings DEFAULT = CacheSettings.builder()
            .build();

    public static Builder builder() {
        return new CacheConfigFactory.Builder()
                .setEnabled(false);
    }

    abstract public boolean isEnabled();

    abstract public CachePolicy getPolicy();

    public static abstract class Builder {

        abstract public Builder setPolicy(CachePolicy policy);

        abstract public CacheSettings build();
    }
}
