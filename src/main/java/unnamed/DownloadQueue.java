package unnamed;

import com.obdera.oruxmaps.actividades.SimpleJobIntentServiceDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads the download service has queued and not yet finished: a job is added when it is
 * queued, removed when its work ends, and the queue is emptied once every download is idle.
 */
public class DownloadQueue {
    private static final DownloadQueue INSTANCE = new DownloadQueue();
    public final List<SimpleJobIntentServiceDownload.DownloadJob> jobs = new ArrayList<>();

    public static DownloadQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void add(SimpleJobIntentServiceDownload.DownloadJob job) {
        jobs.add(job);
    }

    public synchronized void remove(SimpleJobIntentServiceDownload.DownloadJob job) {
        jobs.remove(job);
    }

    public synchronized void clear() {
        jobs.clear();
    }
}
