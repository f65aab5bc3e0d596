package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Forwards emoji handling for a TextView to EmojiHelper.
 */
public class EmojiTextViewHelper {
    public final TextView textView;
    public final EmojiHelper emojiHelper;

    public EmojiTextViewHelper(TextView textView) {
        this.textView = textView;
        emojiHelper = new EmojiHelper(textView, false);
    }

    /**
     * emojiCompatEnabled defaults to true when the attribute is absent. The TypedArray is recycled
     * even if reading it throws.
     */
    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        boolean emojiEnabled = true;
        final Context context = textView.getContext();
        final TypedArray array = context.obtainStyledAttributes(attrs, AttrIds2.AppCompatTextView, defStyleAttr, 0);
        try {
            if (array.hasValue(AttrIds2.AppCompatTextView_emojiCompatEnabled)) {
                emojiEnabled = array.getBoolean(AttrIds2.AppCompatTextView_emojiCompatEnabled, true);
            }
        } finally {
            array.recycle();
        }

        updateEnabled(emojiEnabled);
    }

    public void setEnabled(boolean enabled) {
        emojiHelper.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return emojiHelper.isEnabled();
    }

    public InputFilter[] getFilters(final InputFilter[] filters) {
        return emojiHelper.getFilters(filters);
    }

    public void updateEnabled(boolean enabled) {
        emojiHelper.updateEnabled(enabled);
    }

    public TransformationMethod wrapTransformation(
            final TransformationMethod transformationMethod) {
        return emojiHelper.wrapTransformation(transformationMethod);
    }
}
