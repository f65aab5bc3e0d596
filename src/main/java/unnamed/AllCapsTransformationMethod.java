package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * {@link TransformationMethod} that is capable of replacing original input characters
 * with their upper-cased variants where needed.
 */
public class AllCapsTransformationMethod implements TransformationMethod {

    /** The locale used for changing the character case */
    public Locale locale;

    /**
     * Constructs an instance for the specified context.
     * @param context parent context
     */
    public AllCapsTransformationMethod(Context context) {
        // The locale is read once here; later configuration changes are not picked up.
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Upper-casing follows the locale's rules and can change the length, for example "ß"
        // becomes "SS"; null stays null.
        return source != null? source.toString().toUpperCase(locale) : null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        // Do nothing
    }

}
