/*
 * Holds one event queue, registry and settings holder, plus a dispatcher built on that queue; push
 * and pop add and remove layers through the dispatcher.
 */
package unnamed;

public class EventHub {
    public final EventQueue queue = new EventQueue();
    public final Registry registry = new Registry();
    public final SettingsHolder listeners = new SettingsHolder();
    public final MapController dispatcher = new DefaultDispatcher(queue);

    public void push(PrefsStore layer) {
        dispatcher.addLayer(layer);
    }

    public void pop(PrefsStore layer) {
        dispatcher.removeLayer(layer);
    }
}
