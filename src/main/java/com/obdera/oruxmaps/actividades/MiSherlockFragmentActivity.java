/*
 * Base activity that the app's screens build on. It passes the base context through
 * LocaleContextWrapper.wrapWithLocale, applies the activity and dialog themes before the
 * framework's onCreate, and re-evaluates the lock-screen window flags each time content is set. It
 * owns at most one progress dialog in progressDialog: displayProgressDialog replaces it, and
 * dismissProgressDialog tears it down from any thread. The lifecycle callbacks keep the paused and
 * destroyed flags, and ActivityHandler reads destroyed to drop main-looper messages once the
 * activity is gone.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;

import unnamed.AlertBuilder;
import unnamed.CompassTracker;
import unnamed.LocaleContextWrapper;
import unnamed.ScreenCapture;
import unnamed.ProfileUtils;
import unnamed.SettingsLoader;
import unnamed.ViewUnbinder;

public class MiSherlockFragmentActivity extends AppCompatActivity {

	/**
	 * Key of the framework's saved-dialogs bundle, which onRestoreInstanceState strips from the
	 * restored state.
	 */
	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
	/**
	 * Set in the three-argument onCreate; the three-argument displayProgressDialog passes it on as
	 * the theme.
	 */
	private int dialogTheme; // theme for generic alert dialogs
	/**
	 * The single progress dialog currently owned; null when none is shown or after it has been
	 * hidden or cancelled.
	 */
	public Dialog progressDialog;
	/**
	 * True from creation until onStart and again after onStop, so it tracks visibility rather than
	 * onPause and onResume.
	 */
	protected boolean paused;
	/**
	 * Set at the start of onDestroy, before the dialog and views are torn down.
	 */
	public boolean destroyed;
	protected Aplicacion aplicacion;

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
	}

	public MiSherlockFragmentActivity() {
		super();
		// Taken at construction and again in onCreate, so subclasses can read settings through
		// this field.
		aplicacion = Aplicacion.instance;
	}

	/**
	 * Shows the window over the keyguard when shWLca is set. It also does so when shWLc is set and
	 * the app is recording, or is navigating waypoints or following a route with GPS active.
	 * Otherwise the same flags are cleared. Both setContentView overloads call it.
	 */
	public void checkLock() {


		if ((Aplicacion.instance.settings.shWLca) || (Aplicacion.instance.settings.shWLc && (Aplicacion.instance.settings.recording || ((Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.followingRoute) && Aplicacion.instance.settings.gpsActive)))) {
			// setShowWhenLocked exists only from API 27, so the window flags are also set on every
			// version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
				setShowWhenLocked(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
				setShowWhenLocked(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		}
	}

	public void dismissProgressDialog() {
		if (Aplicacion.instance == null) return;
		if (Aplicacion.instance.isMainThread()) {
			hideProgressDialog();
		} else {
			// Dialogs must be touched on the UI thread, so calls from worker threads are posted
			// there.
			runOnUiThread(MiSherlockFragmentActivity.this::hideProgressDialog);
		}

	}

	public void displayProgressDialog(String msg, final DialogInterface.OnCancelListener handler, final boolean lockOrientation) {
		displayProgressDialog(msg, handler, lockOrientation, dialogTheme);
	}

	public void displayProgressDialog(String msg, final DialogInterface.OnCancelListener handler,
									  final boolean lockOrientation, int theme) {
		// Replaces any dialog already shown, so progressDialog never holds on to an older one.
		dismissProgressDialog();

		progressDialog = new AlertBuilder(this, 6)
				.setMessage(msg);

		// When lockOrientation is true, dismissing restores SCREEN_ORIENTATION_UNSPECIFIED after
		// the ScreenCapture.setAutoOrientation call below.
		progressDialog.setOnDismissListener(d -> onProgressDialogDismissed(lockOrientation, d));
		if (handler != null) {
			progressDialog.setOnCancelListener(d -> onProgressDialogCancelled(handler, d));
		}
		// The back key can cancel the dialog only when a cancel handler exists; touches outside
		// never close it.
		progressDialog.setCancelable(handler != null);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		if (lockOrientation) {
			ScreenCapture.setAutoOrientation(MiSherlockFragmentActivity.this);
		}

	}

	/**
	 * Returns true after calling finish when the application has not started, so callers can
	 * return at once.
	 */
	public boolean finishIfAppNotStarted() {

		if (Aplicacion.instance == null || !Aplicacion.instance.isStarted()) {
			finish();
			return true;
		}
		return false;
	}

	public int getSurfaceRotation() {
		try {
			return getWindowManager().getDefaultDisplay().getRotation();
		} catch (final Exception e) {
			// Falls back to 0 when the display cannot be queried, which is the unrotated value.
			return 0;
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public final void hideProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		} catch (final Exception ignored) {
		}
	}

	public final void onProgressDialogCancelled(final DialogInterface.OnCancelListener handler, final DialogInterface dialog) {
		// Cleared before the handler runs, so a handler that opens a new progress dialog keeps it.
		progressDialog = null;
		handler.onCancel(dialog);
	}

	public final void onProgressDialogDismissed(final boolean unlockDialog, final DialogInterface dialog) {
		if (unlockDialog) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CompassTracker.getInstance().setMode(getSurfaceRotation());
		// themeId 3 follows the system night mode. For example, uiMode with UI_MODE_NIGHT_YES
		// gives dayMode false; if dayThemeActive is still true, the dashboard settings of the
		// current profile are reloaded. Nothing reloads when the two already agree.
		if (aplicacion.settings.themeId == 3) {
			boolean dayMode = ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) ? true : false;
			if (dayMode != aplicacion.settings.dayThemeActive) {
				new SettingsLoader().loadDashboardSettings(ProfileUtils.getProfilePrefs(aplicacion.settings.profileName));
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		onCreate(icicle, Aplicacion.instance.settings.activityTheme, Aplicacion.instance.settings.dialogTheme);
	}

	@Override
	public void onDestroy() {
		// Set first so ActivityHandler stops delivering messages while the teardown below runs.
		destroyed = true;
		dismissProgressDialog();
		View root = findViewById(android.R.id.content);
		// Unbinds the whole content view tree before the framework destroys the activity.
		ViewUnbinder.unbind(root);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			// Any failure while restoring is rethrown with the concrete activity class name in the
			// message.
			throw new RuntimeException("restore error: " + getClass().getName());
		}
		// The saved-dialogs bundle, if present, is removed after the framework has restored state.
		final Bundle inState = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
		if (inState != null) {
			savedInstanceState.remove(SAVED_DIALOGS_TAG);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;

	}


	@Override
	public void onStop() {
		super.onStop();
		paused = true;

	}

	public void removeActionBar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}
	}

	/**
	 * The four overloads route through the application instance. Int values are string resource
	 * ids, String values go through its error-message calls, and the two-argument forms also pass
	 * a duration.
	 */
	public void safeToast(int msg) {
		Aplicacion.instance.showShortToastResource(msg, 1);
	}

	public void safeToast(String msg) {
		Aplicacion.instance.showErrorMessage(msg, 1);
	}

	public void safeToast(int msg, int duration) {
		Aplicacion.instance.showToastResourceOnMain(msg, 1, duration);
	}

	public void safeToast(String msg, int duration) {
		Aplicacion.instance.postErrorMessage(msg, 1, duration);
	}

	public void setActionBar() {
		setActionBar(null,true);
	}

	public void setActionBarNoBack() {
		setActionBar(null,false);
	}

	public void setActionBar(String title) {
		setActionBar(title,true);
	}
	public void setActionBarNoBack(String title) {
		setActionBar(title,false);
	}

	/**
	 * The themes have no window action bar: a layout's R.id.toolbar Toolbar becomes the support action
	 * bar when none is set yet; without one this does nothing. A null title takes the branch that sets
	 * no title text.
	 */
	public void setActionBar(String title, boolean backAction) {
		ActionBar ab = getSupportActionBar();
		View toolbar = findViewById(R.id.toolbar);
		if (ab == null && toolbar instanceof androidx.appcompat.widget.Toolbar) {
			setSupportActionBar((androidx.appcompat.widget.Toolbar) toolbar);
			ab = getSupportActionBar();
		}
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(true);
			// backAction controls both the up arrow and whether the home button is clickable.
			ab.setDisplayHomeAsUpEnabled(backAction);
			ab.setHomeButtonEnabled(backAction);
			if (title != null) {
				ab.setDisplayShowTitleEnabled(true);
				ab.setTitle(title);
			} else {
				ab.setDisplayShowTitleEnabled(false);
			}
		}
	}

	@Override
	public void setContentView(final View view) {
		super.setContentView(view);
		// Each setContentView re-applies checkLock, so the lock-screen flags follow the current
		// settings.
		checkLock();
	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		checkLock();
	}

	/**
	 * Option 0 lets the system choose, 1 calls ScreenCapture.setAutoOrientation, 2 forces portrait
	 * and 3 landscape; any other value leaves orientation untouched.
	 */
	public void setRotation(int option) {
		switch (option) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 1:
				ScreenCapture.setAutoOrientation(this);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}

	public void onCreate(Bundle icicle, int resourceTheme) {
		onCreate(icicle, resourceTheme, Aplicacion.instance.settings.dialogTheme);
	}

	public void onCreate(Bundle icicle, int resourceTheme, int dialogRes) {
		this.aplicacion = Aplicacion.instance;
		// Stays paused until onStart clears it.
		paused = true;
		this.destroyed = false;
		this.dialogTheme = dialogRes;
		// The theme must be set before super.onCreate so views built during creation use it.
		setTheme(resourceTheme);
		super.onCreate(icicle);
	}

	/**
	 * Default hook returning false; subclasses override it.
	 */
	public boolean onAction(int Action, Object obj){
		return false;
	}

	/**
	 * Receives the messages ActivityHandler forwards; empty by default.
	 */
	public void manageHandlerMessage(Message msg){

	}

	/**
	 * Handler on the main looper that holds the activity only weakly, so queued messages do not
	 * keep a destroyed activity in memory. It forwards to manageHandlerMessage only while the
	 * activity is neither destroyed nor finishing.
	 */
	public static class ActivityHandler extends Handler{

		public final WeakReference activityRef;
		public ActivityHandler(MiSherlockFragmentActivity weakRef) {
			super(Looper.getMainLooper());
			activityRef = new WeakReference(weakRef);
		}

		@Override
		public void handleMessage(Message msg) {
			MiSherlockFragmentActivity act = ((MiSherlockFragmentActivity) activityRef.get());
			if ( act != null && !(act.destroyed) && !(act.isFinishing()) ) {
				act.manageHandlerMessage(msg);
			}
			// The payload reference is dropped after every message, whether or not it was
			// forwarded.
			msg.obj = null;
		}
	};

	public interface UiThreadRunner {
		void postRunnable(Runnable r);
	}

}
