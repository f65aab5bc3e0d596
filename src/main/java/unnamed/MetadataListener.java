package unnamed;

/**
 * Receives each decoded FIT segment_lap (142) message.
 */
public interface MetadataListener {
    void onMetadata(MetadataMessage msg);
}
