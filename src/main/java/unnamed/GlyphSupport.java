/*
 * Answers whether a Paint can draw a given string by forwarding to Paint.hasGlyph through the
 * nested GlyphApi class.
 */
package unnamed;

import android.graphics.Paint;

public abstract class GlyphSupport {

    public static final ThreadLocal<String> threadCache = new ThreadLocal<>();

    public static boolean hasGlyph(Paint paint, String glyphString) {
        return GlyphApi.hasGlyph(paint, glyphString);
    }

    public static abstract class GlyphApi {
        public static boolean hasGlyph(final Paint paint, final String glyphString) {
            return paint.hasGlyph(glyphString);
        }
    }
}
