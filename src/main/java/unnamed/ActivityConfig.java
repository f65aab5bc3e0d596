/*
 * Immutable holder pairing an enabled flag with an optional Android Configuration; the
 * one-argument constructor leaves the configuration null.
 */
package unnamed;

import android.content.res.Configuration;

public final class ActivityConfig {

    public final boolean enabled;
    public final Configuration configuration;
    public ActivityConfig(boolean enabled) {
        this(enabled, null);
    }

    public ActivityConfig(boolean enabled, Configuration configuration) {
        this.enabled = enabled;
        this.configuration = configuration;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
