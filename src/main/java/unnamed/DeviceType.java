package unnamed;

/**
 * ANT+ device types with their ANT+ device type numbers. The order is the order of the
 * device_types string array.
 */
public enum DeviceType {
    BIKE_POWER(11),
    ENVIRONMENT(25),
    HEARTRATE(120),
    BIKE_SPDCAD(121),
    BIKE_CADENCE(122),
    BIKE_SPD(123),
    STRIDE_SDM(124),
    UNKNOWN(-1);

    public final int antDeviceType;

    DeviceType(int antDeviceType) {
        this.antDeviceType = antDeviceType;
    }
}
