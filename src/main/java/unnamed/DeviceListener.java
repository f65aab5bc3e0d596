package unnamed;

/**
 * Receives each decoded FIT device_info (23) message.
 */
public interface DeviceListener {
    void onDevice(DeviceMessage msg);
}
