/*
 * Compresses a bitmap resource into a byte-array resource, using JPEG at quality 100 unless
 * another format and quality are given.
 */
package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder implements Operator {
   public final Bitmap.CompressFormat format;
   public final int quality;

   public BitmapEncoder() {
      this(Bitmap.CompressFormat.JPEG, 100);
   }

   @Override
   public Resource apply(Resource input, Options options) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ((Bitmap)input.get()).compress(this.format, this.quality, out);
      // Recycles the bitmap only after compress has written every byte into out; recycling it
      // earlier could free the bitmap before it is read.
      input.recycle();
      return new BytesResource(out.toByteArray());
   }

   public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
      this.format = format;
      this.quality = quality;
   }
}
