package unnamed;

/**
 * FIT message 188 (ohr_settings) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message188 extends MessageReader {
    public Message188(MessageReader mesg) {
        super(mesg);
    }
}
