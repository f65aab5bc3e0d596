/*
 * Wraps a Spannable and forwards every read to it, while the two span-changing calls, setSpan and
 * removeSpan, first run ensureCompatible, which may swap the delegate for a SpannableString copy.
 * Both constructors set the delegate, and the CharSequence one copies the text into a new
 * SpannableString straight away. The checker classes decide which sequences get copied, and
 * createChecker picks one by platform version. StreamCompat routes chars and codePoints to the
 * default CharSequence stream methods.
 */
package unnamed;

import androidx.core.text.PrecomputedTextCompat;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.stream.IntStream;

public class CompatSpannable implements Spannable {
    public boolean converted = false;
    /**
     * Replaced at most once, by ensureCompatible, so a caller still holding an earlier result of
     * getDelegate keeps the old object after a span change.
     */
    public Spannable delegate;

    public CompatSpannable(Spannable base) {
        this.delegate = base;
    }

    public CompatSpannable(CharSequence text) {
        this.delegate = new SpannableString(text);
    }

    public static LegacyChecker createChecker() {
        // PrecomputedText exists only from API 28, so older versions check for PrecomputedTextCompat alone.
        return Build.VERSION.SDK_INT < 28 ? new LegacyChecker() : new PrecomputedChecker();
    }

    // Copies the wrapped text once before the first span change if it cannot be modified in place
    public final void ensureCompatible() {
        Spannable current = delegate;
        // The copy happens at most once. converted is set even when no copy was needed, so later
        // span edits go straight to the delegate. Only PrecomputedTextCompat, or PrecomputedText on API 28+,
        // is copied.
        if (!this.converted && createChecker().isSupportedSequence(current)) {
            delegate = new SpannableString(current);
        }

        this.converted = true;
    }

    /**
     * Can still return the original precomputed text if no span has been changed yet.
     */
    public Spannable getDelegate() {
        return this.delegate;
    }

    public char charAt(int index) {
        return this.delegate.charAt(index);
    }

    public IntStream chars() {
        return StreamCompat.charsOf(this.delegate);
    }

    public IntStream codePoints() {
        return StreamCompat.codePointsOf(this.delegate);
    }

    public int getSpanEnd(Object tag) {
        return this.delegate.getSpanEnd(tag);
    }

    public int getSpanFlags(Object tag) {
        return this.delegate.getSpanFlags(tag);
    }

    public int getSpanStart(Object tag) {
        return this.delegate.getSpanStart(tag);
    }

    public Object[] getSpans(int start, int end, Class type) {
        return this.delegate.getSpans(start, end, type);
    }

    public int length() {
        return this.delegate.length();
    }

    public int nextSpanTransition(int start, int limit, Class type) {
        return this.delegate.nextSpanTransition(start, limit, type);
    }

    /**
     * Runs the same conversion step as setSpan, so both changes act on the possibly copied
     * delegate.
     */
    public void removeSpan(Object what) {
        ensureCompatible();
        this.delegate.removeSpan(what);
    }

    public void setSpan(Object what, int start, int end, int flags) {
        ensureCompatible();
        this.delegate.setSpan(what, start, end, flags);
    }

    public CharSequence subSequence(int start, int end) {
        return this.delegate.subSequence(start, end);
    }

    public String toString() {
        return this.delegate.toString();
    }

    public abstract static class StreamCompat {
        public static IntStream charsOf(CharSequence seq) {
            return seq.chars();
        }

        public static IntStream codePointsOf(CharSequence seq) {
            return seq.codePoints();
        }
    }

    public static class LegacyChecker {
        public LegacyChecker() {
        }

        public boolean isSupportedSequence(CharSequence seq) {
            // True only for PrecomputedTextCompat instances, so every other sequence is edited in
            // place.
            return seq instanceof PrecomputedTextCompat;
        }
    }

    public static class PrecomputedChecker extends LegacyChecker {
        public PrecomputedChecker() {
        }

        public boolean isSupportedSequence(CharSequence seq) {
            // Adds the platform PrecomputedText check and falls back to the compat check.
            return seq instanceof PrecomputedText || super.isSupportedSequence(seq);
        }
    }
}
