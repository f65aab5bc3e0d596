package unnamed;

/**
 * FIT message 128 (weather_conditions) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message128 extends MessageReader {
    public Message128(MessageReader mesg) {
        super(mesg);
    }
}
