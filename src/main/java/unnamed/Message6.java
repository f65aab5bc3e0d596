package unnamed;

/**
 * FIT message 6 (bike_profile) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message6 extends MessageReader {
    public Message6(MessageReader mesg) {
        super(mesg);
    }
}
