package unnamed;

/**
 * FIT message 3 (user_profile) as handed to its listeners; its fields are read through MessageReader.
 */
public class RouteReply extends MessageReader {
    public RouteReply(MessageReader mesg) {
        super(mesg);
    }
}
