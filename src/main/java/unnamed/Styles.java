package unnamed;

/**
 * The styles an Option may take.
 */
public final class Styles {
    public static final Style DEFAULT = new Style();
}
