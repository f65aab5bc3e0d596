/*
 * Holds two count maps and makes them behave as a value: equals compares both maps by content, and
 * hashCode combines both map hashes, so equal instances hash alike.
 */
package unnamed;

import java.util.Map;

/**
 * The value SpanNameStore.SampleCounts.create returns: the two count maps, compared by value.
 */
final class SampleCountsImpl extends SpanNameStore.SampleCounts {
    private final Map latencyCounts;
    private final Map errorCounts;

    SampleCountsImpl(Map latencyCounts, Map errorCounts) {
        this.latencyCounts = latencyCounts;
        this.errorCounts = errorCounts;
    }

    @Override
    public Map latencyCounts() {
        return latencyCounts;
    }

    @Override
    public Map errorCounts() {
        return errorCounts;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Reads the other side through the SampleCounts accessors, so any implementation with
        // equal maps compares equal.
        if (!(o instanceof SpanNameStore.SampleCounts)) return false;
        SpanNameStore.SampleCounts that = (SpanNameStore.SampleCounts) o;
        return latencyCounts.equals(that.latencyCounts()) && errorCounts.equals(that.errorCounts());
    }

    @Override
    public int hashCode() {
        // The multiply before XOR usually makes swapped maps hash differently: hashes 1 and 2 give
        // 1000003^2 = 1000001, but 2 and 1 give 2000006^1 = 2000007.
        return (latencyCounts.hashCode() * 1000003) ^ errorCounts.hashCode();
    }

    @Override
    public String toString() {
        return "SampleCounts{latencyCounts=" + latencyCounts + ", errorCounts=" + errorCounts + "}";
    }
}
