/*
 * Glide transcoder that turns a decoded GIF resource into a bytes resource built from the
 * GifDrawable's backing ByteBuffer.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

public class ByteBufferTransformer implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource resource, Options options) {
        // Throws ClassCastException unless the resource holds a GifDrawable.
        ByteBuffer buffer = ((GifDrawable) resource.get()).getBuffer();
        return new BytesResource(ByteBufferUtil.toBytes(buffer));
    }
}
