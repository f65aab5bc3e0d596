package unnamed;

/**
 * FIT message 159 (watchface_settings) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message159 extends MessageReader {
    public Message159(MessageReader mesg) {
        super(mesg);
    }
}
