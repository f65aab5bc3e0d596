package unnamed;

/**
 * What a PayloadCallback receives; no caller uses a member of its own.
 */
public interface Payload {
}
