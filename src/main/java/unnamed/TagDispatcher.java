package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the messages that carry an event (session, lap, event, activity, length, segment lap) to
 * its listeners, in arrival order.
 */
public class TagDispatcher {
    public final List<MessageListener> listeners = new ArrayList<>();

    public void dispatch(MessageReader mesg) {
        for (MessageListener l : listeners) {
            l.onMessage(mesg);
        }
    }
}
