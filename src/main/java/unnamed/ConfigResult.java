/*
 * Immutable pair of an enabled flag and an optional Android Configuration.
 */
package unnamed;

import android.content.res.Configuration;

public final class ConfigResult {
    public final Configuration configuration;
    public final boolean enabled;

    public ConfigResult(boolean enabled, Configuration configuration) {
        this.enabled = enabled;
        this.configuration = configuration;
    }

    /**
     * The flag-only constructor leaves configuration null, so readers must check it.
     */
    public ConfigResult(boolean enabled) {
        this.enabled = enabled;
        this.configuration = null;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
