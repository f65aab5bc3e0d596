package unnamed;

/**
 * FIT message 9 (power_zone) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message9 extends MessageReader {
    public Message9(MessageReader mesg) {
        super(mesg);
    }
}
