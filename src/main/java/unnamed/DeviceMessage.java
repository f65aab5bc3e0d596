package unnamed;

/**
 * FIT message 23 (device_info) as handed to its listeners; its fields are read through MessageReader.
 */
public class DeviceMessage extends MessageReader {
    public DeviceMessage(MessageReader mesg) {
        super(mesg);
    }
}
