package unnamed;

/**
 * FIT message 161 (camera_event) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message161 extends MessageReader {
    public Message161(MessageReader mesg) {
        super(mesg);
    }
}
