/*
 * Expands PackBits run-length data from the input into the output until the stream ends or a 128
 * header appears. A truncated run also ends decoding, and every exit returns a ConfigHolder built
 * from params.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public final class PackBitsDecoder extends BaseFilter {
    /**
     * SneakyThrows lets IOExceptions from the streams propagate without a throws clause.
     */
    @Override
    @SneakyThrows
    public ConfigHolder decode(InputStream input, OutputStream output, PdfDictionary params, int param) {
        // 128 bytes fit the longest literal run, which comes from header 127.
        byte[] buffer = new byte[128];

        while (true) {
            int header = input.read();
            // end of stream or end-of-data marker
            if (header == -1 || header == 128) {
                return new ConfigHolder(params);
            }
            if (header <= 127) {
                // literal run: copy the next header + 1 bytes
                int remaining = header + 1;
                int count;
                for (; remaining > 0; remaining -= count) {
                    count = input.read(buffer, 0, remaining);
                    if (count == -1) {
                        return new ConfigHolder(params);
                    }
                    output.write(buffer, 0, count);
                }
                continue;
            }
            // repeated run: write the next byte 257 - header times
            int value = input.read();
            if (value == -1) {
                return new ConfigHolder(params);
            }
            for (int i = 0; i < 257 - header; i++) {
                output.write(value);
            }
        }
    }
}
