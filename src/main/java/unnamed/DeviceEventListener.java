package unnamed;

/**
 * Receives connection changes of external devices (Bluetooth and ANT+ sensors).
 */
public interface DeviceEventListener {
    void onEvent(Object event);
}
