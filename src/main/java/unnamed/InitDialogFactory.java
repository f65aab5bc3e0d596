/*
 * Builds a cancelable, untitled dialog from the init layout, sized to at least three quarters of
 * the activity's visible window area.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmapsIGN.R;

public class InitDialogFactory {
    public Dialog createDialog(Activity context, DialogInterface.OnCancelListener listener) {
        View layout = View.inflate(context, R.layout.init, (ViewGroup) null);
        Rect visibleFrame = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // The cast truncates, so a 1080×1920 visible frame gives a minimum of 810×1440 pixels.
        layout.setMinimumWidth((int) (visibleFrame.width() * 0.75F));
        layout.setMinimumHeight((int) (visibleFrame.height() * 0.75F));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        Dialog dialog = builder.create();
        dialog.setTitle(null);
        dialog.setCancelable(true);
        // Pressing back or touching outside the dialog cancels it and calls the caller's listener.
        dialog.setOnCancelListener(listener);
        return dialog;
    }
}
