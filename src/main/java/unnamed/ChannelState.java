package unnamed;

/**
 * State of an ANT+ sensor channel.
 */
public enum ChannelState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, UNRECOGNIZED
}
