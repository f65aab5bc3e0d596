package unnamed;

/**
 * FIT message 30 (weight_scale) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message30 extends MessageReader {
    public Message30(MessageReader mesg) {
        super(mesg);
    }
}
