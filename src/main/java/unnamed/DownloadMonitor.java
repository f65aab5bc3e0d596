package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the progress of background downloads to the screens that listen.
 */
public class DownloadMonitor {
    public static final DownloadMonitor INSTANCE = new DownloadMonitor();

    public interface Listener {
        void onProgress(Object progress);
    }

    public final List<Listener> listeners = new ArrayList<>();

    public static DownloadMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void notifyProgress(Object progress) {
        for (Listener listener : new ArrayList<>(listeners)) listener.onProgress(progress);
    }

    /**
     * Drops every listener; called when the map screen goes away.
     */
    public synchronized void release() {
        listeners.clear();
    }
}
