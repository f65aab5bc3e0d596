/*
 * Cache key that wraps any non-null object. Equality and hash delegate to the wrapped value, and
 * the digest is the UTF-8 bytes of its toString. Equal keys therefore digest alike only when the
 * value's toString agrees with its equals.
 */
package unnamed;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements DigestableKey {
    public final Object value;

    public ObjectKey(Object obj) {
        // Null is rejected here, so the other methods use value without checks.
        this.value = Preconditions.checkNotNull(obj);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(value.toString().getBytes(DigestableKey.UTF8));
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) obj;
            isEquals = value.equals(other.value);
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + value + '}';
    }
}
