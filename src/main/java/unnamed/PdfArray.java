package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A PDF array. getItem follows indirect references; getAt and the iterator give entries as stored. */
public class PdfArray extends CosBase implements Iterable<CosBase> {
    public final List<CosBase> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public CosBase getAt(int i) {
        return items.get(i);
    }

    public CosBase getItem(int i) {
        return resolve(items.get(i));
    }

    public void add(CosBase item) {
        items.add(item);
    }

    /** The entry as text: a string's value or a number's digits; null for other kinds. */
    public String getString(int i) {
        CosBase v = getItem(i);
        if (v instanceof PdfString) return ((PdfString) v).getValue();
        if (v instanceof PdfInteger) return String.valueOf(((PdfInteger) v).getValue());
        if (v instanceof PdfNumber) return String.valueOf(((PdfNumber) v).getValue());
        return null;
    }

    public float getFloat(int i) {
        CosBase v = getItem(i);
        if (v instanceof PdfInteger) return ((PdfInteger) v).getValue();
        return v instanceof PdfNumber ? ((PdfNumber) v).floatValue() : 0f;
    }

    @Override
    public Iterator<CosBase> iterator() {
        return items.iterator();
    }
}
