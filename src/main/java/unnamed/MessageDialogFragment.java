/*
 * Dialog fragment that shows a title and a message with an accept button and an optional cancel
 * button. Every factory method ends in buildInstance, which stores the texts, flags, button label
 * ids and dialog type in the arguments bundle. onCreateDialog reads them back to build an
 * AlertBuilder. The listeners are plain fields set after construction, so they are not in the
 * bundle. Each button calls its listener, if one is set, and then closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class MessageDialogFragment
extends DismissOnPauseDialog
{
	public AcceptListener acceptListener;
	public CancelListener cancelListener;

	public MessageDialogFragment() {
		super();
	}

	/**
	 * Both string ids are resolved through the application at call time, so the bundle holds the
	 * resulting text rather than the ids.
	 */
	public static MessageDialogFragment newInstanceFromResources(final int titleId, final int msgId, final boolean cancel) {
		final String title = Aplicacion.instance.getString(titleId);
		final String msg = Aplicacion.instance.getString(msgId);
		return createWithOptions(title, msg, cancel, false, 0);
	}
	public static MessageDialogFragment newInstance(final String title, final String msg, final boolean cancel) {
		return createWithOptions(title, msg, cancel, false, 0);
	}
	/**
	 * type is passed on to the AlertBuilder constructor in onCreateDialog.
	 */
	public static MessageDialogFragment newInstanceWithType(final String title, final String msg, final boolean cancel, final int type) {
		return createWithOptions(title, msg, cancel, false, type);
	}

	/**
	 * aceptar and cancelar are string resource ids for the button labels; they are resolved only
	 * when the dialog is created.
	 */
	public static MessageDialogFragment newInstanceWithButtons(final String title, final String msg, final boolean cancel, final int aceptar, final int cancelar) {
		return buildInstance(title, msg, cancel, false, aceptar, cancelar, 0);
	}


	/**
	 * The dialog closes whether or not a cancel listener is set.
	 */
	public final void onCancelClicked(final AlertBuilder alertDialog, final AlertBuilder clicked) {
		if(this.cancelListener != null) {
			this.cancelListener.onCancel();
		}
		alertDialog.close();
	}

	/**
	 * cancel decides whether a cancel button is shown; cancelable decides whether a touch outside
	 * dismisses the dialog.
	 */
	public static MessageDialogFragment createWithOptions(final String title, final String msg, final boolean cancel, final boolean cancelable, final int type) {
		return buildInstance(title, msg, cancel, cancelable, R.string.aceptar, R.string.cancel, type);
	}

	public static MessageDialogFragment buildInstance(final String title, final String msg, final boolean cancel, final boolean cancelable, final int aceptar, final int cancelar, final int type) {
		final MessageDialogFragment fragment = new MessageDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		bundle.putString("title", title);
		bundle.putBoolean("cancel", cancel);
		bundle.putInt("acc", aceptar);
		bundle.putInt("can", cancelar);
		bundle.putBoolean("cancelOut", cancelable);
		bundle.putInt("typ", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setCancelListener(final CancelListener listener) {
		this.cancelListener = listener;
	}

	public void setAcceptListener(final AcceptListener acceptListener) {
		this.acceptListener = acceptListener;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String msg = this.getArguments().getString("msg");
		final boolean cancel = this.getArguments().getBoolean("cancel");
		final String title = this.getArguments().getString("title");
		final boolean cancelable = this.getArguments().getBoolean("cancelOut");
		// These defaults apply only when a key is absent; buildInstance always writes every key.
		final int acc = this.getArguments().getInt("acc", R.string.aceptar);
		final int can = this.getArguments().getInt("can", R.string.cancel);
		final int typ = this.getArguments().getInt("typ", 0);
		final AlertBuilder alertDialog = new AlertBuilder(this.getContext(), typ);
		alertDialog.setTitleText(title);
		alertDialog.setGravity(2, 8388611);
		alertDialog.setMessage(msg);
		alertDialog.setCancelableOption(true);
		alertDialog.setPositiveButton(Aplicacion.instance.getString(acc),  clicked -> MessageDialogFragment.this.onAcceptClicked(alertDialog, clicked));
		// The negative button and its handler are added only when the cancel flag was stored as
		// true.
		if(cancel) {
			alertDialog.setNegativeEnabled(true);
			alertDialog.setNegativeButton(Aplicacion.instance.getString(can),  clicked -> MessageDialogFragment.this.onCancelClicked(alertDialog, clicked));
		}
		// The newInstance factories store false here, so only createWithOptions or buildInstance
		// callers can allow dismissal by an outside touch.
		alertDialog.setCanceledOnTouchOutside(cancelable);
		return alertDialog;
	}

	public final void onAcceptClicked(final AlertBuilder alertDialog, final AlertBuilder clicked) {
		if(this.acceptListener != null) {
			this.acceptListener.onAccept();
		}
		alertDialog.close();
	}

	public interface CancelListener
	{
		void onCancel();
	}

	public interface AcceptListener
	{
		void onAccept();
	}
}
