/*
 * Glide ResourceDecoder that turns an InputStream into a bitmap resource through Downsampler.
 * decodeStream layers the source: a RecyclableBufferedInputStream, reused if the caller passed
 * one, then a pooled PooledInputStream that keeps read exceptions, then a MarkEnforcingInputStream
 * handed to Downsampler. DecodeCallbacks holds the buffered stream and the catcher so it can fix
 * the mark limit after bounds are read and rethrow a kept IOException once decoding ends.
 */
package unnamed;
import com.bumptech.glide.util.MarkEnforcingInputStream;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.ResourceDecoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class StreamBitmapDecoder implements ResourceDecoder {
  public final ArrayPool arrayPool;
  public final Downsampler downsampler;

  public StreamBitmapDecoder(Downsampler downsampler, ArrayPool arrayPool) {
    this.downsampler = downsampler;
    this.arrayPool = arrayPool;
  }

  @Override
  public boolean handles(Object source, Options options) {
    // The untyped source is cast; anything other than an InputStream throws ClassCastException.
    return handlesStream((InputStream) source, options);
  }

  @Override
  public Resource decode(
      Object source, int width, int height, Options options) throws IOException {
    return decodeStream((InputStream) source, width, height, options);
  }

  public boolean handlesStream(InputStream source, Options options) {
    return downsampler.handles(source);
  }

  public Resource decodeStream(InputStream source, int width, int height, Options options)
      throws IOException {
    final RecyclableBufferedInputStream invalidatingStream;
    final boolean ownsInvalidatingStream;

    // A caller-supplied buffered stream is reused and left for the caller to release; only a
    // stream created here is released in finally.
    if (source instanceof RecyclableBufferedInputStream) {
      invalidatingStream = (RecyclableBufferedInputStream) source;
      ownsInvalidatingStream = false;
    } else {
        invalidatingStream = new RecyclableBufferedInputStream(source, arrayPool);
        ownsInvalidatingStream = true;
    }

    // Taken from a pool and released in finally whether decoding succeeds or throws.
    final PooledInputStream exceptionCatcher = PooledInputStream.obtain(invalidatingStream);
    final MarkEnforcingInputStream bufferedStream = new MarkEnforcingInputStream(exceptionCatcher);
    final DecodeCallbacks callbacks = new DecodeCallbacks(invalidatingStream, exceptionCatcher);
    try {
      return downsampler.decode(bufferedStream, width, height, options, callbacks);
    } finally {
      exceptionCatcher.release();
      if (ownsInvalidatingStream) {
        invalidatingStream.release();
      }
    }
  }

  public static class DecodeCallbacks implements Downsampler.DecodeCallbacks {
    public final RecyclableBufferedInputStream stream;
    public final PooledInputStream exceptionCatcher;

    public DecodeCallbacks(RecyclableBufferedInputStream stream, PooledInputStream exceptionCatcher) {
      this.stream = stream;
      this.exceptionCatcher = exceptionCatcher;
    }

    @Override
    public void onObtainBounds() {
      // Called by Downsampler after the bounds are read, fixing the buffered stream's mark limit
      // before the full decode.
      stream.fixMarkLimit();
    }

    @Override
    public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled)
        throws IOException {
      // An IOException kept by the catcher during reading surfaces here; any decoded bitmap goes
      // back to the bitmap pool before the exception is thrown.
      IOException e = exceptionCatcher.getException();
      if (e != null) {
        if (downsampled != null) {
          bitmapPool.put(downsampled);
        }
        throw e;
      }
    }
  }
}
