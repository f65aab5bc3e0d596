package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

/**
 * Provides TextView classification
 */
public final class TextViewClassifier {

    public TextView textView;
    public TextClassifier textClassifier;

    public TextViewClassifier(TextView textView) {
        this.textView = java.util.Objects.requireNonNull(textView);
    }

    /**
     * Returns the text classifier that was set, or the system classifier if none was set.
     */
    public TextClassifier getTextClassifier() {
        // Setting null restores the fallback to the system classifier.
        return  textClassifier != null
                ? textClassifier
                : ClassifierApi.getSystemClassifier(textView);
    }

    /**
     * Sets the text classifier for text classification.
     */
    public void setTextClassifier(TextClassifier classifier) {
        textClassifier = classifier;
    }

    public static abstract class ClassifierApi {

        /**
         * Looked up on every call. Returns TextClassifier.NO_OP when the manager service is
         * unavailable.
         */
        public static TextClassifier getSystemClassifier(TextView textView) {
            TextClassificationManager tcm = textView.getContext()
                    .getSystemService(TextClassificationManager.class);
            if (tcm != null) {
                return tcm.getTextClassifier();
            }
            return TextClassifier.NO_OP;
        }
    }
}
