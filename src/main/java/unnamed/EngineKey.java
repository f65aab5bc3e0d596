/*
 * Holds the parts that identify one load and compares them for equality and hashing, so the key
 * can index in-memory maps. Every part except width and height must be non-null, which the
 * constructor checks. The hash is computed on first use and then cached. updateDigest always
 * throws, so this key cannot feed a digest.
 */
package unnamed;

import com.bumptech.glide.load.Options;

import java.security.MessageDigest;
import java.util.Map;

/**
 * The in-memory key of one load (EngineKeyFactory builds it): the model, the signature, the target
 * size, the transformations, the resource and transcode classes and the options. Two loads with
 * equal keys share their resource; the key is never written to the disk cache.
 */
public class EngineKey implements DigestableKey {
    public final Object model;
    public final DigestableKey signature;
    public final int width;
    public final int height;
    public final Map transformations;
    public final Class<?> resourceClass;
    public final Class<?> transcodeClass;
    public final Options options;
    /**
     * Cache of hashCode(); 0 means not yet computed, so a key whose real hash is 0 recomputes it
     * on every call.
     */
    public int hashCode;

    public EngineKey(Object model, DigestableKey signature, int width, int height, Map transformations,
                     Class<?> resourceClass, Class<?> transcodeClass, Options options) {
        // Rejecting nulls here lets equals and hashCode call methods on each field without checks.
        if (model == null || signature == null || transformations == null || resourceClass == null
                || transcodeClass == null || options == null) {
            throw new NullPointerException("EngineKey values must not be null");
        }
        this.model = model;
        this.signature = signature;
        this.width = width;
        this.height = height;
        this.transformations = transformations;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
        this.options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EngineKey)) {
            return false;
        }
        EngineKey other = (EngineKey) o;
        // Compares every field, including width and height, so the same model requested at two
        // sizes gives two different keys.
        return model.equals(other.model) && signature.equals(other.signature)
                && width == other.width && height == other.height
                && transformations.equals(other.transformations)
                && resourceClass.equals(other.resourceClass)
                && transcodeClass.equals(other.transcodeClass)
                && options.equals(other.options);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination; integer overflow simply wraps, which does no
        // harm to a hash.
        if (hashCode == 0) {
            int h = model.hashCode();
            h = 31 * h + signature.hashCode();
            h = 31 * h + width;
            h = 31 * h + height;
            h = 31 * h + transformations.hashCode();
            h = 31 * h + resourceClass.hashCode();
            h = 31 * h + transcodeClass.hashCode();
            h = 31 * h + options.hashCode();
            hashCode = h;
        }
        return hashCode;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Prints the cached hashCode field, which is 0 if hashCode() has not been called yet.
        return "EngineKey{model=" + model + ", width=" + width + ", height=" + height
                + ", resourceClass=" + resourceClass + ", transcodeClass=" + transcodeClass
                + ", signature=" + signature + ", hashCode=" + hashCode
                + ", transformations=" + transformations + ", options=" + options + '}';
    }
}
