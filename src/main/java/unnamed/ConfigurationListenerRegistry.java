/*
 * Contract for adding and removing listeners that accept Android Configuration objects.
 */
package unnamed;

public interface ConfigurationListenerRegistry {

    void addOnConfigurationChangedListener(androidx.core.util.Consumer<android.content.res.Configuration> listener);

    void removeOnConfigurationChangedListener(androidx.core.util.Consumer<android.content.res.Configuration> listener);

}
