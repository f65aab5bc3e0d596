/*
 * Glide cache key that writes its disk cache digest through updateDigest and must define equals
 * and hashCode; UTF8 is a shared charset.
 */
package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface DigestableKey extends com.bumptech.glide.load.Key
{
    void updateDigest(MessageDigest messageDigest);

    @Override
    default void updateDiskCacheKey(MessageDigest messageDigest) {
        updateDigest(messageDigest);
    }
    @Override
    boolean equals(Object object);
    @Override
    int hashCode();

    Charset UTF8 = Charset.forName("UTF-8");
}
