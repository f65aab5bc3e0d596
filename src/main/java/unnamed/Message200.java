package unnamed;

/**
 * FIT message 200 (exd_screen_configuration) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message200 extends MessageReader {
    public Message200(MessageReader mesg) {
        super(mesg);
    }
}
