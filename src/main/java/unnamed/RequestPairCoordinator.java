/*
 * Pairs two Glide requests as a primary and a fallback behind one coordinator, which the parent
 * sees as a single request. setRequests must run first, since begin, clear, pause and the failure
 * path call into both members. Success is passed upward for either request but failure only when
 * second fails, and every permission check combines this pair's own rule with the parent's answer.
 */
package unnamed;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestCoordinator;

/**
 * first runs alone, and second starts only after first fails. Only the request that is live may
 * set the image: first, or second once first has failed. Both
 * state fields are guarded by lock, which the caller supplies and may share.
 */
public final class RequestPairCoordinator implements RequestCoordinator, Request {
    public final RequestCoordinator parent;
    public volatile Request first;
    /**
     * Both states start as CLEARED, so a new pair reports isCleared before begin.
     */
    public RequestState firstState = RequestState.CLEARED;
    public final Object lock;
    public RequestPairCoordinator(Object requestLock, RequestCoordinator parentRequestCoordinator) {
        this.lock = requestLock;
        this.parent = parentRequestCoordinator;
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (firstState == RequestState.RUNNING) {
                firstState = RequestState.PAUSED;
                // Pause touches only running requests, so a finished or failed one keeps its
                // state.
                first.pause();
            }
            if (secondState == RequestState.RUNNING) {
                secondState = RequestState.PAUSED;
                second.pause();
            }
        }
    }

    @Override
    public boolean isAnyResourceSet() {
        synchronized (lock) {
            return first.isAnyResourceSet() || second.isAnyResourceSet();
        }
    }

    @Override
    public RequestCoordinator getRoot() {
        synchronized (lock) {
            // A null parent means this pair is the root; otherwise the parent resolves it.
            RequestCoordinator requestCoordinator = parent != null ? parent.getRoot() : this;
            return requestCoordinator;
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            firstState = RequestState.CLEARED;
            first.clear();
            // first is always cleared, but second only once it has left CLEARED, so a fallback
            // that never started is not touched.
            if (secondState != RequestState.CLEARED) {
                secondState = RequestState.CLEARED;
                second.clear();
            }
        }
    }

    @Override
    public boolean canSetImage(Request request) {
        synchronized (lock) {
            // first may set the image, and second may once first has failed.
            return parentCanSetImage()
                    && (request.equals(first)
                            || (firstState == RequestState.FAILED && request.equals(second)));
        }
    }

    @Override
    public void onRequestFailed(Request request) {
        synchronized (lock) {
            // A failure of second ends the pair, and it is the only failure passed to the parent.
            if (request.equals(second)) {
                secondState = RequestState.FAILED;
                if (parent != null) {
                    parent.onRequestFailed(this);
                }
            } else {
                firstState = RequestState.FAILED;
                // Any other request is taken as first failing; second starts unless it is already
                // running, so a repeated failure does not begin it twice.
                if (secondState != RequestState.RUNNING) {
                    secondState = RequestState.RUNNING;
                    second.begin();
                }
            }
        }
    }

    @Override
    public boolean isCleared() {
        boolean isCleared;
        synchronized (lock) {
            isCleared = firstState == RequestState.CLEARED && secondState == RequestState.CLEARED;
        }
        return isCleared;
    }

    @Override
    public void onRequestSuccess(Request request) {
        synchronized (lock) {
            // The parent hears of success whichever request reports it, even one that matches
            // neither member.
            if (request.equals(first)) {
                firstState = RequestState.SUCCESS;
            } else if (request.equals(second)) {
                secondState = RequestState.SUCCESS;
            }
            if (parent != null) {
                parent.onRequestSuccess(this);
            }
        }
    }

    @Override
    public boolean isEquivalentTo(Request request) {
        if (!(request instanceof RequestPairCoordinator)) {
            return false;
        }
        RequestPairCoordinator that = (RequestPairCoordinator) request;
        // Compares the members pairwise and runs without taking the lock.
        return first.isEquivalentTo(that.first) && second.isEquivalentTo(that.second);
    }

    @Override
    public boolean canNotifyStatusChanged(Request request) {
        synchronized (lock) {
            return parentCanNotifyStatusChanged() && isRequestAllowed(request);
        }
    }

    @Override
    public boolean canNotifyCleared(Request request) {
        boolean parentCanNotifyCleared;
        synchronized (lock) {
            // Clears may be notified whenever the parent allows, whichever request reports them.
            parentCanNotifyCleared = parentCanNotifyCleared();
        }
        return parentCanNotifyCleared;
    }

    @Override
    public void begin() {
        synchronized (lock) {
            // Only first is started here, and a first that previously failed or succeeded is
            // restarted.
            if (firstState != RequestState.RUNNING) {
                firstState = RequestState.RUNNING;
                first.begin();
            }
        }
    }

    @Override
    public boolean isRunning() {
        boolean z;
        synchronized (lock) {
            if (firstState == RequestState.RUNNING) {
                z = true;
            } else {
                z = secondState == RequestState.RUNNING;
            }
        }
        return z;
    }

    @Override
    public boolean isComplete() {
        boolean z;
        synchronized (lock) {
            if (firstState == RequestState.SUCCESS) {
                z = true;
            } else {
                z = secondState == RequestState.SUCCESS;
            }
        }
        return z;
    }

    /**
     * Reads both states without locking, so callers must hold lock, as canNotifyStatusChanged
     * does.
     */
    public final boolean isRequestAllowed(Request request) {
        RequestState requestState;
        // Until first fails only first may notify; after that only second may, and only once it
        // has succeeded or failed.
        if (firstState != RequestState.FAILED) {
            return request.equals(first);
        } else if (request.equals(second) && ((requestState = secondState) == RequestState.SUCCESS || requestState == RequestState.FAILED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each parent check permits when there is no parent, which leaves the decision to this pair.
     */
    public final boolean parentCanSetImage() {
        return parent == null || parent.canSetImage(this);
    }

    public final boolean parentCanNotifyStatusChanged() {
        return parent == null || parent.canNotifyStatusChanged(this);
    }

    public final boolean parentCanNotifyCleared() {
        return parent == null || parent.canNotifyCleared(this);
    }

    public void setRequests(Request request1, Request request2) {
        this.first = request1;
        this.second = request2;
    }

    public volatile Request second;

    public RequestState secondState = RequestState.CLEARED;

}
