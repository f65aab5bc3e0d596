/*
 * Supplies StreamDecoder based decoders, plus options and encoders, to DecoderFactory, creating a
 * new object on each call; register installs one instance as the shared factory and sets the
 * platform to Android.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamDecoderFactory extends DecoderFactory {

    @Override
    public Decoder createDecoder(InputStream stream) {
        return new StreamDecoder(stream);
    }

    @Override
    public Decoder createScaledDecoder(InputStream stream, int width, int height, int flags) {
        // Scaled and options variants take the target width, height and flags; the options variant
        // passes on an IOException from its constructor.
        return new StreamDecoder(stream, width, height, flags);
    }

    @Override
    public Decoder createOptionsDecoder(InputStream stream, int width, int height, int flags) throws IOException {
        return new StreamDecoderWithOptions(stream, width, height, flags);
    }

    @Override
    public Decoder decodeResource(String prefix, String source, Size2 size, int width, int height, int flags) throws IOException {
        // Resource decoding is left to the default in DecoderFactory.
        return DecoderFactory.decodeResourceDefault(prefix, source, size, width, height, flags);
    }

    @Override
    public Decoder createEmptyDecoder(int width, int height, int flags) {
        return new StreamDecoder(width, height, flags);
    }

    @Override
    public DecoderOptions createOptions() {
        return new DecoderOptionsImpl();
    }

    @Override
    public Encoder createEncoder() {
        return new EncoderImpl();
    }

    public static void register() {
        DecoderFactory.setInstance(new StreamDecoderFactory());
        DecoderFactory.platform = Platform.ANDROID;
    }
}
