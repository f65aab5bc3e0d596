package unnamed;

import java.nio.charset.StandardCharsets;

/** A PDF string; text with a UTF-16 byte order mark is read as UTF-16BE, other text as Latin-1. */
public class PdfString extends CosBase {
    public final byte[] bytes;

    public PdfString(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getValue() {
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
