package unnamed;

/**
 * The information a StyleFile gives about its stream (getInfo); no caller uses a member of its
 * own.
 */
public interface ResourceProvider {
}
