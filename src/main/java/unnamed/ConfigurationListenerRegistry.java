package unnamed;

/**
 * Subscribes and unsubscribes listeners for configuration-change notifications.
 */
public interface ConfigurationListenerRegistry {

    void addOnConfigurationChangedListener(ConfigurationListener listener);

    void removeOnConfigurationChangedListener(ConfigurationListener listener);

}
