package unnamed;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects span names.
 */
public abstract class SpanNameStore {

    /**
     * Keeps names in a set, so duplicates collapse into one.
     */
    public static final class SpanNameCollector extends SpanNameStore {

        /**
         * Shared instance with no latency or error counts.
         */
        public static final SampleCounts EMPTY =
                SampleCounts.create(Collections.emptyMap(), Collections.emptyMap());

        public final Set<String> spanNames = new HashSet<>();

        @Override
        public void addSpanNames(Collection<String> spanNames) {
            // A null collection is rejected; null elements inside it are not checked.
            Preconditions.checkNotNull(spanNames, "spanNames");
            // Locks on the set itself, so any reader of spanNames must synchronize on it too.
            synchronized (this.spanNames) {
                this.spanNames.addAll(spanNames);
            }
        }

        public SpanNameCollector() {
        }
    }

    /**
     * Adds all given span names.
     *
     * @param spanNames the names of the spans.
     */
    public abstract void addSpanNames(Collection<String> spanNames);

    /**
     * Creates a new {@code SpanNameStore} that collects the span names.
     *
     * @return a new {@code SpanNameStore}.
     */
    public static SpanNameStore create() {
        return new SpanNameCollector();
    }

    /**
     * Holder for the numbers of sampled spans.
     *
     * <p>This describes the number of spans that were sampled for latency and for errors.
     */
    public abstract static class SampleCounts {

        /**
         * Creates a new {@code SampleCounts} from unmodifiable copies of the given maps.
         *
         * @param latencyCounts the numbers of latency sampled spans.
         * @param errorCounts   the numbers of error sampled spans.
         * @return a new {@code SampleCounts}.
         */
        public static SampleCounts create(Map latencyCounts, Map errorCounts) {
            // Copies both maps, so later changes to the arguments are not seen. A null map fails
            // naming which argument it was.
            return new SampleCountsImpl(
                    Collections.unmodifiableMap(new HashMap<>(
                            Preconditions.checkNotNull(latencyCounts, "numbersOfLatencySampledSpans"))),
                    Collections.unmodifiableMap(new HashMap<>(
                            Preconditions.checkNotNull(errorCounts, "numbersOfErrorSampledSpans"))));
        }

        /**
         * Returns the latency sample counts.
         *
         * @return the latency sample counts.
         */
        public abstract Map latencyCounts();

        /**
         * Returns the error sample counts.
         *
         * @return the error sample counts.
         */
        public abstract Map errorCounts();
    }
}
