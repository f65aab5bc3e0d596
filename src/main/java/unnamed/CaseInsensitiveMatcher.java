package unnamed;

/**
 * Character comparison with optional case folding.
 */
public abstract class CaseInsensitiveMatcher {

    /**
     * True if {@code c1} equals {@code c2}, ignoring case when {@code ignoreCase} is set.
     */
    public static final boolean charsEqual(char c1, char c2, boolean ignoreCase) {
        // Identical chars match at once. Comparison is per char, so a surrogate pair is compared
        // unit by unit.
        if (c1 == c2) {
            return true; // exact match (same binary value)
        }
        if (ignoreCase) {
            // If characters don't match but case may be ignored,
            // try converting both characters to uppercase.
            char u1 = Character.toUpperCase(c1);
            char u2 = Character.toUpperCase(c2);
            if (u1 == u2) {
                return true; //matched
            }
            // Otherwise compare the lowercase forms of the uppercased characters.
            if (Character.toLowerCase(u1) == Character.toLowerCase(u2)) {
                return true; //matched
            }
        }
        return false;
    }

}
