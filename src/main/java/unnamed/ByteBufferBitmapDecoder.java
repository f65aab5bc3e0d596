/*
 * Lets Glide decode ByteBuffer models into bitmaps by wrapping each buffer in an ImageDecoder
 * source and passing it to Glide's BitmapImageDecoderResourceDecoder. handles and decode cast
 * their Object arguments to ByteBuffer, so a model of any other type throws ClassCastException,
 * and canHandle accepts every buffer.
 */
package unnamed;

import android.graphics.ImageDecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ByteBufferBitmapDecoder implements ResourceDecoder {
    public final BitmapImageDecoderResourceDecoder decoder = new BitmapImageDecoderResourceDecoder();

    @Override
    public boolean handles(Object model, Options options) {
        return canHandle((ByteBuffer) model, options);
    }

    @Override
    public Resource decode(Object byteBuffer, int i, int i2, Options options) throws IOException {
        return decodeBuffer((ByteBuffer) byteBuffer, i, i2, options);
    }

    public Resource decodeBuffer(ByteBuffer byteBuffer, int i, int i2, Options options) throws IOException {
        // ImageDecoder is available only from Android API level 28.
        return this.decoder.decode(ImageDecoder.createSource(byteBuffer), i, i2, options);
    }

    public boolean canHandle(ByteBuffer byteBuffer, Options options) {
        return true;
    }
}
