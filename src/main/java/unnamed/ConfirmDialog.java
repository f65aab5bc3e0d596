package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obdera.oruxmapsIGN.R;

/**
 * A message dialog without title that asks to confirm: accept runs the confirm action, the
 * optional cancel button runs the cancel action.
 */
public class ConfirmDialog extends MessageDialogFragment {

    public ConfirmDialog() {
        super();
    }

    /**
     * cancel adds the cancel button.
     */
    public static ConfirmDialog create(String message, boolean cancel) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(buildInstance(null, message, cancel, false, R.string.aceptar, R.string.cancel, 0).getArguments());
        return dialog;
    }

    public static ConfirmDialog newInstance(String message, boolean cancel) {
        return create(message, cancel);
    }

    /**
     * Asks with accept and cancel buttons on the given screen, and runs onConfirm on accept.
     * tag names the dialog fragment. Screens without fragment support get nothing.
     */
    public static void show(String message, String tag, Activity activity, Runnable onConfirm) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        ConfirmDialog dialog = create(message, true);
        dialog.setOnConfirm(onConfirm);
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag, true);
    }

    public void setOnConfirm(Runnable action) {
        setAcceptListener(action == null ? null : action::run);
    }

    public void setOnOkListener(Runnable action) {
        setOnConfirm(action);
    }

    public void setOnCancel(Runnable action) {
        setCancelListener(action == null ? null : action::run);
    }

    public int show(FragmentManager fragmentManager, String tag, boolean allowStateLoss) {
        return showDialog(fragmentManager, tag, allowStateLoss);
    }
}
