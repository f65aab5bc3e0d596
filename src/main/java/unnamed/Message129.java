package unnamed;

/**
 * FIT message 129 (weather_alert) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message129 extends MessageReader {
    public Message129(MessageReader mesg) {
        super(mesg);
    }
}
