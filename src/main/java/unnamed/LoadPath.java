/*
 * Decodes data into a resource by trying a fixed list of decoders in order and returning the first
 * non-null result. load borrows an exception list from the pool and passes it to tryDecodePaths,
 * which collects each decoder's GlideException; the list is always returned to the pool in
 * finally. If no decoder succeeds, a GlideException is thrown whose message names the data,
 * resource and transcode classes and which carries a copy of the collected causes.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadPath {
    public final Class dataClass;
    public final String failureMessage;
    public final List decodePaths;
    public final Supplier listPool;

    public LoadPath(Class dataClass,
                    Class resourceClass,
                    Class transcodeClass,
                    List decodePaths,
                    Supplier listPool) {
        this.dataClass = dataClass;
        this.listPool = listPool;
        // An empty decoder list is rejected at construction, so tryDecodePaths always has at least
        // one path to try.
        this.decodePaths = Preconditions.checkNotEmpty(decodePaths);
        this.failureMessage =
                "Failed LoadPath{"
                        + dataClass.getSimpleName()
                        + "->"
                        + resourceClass.getSimpleName()
                        + "->"
                        + transcodeClass.getSimpleName()
                        + "}";
    }

    public Resource load(
            DataRewinder rewinder,
            Options options,
            int width,
            int height,
            ResourceDecoder.Callback decodeCallback)
            throws GlideException {
        // The pooled list must be non-null, and it is put back even when decoding throws.
        List throwables = (List) Preconditions.checkNotNull(listPool.get());
        try {
            return tryDecodePaths(rewinder, options, width, height, decodeCallback, throwables);
        } finally {
            listPool.put(throwables);
        }
    }

    public final Resource tryDecodePaths(
            DataRewinder rewinder,
            Options options,
            int width,
            int height,
            ResourceDecoder.Callback decodeCallback,
            List exceptions)
            throws GlideException {
        Resource result = null;
        // A decoder that throws is recorded and the next one is tried; a decoder that returns null
        // is skipped without recording anything.
        for (int i = 0, size = decodePaths.size(); i < size; i++) {
            ResourceDecoder path = (ResourceDecoder) decodePaths.get(i);
            try {
                result = path.decode(rewinder, width, height, options, decodeCallback);
            } catch (GlideException e) {
                exceptions.add(e);
            }
            if (result != null) {
                break;
            }
        }

        if (result == null) {
            // The causes are copied because the original list goes back to the pool in load and
            // can be reused afterwards.
            throw new GlideException(failureMessage, new ArrayList(exceptions));
        }

        return result;
    }

    @Override
    public String toString() {
        return "LoadPath{" + "decodePaths=" + Arrays.toString(decodePaths.toArray()) + '}';
    }


}
