package unnamed;

/**
 * A status reply of the MapMyTracks API: 5 success, 4 error (with its reason), 3 activity stopped,
 * 1 activity updated.
 */
public class StatusResponse implements Countable {
    public int status;
    public String reason;

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int count() {
        return status;
    }

    @Override
    public String toString() {
        return reason != null ? reason : String.valueOf(status);
    }
}
