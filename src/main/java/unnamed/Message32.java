package unnamed;

/**
 * FIT message 32 (course_point) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message32 extends MessageReader {
    public Message32(MessageReader mesg) {
        super(mesg);
    }
}
