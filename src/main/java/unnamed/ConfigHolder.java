/*
 * Holds one PdfDictionary; INSTANCE is a shared holder around a default-constructed dictionary.
 */
package unnamed;

public final class ConfigHolder {
    public final PdfDictionary delegate;

    public static final ConfigHolder INSTANCE = new ConfigHolder(new PdfDictionary());

    public ConfigHolder(PdfDictionary delegate) {
        this.delegate = delegate;
    }

    public PdfDictionary getDelegate() {
        return delegate;
    }
}
