package unnamed;

/**
 * FIT message 149 (segment_leaderboard_entry) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message149 extends MessageReader {
    public Message149(MessageReader mesg) {
        super(mesg);
    }
}
