package unnamed;

/**
 * The app's encoded built-in strings (keys) are not decoded in this tree: decode returns null, so
 * whatever needs such a key (purchase signature check, subscription keys) treats it as absent and
 * refuses.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded, String key) {
        return null;
    }
}
