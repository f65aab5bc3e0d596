/*
 * Hides the soft keyboard for the window that owns the given token, and does nothing if the input
 * method service is unavailable.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils {
    public static void hideKeyboard(Context context, IBinder adnroid) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(adnroid, 0);
        }
    }
}
