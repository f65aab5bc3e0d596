/*
 * Immutable settings built by its Builder. build copies the builder's current fields, so later
 * changes to the builder do not reach a built object.
 */
package unnamed;

/**
 * The CacheSettings that CacheSettings.builder() makes: it holds the values its Builder was given.
 */
final class CacheConfigFactory extends CacheSettings {
    private final boolean enabled;
    private final CachePolicy policy;

    private CacheConfigFactory(boolean enabled, CachePolicy policy) {
        this.enabled = enabled;
        this.policy = policy;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public CachePolicy getPolicy() {
        return policy;
    }

    static final class Builder extends CacheSettings.Builder {
        /**
         * Unset fields keep their defaults, so build with no setters called gives a disabled
         * object with a null policy.
         */
        private boolean enabled;
        private CachePolicy policy;

        /**
         * This method is not part of CacheSettings.Builder, so only code holding this Builder type
         * can set it.
         */
        Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public CacheSettings.Builder setPolicy(CachePolicy policy) {
            this.policy = policy;
            return this;
        }

        @Override
        public CacheSettings build() {
            return new CacheConfigFactory(enabled, policy);
        }
    }
}
