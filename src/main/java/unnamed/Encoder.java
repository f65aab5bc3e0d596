package unnamed;

/** A paint that DecoderOptions draws text with; EncoderImpl holds the Android Paint. */
public interface Encoder {
}
