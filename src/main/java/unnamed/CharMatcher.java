/*
 * Decides whether a character sequence matches at two int positions.
 */
package unnamed;

public interface CharMatcher {
    boolean matches(CharSequence charSequence, int i, int i2);
}
