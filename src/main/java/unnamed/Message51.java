package unnamed;

/**
 * FIT message 51 (blood_pressure) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message51 extends MessageReader {
    public Message51(MessageReader mesg) {
        super(mesg);
    }
}
