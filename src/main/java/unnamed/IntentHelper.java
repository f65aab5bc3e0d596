package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link or an app action given as text; nothing happens when it is empty or no app takes
 * it.
 */
public class IntentHelper {
    public static boolean open(Context context, String action) {
        if (action == null || action.isEmpty()) return false;
        Intent intent = action.contains(":") ? new Intent(Intent.ACTION_VIEW, Uri.parse(action)) : new Intent(action);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
