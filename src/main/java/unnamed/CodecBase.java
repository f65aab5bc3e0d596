package unnamed;

/**
 * Base of the codecs (AbstractCodecBase); no caller uses a member of its own.
 */
public abstract class CodecBase {
}
