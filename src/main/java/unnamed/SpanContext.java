package unnamed;

import io.opencensus.trace.SpanId;
import io.opencensus.trace.TraceId;
import io.opencensus.trace.TraceOptions;

import java.util.Arrays;

/** Immutable representation of the trace ID, span ID, trace options and trace state of a span. */
public final class SpanContext {
  /**
   * Built with nothing added. It serves as the trace state of INVALID.
   */
  public static final TraceState DEFAULT_TRACE_OPTIONS = TraceState.builder().build();
  public static final SpanContext INVALID =
      new SpanContext(TraceId.INVALID, SpanId.INVALID, TraceOptions.DEFAULT, DEFAULT_TRACE_OPTIONS);



  public final TraceId traceId;
  public final SpanId spanId;
  public final TraceOptions traceOptions;
  public final TraceState traceState;

  /** Base constructor that bypasses validation of identifiers. **/
  public SpanContext(TraceId traceId, SpanId spanId, TraceOptions traceOptions, TraceState traceState) {
    // Arguments are stored as given, without checks.
    this.traceId = traceId;
    this.spanId = spanId;
    this.traceOptions = traceOptions;
    this.traceState = traceState;
  }

  /**
   * The span ID associated with this {@code Span}.
   *
   * @return the span ID of the SpanContext
   */
  public SpanId getSpanId() {
    return spanId;
  }

  /**
   * The trace ID associated with this {@code Span}.
   *
   * @return the trace ID of the SpanContext
   */
  public TraceId getTraceId() {
    return traceId;
  }

  /**
   * The trace options associated with this {@code Span}.
   *
   * @return the trace options of the SpanContext
   */
  public TraceOptions getTraceOptions() {
    return traceOptions;
  }



  /**
   * Returns true if current object is equal to the given object.
   *
   * @param obj Object to compare this with.
   * @return true if the current object is equal to the provided object.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SpanContext)) {
      return false;
    }
    SpanContext that = (SpanContext) obj;
    // traceState is left out, so contexts that differ only in trace state are equal. A null
    // traceId, spanId or traceOptions on this side throws NullPointerException.
    return (this.traceId.equals(that.traceId))
        && (this.spanId.equals(that.spanId))
        && (this.traceOptions.equals(that.traceOptions));
  }

  /**
   * Returns the hash code of this object.
   *
   * @return the hash code of this object.
   */
  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, keeping equal contexts on equal hash codes.
    return Arrays.hashCode(
        new Object[] {traceId, spanId, traceOptions});
  }

  /**
   * Returns the string representation of the SpanContext.
   *
   * @return the string representation of the SpanContext.
   */
  @Override
  public String toString() {
    // traceState is not printed.
    return "SpanContext{"
        + "traceId="
        + traceId
        + ", "
        + "spanId="
        + spanId
        + ", "
        + "traceOptions="
        + traceOptions
        + "}";
  }
}
