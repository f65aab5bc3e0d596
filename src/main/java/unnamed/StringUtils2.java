package unnamed;

import android.text.InputFilter;
import android.util.Patterns;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers: e-mail check, names safe to use as file names, and search words.
 */
public final class StringUtils2 {
    /** Characters that file systems reject in a name. */
    private static final String FORBIDDEN = "\\/:*?\"<>|";

    private StringUtils2() {
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Replaces the characters a file name cannot hold with '_' and trims the ends.
     */
    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(FORBIDDEN.indexOf(c) >= 0 || c < ' ' ? '_' : c);
        }
        return sb.toString().trim();
    }

    /**
     * An input filter that drops, as they are typed, the characters a file name cannot hold.
     */
    public static InputFilter nameFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (FORBIDDEN.indexOf(c) >= 0 || c < ' ') {
                    if (kept == null) {
                        kept = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (kept != null) {
                    kept.append(c);
                }
            }
            // null keeps the input as typed.
            return kept;
        };
    }

    public static InputFilter getNameFilter() {
        return nameFilter();
    }

    /**
     * Splits a search text into words, lower case and without accents, so "Café  Río" gives
     * [cafe, rio]. A null or blank text gives an empty list.
     */
    public static ArrayList<String> normalize(String text) {
        ArrayList<String> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        for (String w : plain.trim().split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    public static List<String> toList(String text) {
        return normalize(text);
    }
}
