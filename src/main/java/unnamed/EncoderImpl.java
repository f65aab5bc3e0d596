package unnamed;

import android.graphics.Paint;

/** The Android Paint behind an Encoder (AndroidCanvasRenderer draws text with it), anti-aliased. */
public class EncoderImpl implements Encoder {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
