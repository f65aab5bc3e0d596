package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.obdera.oruxmapsIGN.R;

/**
 * A dialog fragment showing a form layout with accept and, optionally, cancel buttons. The
 * initializer fills the form once it is inflated; accept runs the positive action, which reads
 * the form through findView. The layout and options travel in the arguments; the actions are
 * plain fields and are not restored with them.
 */
public class ProgressFormDialog extends DismissOnPauseDialog {

    public interface ViewInitializer {
        void init(View view);
    }

    public Runnable positiveAction;
    public ViewInitializer viewInitializer;
    public View contentView;

    public ProgressFormDialog() {
        super();
    }

    /**
     * cancelButton adds a cancel button, okButton the accept button; cancelable lets back close
     * the dialog.
     */
    public static ProgressFormDialog create(int layoutRes, boolean cancelButton, boolean okButton, boolean cancelable) {
        ProgressFormDialog dialog = new ProgressFormDialog();
        Bundle args = new Bundle();
        args.putInt("layout", layoutRes);
        args.putBoolean("cancelButton", cancelButton);
        args.putBoolean("okButton", okButton);
        args.putBoolean("cancelable", cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    public static ProgressFormDialog newInstance(int layoutRes, boolean cancelButton, boolean okButton, boolean cancelable) {
        return create(layoutRes, cancelButton, okButton, cancelable);
    }

    public void setPositiveAction(Runnable action) {
        this.positiveAction = action;
    }

    public void setOnOkListener(Runnable action) {
        this.positiveAction = action;
    }

    public void setViewInitializer(ViewInitializer initializer) {
        this.viewInitializer = initializer;
    }

    public View getContentView() {
        return contentView;
    }

    public View findView(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    public int show(FragmentManager fragmentManager, String tag, boolean allowStateLoss) {
        return showDialog(fragmentManager, tag, allowStateLoss);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        contentView = View.inflate(requireContext(), args.getInt("layout"), null);
        if (viewInitializer != null) {
            viewInitializer.init(contentView);
        }
        DialogFactory.Builder builder = new DialogFactory.Builder(requireContext()).setCustomView(contentView);
        if (args.getBoolean("okButton")) {
            builder.setConfirmButtonRes(R.string.aceptar, (dialog, which) -> {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            });
        }
        if (args.getBoolean("cancelButton")) {
            builder.setCancelButtonRes(R.string.cancel, null);
        }
        boolean cancelable = args.getBoolean("cancelable");
        setCancelable(cancelable);
        return builder.setCancelable(cancelable).buildDialog();
    }
}
