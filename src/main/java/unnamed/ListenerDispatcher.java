/*
 * Keeps a linked list of EventListeners without duplicates. On dispatch it hands each listener the
 * event and its payload through the abstract onEvent, and the subclass decides what delivery
 * means.
 */
package unnamed;

import org.oscim.event.EventListener;

public abstract class ListenerDispatcher {

    public ValueListNode listeners;

    public void addListener(EventListener listener) {
        // A listener already in the list is not added a second time.
        if(ValueListNode.find(listeners, listener) != null)
            return;
        listeners = ValueListNode.push(listeners, listener);
    }

    public void dispatch(RenderEvent canvas2, Object obj) {
        for (ValueListNode node = listeners; node != null; node = (ValueListNode) node.next) {
            onEvent((EventListener) node.value, canvas2, obj);
        }
    }

    public abstract void onEvent(EventListener listener, RenderEvent canvas2, Object obj);

    public void removeListener(EventListener listener) {
        if (listeners == null)
            return;
        listeners = ValueListNode.remove3(listeners, listener);
    }
}
