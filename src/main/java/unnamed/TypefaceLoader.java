/*
 * Builds Typeface objects and picks the closest font variant for a requested style. Stream and
 * resource fonts are copied into a temporary file, loaded with Typeface.createFromFile, and the
 * file is deleted whether or not loading succeeds. Selection scores every candidate by weight
 * distance and italic mismatch through a FontScorer, so one routine serves any font type.
 * Subclasses supply the two abstract factory methods.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TypefaceLoader {
    public ConcurrentHashMap fontCache = new ConcurrentHashMap();

    public abstract Typeface createFromResourceSpec(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry spec, Resources resources, int style);

    public abstract Typeface createFromFontFiles(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] files, int style);

    public static Object selectBestFont(Object[] fonts, int weight, TypefaceLoader.FontScorer scorer) {
        // Bit 0 of the style requests bold (weight 700 instead of 400) and bit 1 requests italic,
        // as in the Typeface style constants.
        return findBestFont(fonts, (weight & 1) == 0 ? 400 : 700, (weight & 2) != 0, scorer);
    }

    /**
     * The lowest score wins, and on a tie the earlier font stays. An empty array returns null.
     * Example: asking for 700 italic, a 400 italic font scores 600 and a 700 upright font scores
     * 1, so the upright bold is chosen.
     */
    public static Object findBestFont(Object[] fonts, int targetWeight, boolean italic, TypefaceLoader.FontScorer scorer) {
        Object best = null;
        int bestScore = Integer.MAX_VALUE;

        for (Object font : fonts) {
            // weight distance counts double, a style mismatch adds one
            int score = Math.abs(scorer.getWeight(font) - targetWeight) * 2;
            score += scorer.isItalic(font) == italic ? 0 : 1;
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }

        return best;
    }

    /**
     * Returns null when no temporary file can be made, when writing fails, or when loading throws
     * a RuntimeException. The finally block deletes the file on each of these paths once the
     * Typeface has been read.
     */
    public Typeface createFromStream(Context ctx, InputStream in) {
        File tmp = FontFileUtils.createTempFile(ctx);
        if (tmp == null) {
            return null;
        } else {
            Typeface typeface;
            try {
                if (FontFileUtils.writeStream(tmp, in)) {
                    typeface = Typeface.createFromFile(tmp.getPath());
                    return typeface;
                }

                typeface = null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                tmp.delete();
            }

            return typeface;
        }
    }

    /**
     * Same temp-file route as createFromStream, but copies the resource with the given id.
     */
    public Typeface createFromResources(Context ctx, Resources res, int resId, String assetName, int style) {
        File tmp = FontFileUtils.createTempFile(ctx);
        if (tmp == null) {
            return null;
        } else {
            Typeface typeface;
            try {
                if (FontFileUtils.copyResourceToFile(tmp, res, resId)) {
                    typeface = Typeface.createFromFile(tmp.getPath());
                    return typeface;
                }

                typeface = null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                tmp.delete();
            }

            return typeface;
        }
    }

    /**
     * Adapts FontInfo entries to the scorer, so the result is always one of the given files, or
     * null for an empty array.
     */
    public FontsContractCompat.FontInfo selectFont(FontsContractCompat.FontInfo[] files, int weight) {
        return (FontsContractCompat.FontInfo) selectBestFont(files, weight, new FontScorer() {
            @Override
            public int getWeight(Object font) {
                return ((FontsContractCompat.FontInfo) font).getWeight();
            }

            @Override
            public boolean isItalic(Object font) {
                return ((FontsContractCompat.FontInfo) font).isItalic();
            }
        });
    }

    public interface FontScorer {
        int getWeight(Object font);

        boolean isItalic(Object font);
    }
}
