package unnamed;

/**
 * Helpers on waypoint attachments.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    /**
     * A key-value attachment is stored as "key ↣ value" (" -> " is read too). Returns {key, value};
     * text without a separator is the key with an empty value.
     */
    public static String[] splitKeyValue(MediaOpener item) {
        String s = item.getPath() == null ? "" : item.getPath();
        String sep = s.contains(" ↣ ") ? " ↣ " : " -> ";
        int i = s.indexOf(sep);
        if (i < 0) return new String[]{s.trim(), ""};
        return new String[]{s.substring(0, i).trim(), s.substring(i + sep.length()).trim()};
    }
}
