/*
 * Pulls compressed bytes from a BufferedSource, inflates them with a java.util.zip Inflater and
 * appends the output to a BufferSink. read retries inflateInto until it produces bytes, the stream
 * ends or the source runs dry. Each attempt hands the source's head segment to the inflater
 * through refillInput and, after inflating, skips the consumed part through releaseInput, with
 * pendingBytes carrying the count between the two calls. close ends the inflater and closes the
 * source, and does nothing on a second call.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterSource implements Source {
  public final BufferedSource source;
  public final Inflater inflater;

  /**
   * Number of bytes handed to the inflater with Inflater.setInput() that have not yet been
   * skipped in the source.
   */
  public int pendingBytes;

  public boolean closed;

  public InflaterSource(BufferedSource source, Inflater inflater) {

    Preconditions.checkParameterNotNull(source, "source");
    Preconditions.checkParameterNotNull(inflater, "inflater");
    this.source = source;
    this.inflater = inflater;
  }

  /**
   * A zero result means more input is needed unless the inflater has finished or wants a
   * dictionary, which are both reported as end of stream (-1). Any exception, checked or not, is
   * rethrown unchecked via sneakyThrow.
   */
  @Override
  public long read(BufferSink _sink, long byteCount) {
    try {
      Preconditions.checkParameterNotNull(_sink, "sink");
      while(true) {
        long result = inflateInto(_sink, byteCount);
        if(result > 0L) {
          return result;
        }

        if(this.inflater.finished() || this.inflater.needsDictionary()) {
          return -1L;
        }

        if(this.source.exhausted()) {
          throw new EOFException("source exhausted prematurely");
        }


      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final long inflateInto(BufferSink sink, long byteCount) throws IOException {
    Preconditions.checkParameterNotNull(sink, "sink");
    if(!(byteCount >= 0L)) {
      String message = Preconditions.messageOf("byteCount < 0: ", byteCount);
      throw new IllegalArgumentException(message.toString());
    } else if(this.closed) {
      throw new IllegalStateException("closed");
    } else if(byteCount == 0L) {
      return 0L;
    } else {
      try {
        Segment tail = sink.writableSegment(1);
        // Output is capped to the free space in the tail segment: with limit 8000, at most 192
        // bytes fit in the 8192-byte segment.
        int maxToCopy = (int) Math.min(byteCount, 8192 - tail.limit);
        this.refillInput();
        int bytesInflated = this.inflater.inflate(tail.data, tail.limit, maxToCopy);
        this.releaseInput();
        if(bytesInflated > 0) {
          tail.limit += bytesInflated;
          sink.setSize(sink.size() + (long) bytesInflated);
          return (long)bytesInflated;
        } else {
          // A tail segment left empty is popped and recycled, so the sink keeps no empty segment.
          if(tail.pos == tail.limit) {
            sink.head = tail.pop();
            SegmentPool.recycle(tail);
          }

          return 0L;
        }
      } catch (DataFormatException e) {
        throw new IOException(e);
      }
    }
  }

  /** Returns true if the inflater needs input but the source is exhausted. */
  public final boolean refillInput() {
    if(!this.inflater.needsInput()) {
      return false;
    } else if(this.source.exhausted()) {
      return true;
    } else {
      Segment head = this.source.getBuffer().head;
      Preconditions.checkNotNull(head);
      this.pendingBytes = head.limit - head.pos;
      this.inflater.setInput(head.data, head.pos, this.pendingBytes);
      return false;
    }
  }

  public final void releaseInput() {
    if(this.pendingBytes != 0) {
      // Only the bytes the inflater consumed are skipped: with 100 pending and 30 remaining, 70
      // are skipped and 30 stay pending for the next call.
      int toRelease = this.pendingBytes - this.inflater.getRemaining();
      this.pendingBytes -= toRelease;
      this.source.skip((long)toRelease);
    }
  }

  @Override
  public Timeout timeout() {
    return this.source.timeout();
  }

  @Override
  public void close() {
    if (!closed) {
      inflater.end();
      closed = true;
      source.close();
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
