/*
 * Buffers output and, for text, holds back each chunk's trailing CR, LF or CR LF until the next
 * write or a flush decides what to emit. The first large write decides whether the data is text.
 * Binary data passes through untouched.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LineEndingOutputStream extends BufferedOutputStream {

    public boolean pendingCr = false;
    public boolean pendingLf = false;
    public int bytesWritten = 0;
    public boolean textMode = true;

    public LineEndingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void flush() throws IOException {
        // On flush, a held lone CR is written out, but a held LF or CR LF pair is dropped.
        if (pendingCr && !pendingLf) {
            super.write((int) '\r');
            bytesWritten++;
        }
        pendingCr = false;
        pendingLf = false;
        super.flush();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Sniffs only while nothing has been passed on and the write exceeds 10 bytes. Each of the
        // first 10 bytes must be a tab, LF, CR or 32 and up. Java bytes are signed, so any byte
        // above 127 counts as binary.
        if (bytesWritten == 0 && count > 10) {
            textMode = true;
            for (int i = 0; i < 10; ++i) {
                if (buffer[offset + i] >= 9 && (buffer[offset + i] <= 10 || buffer[offset + i] >= 32 || buffer[offset + i] == 13))
                    continue;
                textMode = false;
                break;
            }
        }
        if (textMode) {
            if (pendingCr) {
                // A single LF written right after a held CR is held together with it. Any other
                // write releases the CR first.
                if (pendingLf || count != 1 || buffer[offset] != 10) {
                    super.write((int) '\r');
                    bytesWritten++;
                    pendingCr = false;
                } else {
                    pendingLf = true;
                    return;
                }
            }
            if (pendingLf) {
                super.write((int) '\n');
                bytesWritten++;
                pendingLf = false;
            }
            if (count > 0) {
                if (buffer[offset + count - 1] == 13) {
                    pendingCr = true;
                    --count;
                } else if (buffer[offset + count - 1] == 10) {
                    pendingLf = true;
                    --count;
                    if (count > 0 && buffer[offset + count - 1] == 13) {
                        pendingCr = true;
                        --count;
                    }
                }
            }
        }
        super.write(buffer, offset, count);
        bytesWritten += count;
    }
}
