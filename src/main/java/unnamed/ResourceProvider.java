package unnamed;

/**
 * The information a StreamSource2 gives about its stream (getInfo); no caller uses a member of its
 * own.
 */
public interface ResourceProvider {
}
