package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A PDF dictionary. getItem follows indirect references; getValues and entrySet give entries as stored. */
public class PdfDictionary extends CosBase {
    public final Map<PdfName, CosBase> items = new LinkedHashMap<>();

    public CosBase getItem(PdfName key) {
        return resolve(items.get(key));
    }

    public CosBase getItem(String key) {
        return getItem(PdfName.of(key));
    }

    public void setItem(PdfName key, CosBase value) {
        if (value == null) items.remove(key);
        else items.put(key, value);
    }

    public Collection<CosBase> getValues() {
        return items.values();
    }

    /** Entries of PdfName to CosBase. */
    public Set entrySet() {
        return items.entrySet();
    }

    /** The integer under key, or def when it is missing or no integer. */
    public int getInt(PdfName key, int def) {
        CosBase v = getItem(key);
        return v instanceof PdfInteger ? ((PdfInteger) v).intValue() : def;
    }
}
