package unnamed;

/**
 * FIT message 53 (speed_zone) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message53 extends MessageReader {
    public Message53(MessageReader mesg) {
        super(mesg);
    }
}
