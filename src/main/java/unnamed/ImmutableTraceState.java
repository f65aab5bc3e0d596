/*
 * Wraps one required list as a TraceState value; the constructor rejects null, equality compares
 * the list with any TraceState's asList() result, and the hash comes from the list alone.
 */
package unnamed;

import java.util.List;

/**
 * Immutable holder of one non-null list. It equals any TraceState whose asList() list is equal.
 */
public final class ImmutableTraceState extends TraceState {
  public final List entries;

  public ImmutableTraceState(List entries) {
    if (entries == null) {
      throw new NullPointerException("Null entries");
    }
    this.entries = entries;
  }

  @java.lang.Override
  public List asList() {
    return entries;
  }

  @java.lang.Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TraceState) {
      TraceState that = (TraceState) o;
      return this.entries.equals(that.asList());
    }
    return false;
  }

  @java.lang.Override
  public int hashCode() {
    // Starts at 1, multiplies by 1000003 and XORs the list hash, so equal lists give equal hashes;
    // an empty list (hash 1) gives 1000003 ^ 1 = 1000002.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= entries.hashCode();
    return h$;
  }

  @java.lang.Override
  public String toString() {
    return "Tracestate{"
        + "entries=" + entries
        + "}";
  }
}
