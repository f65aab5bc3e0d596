/*
 * Wraps an AlertDialog that shows a progress bar, a message and a progress count. Builder inflates
 * the progress_dialog layout up front, and setMax2, setIndeterminate3 and setCustomMessage write
 * straight into that inflated view. create() then builds the dialog and hands the same bar and
 * text views to ProgressDialog, which updates them later.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class ProgressDialog extends DialogFactory {
    public final ProgressBar progressBar;
    public final TextView max;
    public final TextView msg;

    public ProgressDialog(AlertDialog alertDialog, ProgressBar progressBar, TextView msg, TextView max) {
        super(alertDialog);
        this.msg = msg;
        this.max = max;
        this.progressBar = progressBar;
    }


    public void setIndeterminate2(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setMessage(String msg) {
        this.msg.setText(msg);
    }

    /**
     * In determinate mode the count label shows value over maximum, e.g. 3 of 10 shows 3/10. In
     * indeterminate mode the label is left as it was.
     */
    public void setProgress(int val) {
        progressBar.setProgress(val);
        if (!progressBar.isIndeterminate()) {
            max.setText(String.format(Aplicacion.fallbackLocale, "%d/%d", val, progressBar.getMax()));
        }
    }

    public static class Builder extends DialogFactory.Builder {

        public Builder(Context context) {
            super(context);
            customView = View.inflate(context, R.layout.progress_dialog, null);
        }

        public void setMax2(int max) {
            ((ProgressBar) customView.findViewById(R.id.pg)).setMax(max);
        }

        public void setIndeterminate3(boolean indeterminate) {
            ((ProgressBar) customView.findViewById(R.id.pg)).setIndeterminate(indeterminate);
        }

        @Override
        public DialogFactory.Builder setCustomMessage(String msg) {
            ((TextView) customView.findViewById(R.id.tv_msg)).setText(msg);
            return this;
        }

        /**
         * The layout is fixed to the progress view, so a custom view passed here is ignored and
         * the builder is returned unchanged; setLayoutRes below does the same.
         */
        @Override
        public DialogFactory.Builder setCustomView(View v) {
            return this;
        }

        @Override
        public DialogFactory.Builder setLayoutRes(int res) {
            return this;
        }

        @Override
        public ProgressDialog create() {
            final AlertDialog alertDialog=buildDialog();
            ProgressDialog progressDialog=new ProgressDialog(alertDialog,(ProgressBar)customView.findViewById(R.id.pg), (TextView) customView.findViewById(R.id.tv_msg), (TextView)customView.findViewById(R.id.tv_max));
            // Carries the builder's fixedWidth setting over to the created dialog.
            progressDialog.setFixedWidth(fixedWidth);
            return progressDialog;
        }
    }
}
