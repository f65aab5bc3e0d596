package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  An OutputStream that tracks how many bytes are written to it.
 */
public class LengthTrackingOutputStream extends OutputStream
{
    public CosBase lengthSource = null;
    public long bytesWritten = 0;
    public final ByteOutput target;
    public final long startLength;

    /**
     * Constructor.
     *
     * @param out The ByteOutput to wrap.
     */
    public LengthTrackingOutputStream( ByteOutput out )
    {
        target = out;
        // startLength is the target's length at construction; writes begin there, after any
        // existing content.
        startLength = out.length();
    }

    /**
     * Get the length of the stream.
     *
     * @return The length of the stream.
     */
    public long getLength()
    {
        long length = -1;
        if (lengthSource instanceof PdfReal) {
            // A length object, either direct or behind a CosObject reference, wins over the byte
            // count; intValue drops any fraction. Anything else, including null, falls back to
            // bytesWritten.
            length = ((PdfReal)lengthSource).intValue();
        } else if (lengthSource instanceof CosObject 
                && ((CosObject)lengthSource).getObject() instanceof PdfReal) {
          length = ((PdfReal)((CosObject)lengthSource).getObject()).intValue();
        }
        // A stored length of exactly -1 is also treated as unknown and replaced by bytesWritten.
        if (length==-1) {
            // no known length, fall back to the bytes written so far
            length = bytesWritten;
        }

        return length;
    }

    /**
     * Get the number of bytes that this output stream has written.
     *
     * @return The number of bytes that this stream has written.
     */
    public long getBytesWritten()
    {
        return bytesWritten;
    }

    /**
     * Get the starting length of the stream.
     *
     * @return The start of the stream where the tracking begins.
     */
    public long getStartLength()
    {
        return startLength;
    }

    /**
     * This will set the length stream that can be used to hold the length of the stream in the future.
     *
     * @param length The stream that holds the future length.
     */
    public void setLengthSource(CosBase length)
    {
        lengthSource = length;
    }

    @Override
    public void write( byte[] b, int offset, int len ) throws IOException
    {
        // Seeking before each write places data at startLength + bytesWritten even if the target's
        // position moved between writes.
        target.seek(startLength + bytesWritten);
        bytesWritten += len;
        target.write( b, offset, len );
    }

    @Override
    public void write( int b ) throws IOException
    {
        target.seek(startLength + bytesWritten);
        bytesWritten++;
        target.write( b );
    }
}
