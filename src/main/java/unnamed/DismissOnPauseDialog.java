/*
 * A DialogFragment that closes itself whenever it is paused unless told otherwise. It unbinds its
 * view in onDestroyView before the superclass tears it down. It is shown by adding itself to a
 * FragmentManager in its own transaction.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DismissOnPauseDialog extends DialogFragment {
    /**
     * Set this to false before the dialog pauses to keep it open across onPause.
     */
    public boolean dismissOnPause = true;

    @Override
    public void onDestroyView() {
        View view = getView();
        if (null != view) {
            // Unbinds the view while it is still attached to the fragment.
            ViewUnbinder.unbind(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dismissOnPause) {
            dismiss();
        }
    }

    /**
     * Returns the transaction's commit id. With allowStateLoss the add can be committed after the
     * host has saved its state, but the dialog is then lost when that state is restored.
     */
    public int showDialog(FragmentManager fragmentManager, String tag, boolean allowStateLoss) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        int retVal;
        if (allowStateLoss) {
            retVal = ft.commitAllowingStateLoss();
        } else {
            retVal = ft.commit() ;
        }
        return retVal;
    }

}
