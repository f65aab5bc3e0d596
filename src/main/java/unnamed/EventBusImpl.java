package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * EventBus kept in a map from event kind to its listeners. Events are delivered on the main
 * thread: at once when posted there, otherwise through a main-thread Handler, so listeners may
 * touch views. A listener is registered at most once per kind.
 */
public class EventBusImpl implements EventBus {

    public final ConcurrentHashMap<AbstractObjectFactory.Product, List<Object>> listeners = new ConcurrentHashMap<>();
    public Handler mainHandler;

    @Override
    public void register(AbstractObjectFactory.Product kind, Object listener) {
        if (kind == null || listener == null) return;
        List<Object> list = listeners.get(kind);
        if (list == null) {
            listeners.putIfAbsent(kind, new CopyOnWriteArrayList<>());
            list = listeners.get(kind);
        }
        if (!list.contains(listener)) list.add(listener);
    }

    @Override
    public void unregister(AbstractObjectFactory.Product kind, Object listener) {
        if (kind == null) return;
        List<Object> list = listeners.get(kind);
        if (list != null) list.remove(listener);
    }

    @Override
    public void post(final AbstractObjectFactory event) {
        if (event == null) return;
        Looper main = Looper.getMainLooper();
        if (main == null || main.getThread() == Thread.currentThread()) {
            deliver(event);
            return;
        }
        synchronized (this) {
            if (mainHandler == null) mainHandler = new Handler(main);
        }
        mainHandler.post(() -> deliver(event));
    }

    public void deliver(AbstractObjectFactory event) {
        List<Object> list = listeners.get(event.create());
        if (list == null) return;
        for (Object listener : list) {
            event.recycle(listener);
        }
    }
}
