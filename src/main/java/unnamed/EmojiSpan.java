/*
 * Text span that sizes an emoji to the text around it. getSize scales the metadata's width and
 * height so the emoji is as tall as the paint's ascent-to-descent span, then stores the results
 * for later use.
 */
package unnamed;
import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiMetadata;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public abstract class EmojiSpan extends ReplacementSpan {

    public final EmojiMetadata metadata;
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    /**
     * Width and height stay -1 until getSize has run, and both are truncated to short.
     */
    public short width = -1;
    public short height = -1;
    public float scale = 1.0f;

    /**
     * Creates an EmojiSpan, given an EmojiMetadata
     */
    public EmojiSpan(EmojiMetadata metadata) {
        Preconditions.checkNotNull(metadata, "metadata cannot be null");
        this.metadata = metadata;
    }

    public final EmojiMetadata getMetadata() {
        return metadata;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        paint.getFontMetricsInt(fontMetrics);

        // Example: ascent -30 and descent 10 give 40; with metadata height 80 and width 100, scale
        // is 0.5, so height is 40 and width is 50.
        final float textHeight = Math.abs(fontMetrics.descent - fontMetrics.ascent) * 1.0f;
        scale = textHeight / metadata.getHeight();

        height = (short) (metadata.getHeight() * scale);
        width = (short) (metadata.getWidth() * scale);

        // Copying the paint's metrics into fm keeps the line height equal to the text's, so the
        // emoji doesn't make the line taller.
        if (fm != null) {
            fm.ascent = fontMetrics.ascent;
            fm.descent = fontMetrics.descent;
            fm.top = fontMetrics.top;
            fm.bottom = fontMetrics.bottom;
        }

        return width;
    }

}
