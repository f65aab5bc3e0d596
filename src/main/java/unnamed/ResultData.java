package unnamed;

/**
 * What a ResultListener3 receives; no caller uses a member of its own.
 */
public interface ResultData {
}
