/*
 * Lets an implementer supply its text as an Android SpannableString.
 */
package unnamed;

import android.text.SpannableString;

public interface SpannableSource {
    SpannableString getSpannableText();
}
