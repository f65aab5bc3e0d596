/*
 * Full-screen SOS alarm screen that mirrors the state of the shared SosManager. On creation it
 * sets the window to show over the lock screen and to turn the screen on, then draws the current
 * state. While the screen is resumed it is registered as a listener, so each state change redraws
 * it. The cancel and disable buttons each call the manager, clear the window flags and finish the
 * activity.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.AppVisibility;
import unnamed.SosManager;
import unnamed.ActionBarSetup;

public class ActivitySOS extends MiSherlockFragmentActivity implements SosManager.Listener {
	public final SosManager sosManager = SosManager.getInstance();
	public TextView tv;
	public TextView tv2;

	private void onCancelClick(View view) {
		cancelAlarm();
	}
	private void onDisableClick(View view) {
		disableAlarm();
	}

	/**
	 * Differs from disableAlarm only in the manager call: cancel here, disable there.
	 */
	public final void cancelAlarm(){
		sosManager.cancel();
		clearAlarmWindowFlags();
		finish();
	}

	/**
	 * Also sets the sosAlarmShown setting. On API 27 and up the activity methods are used, and on
	 * 26 and up the keyguard is asked to dismiss. The window flags are added on every API level.
	 */
	public final void configureAlarmWindow(){
		Aplicacion.instance.settings.sosAlarmShown = true;

		// En API 27 o superior, se utiliza este metodo:
		if (android.os.Build.VERSION.SDK_INT >= 27) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}

		// En API 26 o superior, se utiliza este metodo:
		if (android.os.Build.VERSION.SDK_INT >= 26){
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(this, null);
		}
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Also clears FLAG_KEEP_SCREEN_ON, which configureAlarmWindow does not set.
	 */
	public final void clearAlarmWindowFlags(){
		if (android.os.Build.VERSION.SDK_INT >= 27) {
			setShowWhenLocked(false);
			setTurnScreenOn(false);
		}
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	public final void disableAlarm(){
		sosManager.disable();
		clearAlarmWindowFlags();
		finish();
	}

	public final void updateAlarmUi(){
		// Returns early once the activity is destroyed or finishing, because the state callbacks
		// can arrive late.
		if (destroyed||isFinishing()) return;
		SosManager.State status = sosManager.getState();
		switch (status) {
			case INICIAL:
			case CUENTA_ATRAS:
				findViewById(R.id.bt_cancel).setEnabled(true);
				findViewById(R.id.bt_disable).setEnabled(true);
				tv.setText(getString(R.string.sos_warning_alarm00,sosManager.getCountdownValue()));
				// background blinks once per second
				boolean impar = (sosManager.getCountdownMillis()/1000L)%2L==1L;
				findViewById(R.id.main).setBackgroundColor(getResources().getColor(impar?R.color.gray_d:R.color.gray_r));
				break;
			case ENVIANDO:
				tv.setText(getString(R.string.sos_warning_alarm07));
				break;
			case ERROR:
				tv.setText(getString(R.string.sos_warning_alarm09));
				tv2.setText(sosManager.getErrorText());
				// In ERROR and ENVIADOS the lock-screen flags are cleared, but the screen stays
				// open to show the text.
				clearAlarmWindowFlags();
				break;
			case ENVIADOS:
				// Once the alarm is sent, both buttons are disabled and hidden, so neither can act
				// again.
				findViewById(R.id.bt_cancel).setEnabled(false);
				findViewById(R.id.bt_disable).setEnabled(false);
				findViewById(R.id.bt_cancel).setVisibility(View.GONE);
				findViewById(R.id.bt_disable).setVisibility(View.GONE);
				tv.setText(String.format("%s\n%s", getString(R.string.sos_warning_alarm3), getString(R.string.sos_warning_trk_off)));
				tv2.setText(sosManager.getSentText());
				clearAlarmWindowFlags();
				break;
		}
	}

	@Override
	public void onStateChanged() {
		// Updates are skipped while paused. onResume does not redraw, so the next state change
		// after resuming refreshes the screen.
		if (!paused) updateAlarmUi();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Uses the base class's overload that takes a theme. That is why the missing-super-call
		// lint warning is suppressed.
		super.onCreate(savedInstanceState,R.style.ThemeAndroidDevelopers);
		setContentView(R.layout.main_sos);
		removeActionBar();
		ActionBarSetup.apply(this);
		Button btCancel = findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(v -> onCancelClick(v));
		Button btDisable = findViewById(R.id.bt_disable);
		btDisable.setOnClickListener(v -> onDisableClick(v));
		tv = findViewById(R.id.tv_msg);
		tv2 = findViewById(R.id.tv_msg2);
		// Runs before the first updateAlarmUi, so an ERROR or ENVIADOS state found at start can
		// clear the flags just set.
		configureAlarmWindow();
		updateAlarmUi();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is refused during the countdown. Any other key press, including back outside the
		// countdown, cancels the alarm.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && sosManager.getState() == SosManager.State.CUENTA_ATRAS) {
			safeToast(R.string.disable_counter);
			return true;
		}
		cancelAlarm();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppVisibility.setVisible(false);
		// The listener is removed here and added back in onResume, so callbacks arrive only while
		// the screen is resumed.
		sosManager.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppVisibility.setVisible(true);
		sosManager.addListener(this);
		AppVisibility.update();
	}

}
