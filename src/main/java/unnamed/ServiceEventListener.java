package unnamed;

import android.content.DialogInterface;

/**
 * TypedMessage listener of a screen that opens a warning dialog on zone alarms; the dialog's
 * dismiss listener calls onDialogDismissed so the next alarm can open a new one.
 */
public interface ServiceEventListener extends TypedMessageListener {
    void onDialogDismissed(DialogInterface dialog);
}
