package unnamed;

/**
 * FIT message 27 (workout_step) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message27 extends MessageReader {
    public Message27(MessageReader mesg) {
        super(mesg);
    }
}
