package unnamed;

/**
 * FIT message 167 (three_d_sensor_calibration) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message167 extends MessageReader {
    public Message167(MessageReader mesg) {
        super(mesg);
    }
}
