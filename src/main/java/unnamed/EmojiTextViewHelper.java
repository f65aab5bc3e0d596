/*
 * Wraps the emoji2 views-integration helper around one TextView and delegates enablement, input
 * filters and transformation wrapping to it. loadAttributes reads the AppCompatTextView
 * emojiCompatEnabled attribute from the view's styled attributes and passes the result to
 * updateEnabled. setEnabled and updateEnabled both end in the same emoji2 setEnabled call.
 */
package unnamed;
import androidx.appcompat.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Forwards emoji handling for a TextView to the emoji2 EmojiTextViewHelper.
 */
public class EmojiTextViewHelper {
    public final TextView textView;
    public final androidx.emoji2.viewsintegration.EmojiTextViewHelper emojiHelper;

    public EmojiTextViewHelper(TextView textView) {
        this.textView = textView;
        // The emoji2 helper is created once, here, and every later call on this wrapper goes to
        // that same instance.
        emojiHelper = new androidx.emoji2.viewsintegration.EmojiTextViewHelper(textView, false);
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        boolean emojiEnabled = true;
        final Context context = textView.getContext();
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);
        try {
            // When the attribute is absent from the XML and the style, emojiEnabled keeps its
            // default of true.
            if (array.hasValue(R.styleable.AppCompatTextView_emojiCompatEnabled)) {
                emojiEnabled = array.getBoolean(R.styleable.AppCompatTextView_emojiCompatEnabled, true);
            }
        } finally {
            // The TypedArray is recycled in finally, so it goes back even if reading the attribute
            // throws.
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
        emojiHelper.setEnabled(enabled);
    }

    public TransformationMethod wrapTransformation(
            final TransformationMethod transformationMethod) {
        return emojiHelper.wrapTransformationMethod(transformationMethod);
    }
}
