package unnamed;

import android.graphics.ImageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ByteBufferBitmapDecoder implements DataDecoder {
    public final ImageSourceDecoder decoder = new ImageSourceDecoder();

    @Override
    public boolean handles(Object model, DecodeOptions options) {
        // The cast is unchecked, so a model that is not a ByteBuffer throws ClassCastException
        // here.
        return canHandle((ByteBuffer) model, options);
    }

    @Override
    public DecodedResource decode(Object byteBuffer, int i, int i2, DecodeOptions options) throws IOException {
        return decodeBuffer((ByteBuffer) byteBuffer, i, i2, options);
    }

    public DecodedResource decodeBuffer(ByteBuffer byteBuffer, int i, int i2, DecodeOptions options) throws IOException {
        return this.decoder.decode(ImageDecoder.createSource(byteBuffer), i, i2, options);
    }

    /**
     * Accepts every buffer and ignores the options, so a bad buffer only shows up as a failure in
     * decodeBuffer.
     */
    public boolean canHandle(ByteBuffer byteBuffer, DecodeOptions options) {
        return true;
    }
}
