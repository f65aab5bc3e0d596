package unnamed;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.request.Request;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class RequestTracker {
    /**
     * Requests are held weakly, so one that is referenced nowhere else can leave tracking without
     * being cleared. pendingRequests holds them strongly.
     */
    public final Set requests = Collections.newSetFromMap(new WeakHashMap());
    public final Set pendingRequests = new HashSet();

    public boolean isPaused;

    /**
     * Starts tracking the given request and begins it, or queues it while paused.
     */
    public void runRequest(Request request) {
        this.requests.add(request);
        if (!this.isPaused) {
            request.begin();
        } else {
            // While paused, the request is cleared and queued instead of begun.
            request.clear();
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Paused, delaying request");
            }

            this.pendingRequests.add(request);
        }

    }

    @Override
    public String toString() {
        return super.toString() + "{numRequests=" + this.requests.size() + ", isPaused=" + this.isPaused + "}";
    }

    private static final String TAG = "RequestTracker";

    /**
     * Stops tracking the given request and clears it if it was tracked. Returns {@code true} if
     * the request was null or was tracked, {@code false} otherwise.
     */
    public boolean clearRemoveRequest(Request request) {
        // A null request counts as successfully removed.
        if (request == null) {
            return true;
        }
        boolean isOwnedByUs = this.requests.remove(request);
        // Avoid short circuiting.
        isOwnedByUs = this.pendingRequests.remove(request) || isOwnedByUs;

        if (isOwnedByUs) {
            request.clear();
        }

        return isOwnedByUs;
    }

    /**
     * Clears and stops tracking all requests, including pending ones.
     */
    public void clearRequests() {
        // The loop runs over a snapshot because clearRemoveRequest removes entries from this set
        // during iteration.
        for (Request request : (List<Request>) Util.getSnapshot(this.requests)) {
            this.clearRemoveRequest(request);
        }

        this.pendingRequests.clear();
    }

    public void pauseAllRequests() {
        this.isPaused = true;

        for (Request request : (List<Request>) Util.getSnapshot(this.requests)) {
            // Completed requests are cleared too, so they must load again on resume.
            // pauseRunningRequests leaves completed ones alone.
            if (request.isRunning() || request.isComplete()) {
                request.clear();
                this.pendingRequests.add(request);
            }
        }
    }

    /**
     * Stops any in progress requests.
     *
     * <p>Note - this does not clear the requests.
     *
     */
    public void pauseRunningRequests() {
        this.isPaused = true;

        for (Request request : (List<Request>) Util.getSnapshot(this.requests)) {
            if (request.isRunning()) {
                request.pause();
                this.pendingRequests.add(request);
            }
        }
    }

    /**
     * Clears and restarts requests that are neither complete nor cleared; while paused they are
     * queued instead.
     */
    public void restartUnfinishedRequests() {
        for (Request request : (List<Request>) Util.getSnapshot(this.requests)) {
            // Requests that are already cleared are skipped, as are completed ones.
            if (!request.isComplete() && !request.isCleared()) {
                request.clear();
                if (!this.isPaused) {
                    request.begin();
                } else {
                    this.pendingRequests.add(request);
                }
            }
        }
    }

    /**
     * Starts any requests that are neither complete nor running.
     */
    public void resumeRequests() {
        this.isPaused = false;

        // Every tracked request that is neither complete nor running is begun, not only those in
        // pendingRequests. The queue is emptied afterwards.
        for (Request request : (List<Request>) Util.getSnapshot(this.requests)) {
            if (!request.isComplete() && !request.isRunning()) {
                request.begin();
            }
        }
        this.pendingRequests.clear();
    }
}
