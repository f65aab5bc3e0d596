package unnamed;

import org.oscim.event.EventListener;

public abstract class ListenerDispatcher {

    public ListNode2 listeners;

    /**
     * Duplicates are ignored, so dispatch reaches each listener once per event.
     */
    public void addListener(EventListener listener) {
        if(ListNode2.find(listeners, listener) != null)
            return;
        listeners = ListNode2.push(listeners, listener);
    }

    public void dispatch(RenderEvent canvas2, Object obj) {
        for (ListNode2 node = listeners; node != null; node = (ListNode2) node.next) {
            onEvent((EventListener) node.value, canvas2, obj);
        }
    }

    public abstract void onEvent(EventListener listener, RenderEvent canvas2, Object obj);

    public void removeListener(EventListener listener) {
        if (listeners == null)
            return;
        listeners = ListNode2.remove3(listeners, listener);
    }
}
