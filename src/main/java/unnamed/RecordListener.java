package unnamed;

/**
 * Receives each decoded FIT record (20) message.
 */
public interface RecordListener {
    void onSample(RecordMessage msg);
}
