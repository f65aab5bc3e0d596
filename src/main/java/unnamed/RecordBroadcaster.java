package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Second stage for record messages: passes each registered record to its listeners, in arrival
 * order.
 */
public class RecordBroadcaster {
    public final List<RecordListener> listeners = new ArrayList<>();

    public void register(RecordMessage record) {
        for (RecordListener l : listeners) {
            l.onSample(record);
        }
    }
}
