package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** A PDF stream: its dictionary and the raw bytes between "stream" and "endstream". */
public class PdfStream extends PdfDictionary {
    public final byte[] data;

    public PdfStream(PdfDictionary dict, byte[] data) {
        items.putAll(dict.items);
        this.data = data;
    }

    /** The bytes with a FlateDecode filter undone; other filters leave the raw bytes. */
    public byte[] getDecoded() {
        CosBase filter = getItem(PdfName.FILTER);
        if (filter instanceof PdfArray && ((PdfArray) filter).size() > 0) filter = ((PdfArray) filter).getItem(0);
        if (filter != PdfName.FLATE_DECODE) return data;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // keep what was inflated before the damage
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
