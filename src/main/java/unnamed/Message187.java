package unnamed;

/**
 * FIT message 187 (video_clip) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message187 extends MessageReader {
    public Message187(MessageReader mesg) {
        super(mesg);
    }
}
