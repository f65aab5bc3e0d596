package unnamed;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Options;

import java.util.Collections;
import java.util.List;

public interface ModelLoader2 {
    /**
     * Holds the source key, the alternate keys and the fetcher for a model.
     */
    class LoadData {
        public final DigestableKey sourceKey;
        public final List alternateKeys;
        public final RequestTask fetcher;

        /**
         * With no alternates given, the alternate keys are the shared immutable empty list.
         */
        public LoadData(DigestableKey sourceKey, RequestTask fetcher) {
            this(sourceKey, Collections.<DigestableKey>emptyList(), fetcher);
        }

        public LoadData(DigestableKey sourceKey, List alternateKeys,
                        RequestTask fetcher) {
            this.sourceKey = Preconditions.checkNotNull(sourceKey);
            this.alternateKeys = Preconditions.checkNotNull(alternateKeys);
            this.fetcher = Preconditions.checkNotNull(fetcher);
        }
    }

    /**
     * Builds the {@link LoadData} for the given model, size and options.
     */
    LoadData load(Object model, int width, int height, Options options);

    /**
     * Returns true if this loader can handle the given model.
     */
    boolean canHandle(Object model);

}
