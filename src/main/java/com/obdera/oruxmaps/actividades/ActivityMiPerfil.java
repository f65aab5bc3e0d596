/*
 * Shows and edits the user's profile: nick, sex, weight, height, birth date, heart-rate limits,
 * VO2 value, activity level and avatar, with the email shown read-only. loadProfile fills the
 * fields and labels from the application's current RideSummary session. Each row opens a dialog
 * whose apply method updates one field, sets modified and refreshes its label. Leaving with Back
 * or Home while modified calls saveProfile, which either sends the fields to the server or, with
 * no stored credentials, writes a local session and closes. Server calls set pendingAction first
 * and show a connecting dialog, and manageHandlerMessage uses pendingAction to decide how to apply
 * the reply.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.ApiResponseParser;
import unnamed.BitmapUtils;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.IconUtil;
import unnamed.ListDialogBuilder;
import unnamed.MessageDialogFragment;
import unnamed.MultitrackPrefs;
import unnamed.OruxMapsApi;
import unnamed.PermissionHelper;
import unnamed.CredentialsStore;
import unnamed.ProfileUtils;
import unnamed.RideSummary;
import unnamed.VibrationHelper;

public class ActivityMiPerfil extends MiSherlockFragmentActivity {
	/**
	 * Names the server request whose reply is awaited: BORRANDO for deleteAccount, CHANGEPASS for
	 * changePassword, MODIFICANDO for changeProfile and SICAMI for acceptMigration. NONE means
	 * nothing is pending, and pendingAction is set back to it after every reply that doesn't end
	 * in clearUserData.
	 */
	public enum PendingAction {
		NONE, BORRANDO, CHANGEPASS, MODIFICANDO, SICAMI

	}

	/**
	 * Long, locale-dependent format used only for the birth-date label; sdfDate below gives the
	 * fixed yyyy-MM-dd text that is sent to the server.
	 */
	public DateFormat dateFormat;

	/**
	 * Kept from onCreateOptionsMenu so manageHandlerMessage can change group visibility later; it
	 * stays null until the menu has been created.
	 */
	public Menu optionsMenu;
	/**
	 * These three values are dialog IDs for showProfileDialog, not activity request codes; the
	 * gallery picker uses request code 2 instead.
	 */
	public final int closeSessionRequest = 111;
	public final int editProfileRequest = 111111;
	public final int optionsRequest = 10101;
	public TextView tvMail, tvSex, tvWeight, tvBirthDate, tvHeight, tvNick, tvMinBpm, tvMaxBpm, tvVo2, tvActivity;

	/**
	 * True once a field has been edited, or from the start when the launching Intent's "update"
	 * extra is true. Back and Home then call saveProfile instead of just closing, and a successful
	 * profile update resets it.
	 */
	public boolean modified;
	/**
	 * Starts as session.device and is replaced by saveAvatar with the path of the saved PNG; the
	 * avatar is drawn or uploaded only when this file exists.
	 */
	public String avatarPath;
	public String nick;
	public OruxMapsApi serverClient;
	public ApiResponseParser responseParser;
	public PendingAction pendingAction;

	public int sex;
	/**
	 * weight is kept in kilograms and height already divided by altitudeFactor; both are converted
	 * only for display and input. hrCoef packs the activity-level index in its hundreds (see
	 * applyActivityChoice).
	 */
	public float weight, height, hrCoef, minBpm, maxBpm, vo2;
	/**
	 * Comes from session.notes; after a server reply, a null or empty value hides menu group 0.
	 */
	public String password;
	public String email;
	/**
	 * Epoch milliseconds; 0 means no date is set, so the label stays as the layout left it and the
	 * picker opens on its own default.
	 */
	public long birthMillis;

	public ImageView avatarView;

	public final SimpleDateFormat sdfDate = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);
	/**
	 * Is 1 when the profile's "peso_units" preference is kg, else the pound factor. Stored weight
	 * is multiplied by it for display, and typed numbers are divided by it.
	 */
	public double weightFactor;
	public String weightUnits;
	/**
	 * Holds the requested password from sending changePassword until a successful reply copies it
	 * into password and the session.
	 */
	public String newPassword;

	/**
	 * Handed to serverClient in onCreate; manageHandlerMessage reads each reply's "RESPONSE"
	 * string.
	 */
	public final Handler responseHandler = new MiSherlockFragmentActivity.ActivityHandler(this);

	/**
	 * dialogID 0 shows the connection-error message and optionsRequest lists account actions.
	 * editProfileRequest opens the password-change form, and closeSessionRequest asks for
	 * confirmation and then calls confirmDeleteAccount. Any other ID shows nothing.
	 */
	private void showProfileDialog(int dialogID) {
		if (dialogID == 0) {
			MessageDialogFragment f = MessageDialogFragment
					.newInstanceWithType(null,
							getString(R.string.error_conecting), false,
							1);
			f.showDialog(getSupportFragmentManager(), "", true);
		} else if (dialogID == optionsRequest) {
			// The item order must match onOptionSelected. Index 0 is logout or delete account and
			// 1 is change password, while 2 runs syncWithServer. The three-item list appears only
			// when an email is stored and the session is not yet active.
			RideSummary currentSession = aplicacion.getSession();
			String[] items;
			String cmail = currentSession.title;
			if (cmail == null || cmail.isEmpty() || currentSession.isActive()) {
				items = new String[] { getString(R.string.logout),
						getString(R.string.changed_pass2) };
			} else {
				items = new String[] { getString(R.string.delete_account),
						getString(R.string.changed_pass2),
						getString(R.string.sicami_acc) };
			}
			new ListDialogBuilder().showList(this, this::onOptionSelected, items, getString(R.string.options));

		} else if (dialogID == editProfileRequest) {
			// Reuses the registration layout with nick and email locked and the new-password field
			// shown; onPasswordChangeConfirmed reads the old password and the repeated new one
			// from the same view.
			final View v = View.inflate(this, R.layout.dialog_multitrack_register, null);
			final EditText etNick = v.findViewById(R.id.Et_nick);
			etNick.setText(nick);
			etNick.setFocusable(false);
			final EditText etMail = v.findViewById(R.id.Et_email);
			etMail.setText(email);
			etMail.setFocusable(false);
			etMail.setEnabled(false);
			final EditText etPass = v.findViewById(R.id.Et_new_pass);
			etPass.setVisibility(View.VISIBLE);
			new DialogFactory.Builder(this)
					.setCustomView(v)
					.setConfirmButtonRes(R.string.aceptar,
							(dialog, which) -> onPasswordChangeConfirmed(v, etPass, dialog, which))
					.setCancelButtonRes(R.string.cancel, null).create().show();

		} else if (dialogID == closeSessionRequest) {

			MessageDialogFragment f = MessageDialogFragment
					.newInstanceWithType(null,
							getString(R.string.confirm_close_session), true,
							3);
			f.setAcceptListener(this::confirmDeleteAccount);
			f.showDialog(getSupportFragmentManager(), "", true);

		}
	}

	/**
	 * Shows the same toast as showServiceUnavailableNotice; onCreate passes this one, and
	 * onOptionSelected passes the public one.
	 */
	private static void showServiceUnavailable() {
		Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, 0, 3);
	}

	public static void showServiceUnavailableNotice() {
		Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, 0, 3);
	}

	/**
	 * Copies the session into the fields and labels through assignments nested in the setText
	 * calls. It runs again after a successful password change or profile update, so the screen
	 * matches the new session.
	 */
	private void loadProfile() {
		final RideSummary session = Aplicacion.instance.getSession();
		tvMail.setText(email = session.title);
		tvNick.setText((nick = session.category).isEmpty() ? getString(R.string.nombre) : nick);
		// The session keeps the gender in the field its seventh constructor argument fills (weight); age is worked out from the birth date.
		tvSex.setText(getResources().getStringArray(R.array.entries_list_sexo)[sex = session.weight]);
		// The leading space lets "%d%s" print the number and unit separated by a space, and the "
		// kg" comparison below depends on it.
		weightUnits = " "
				+ ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName)
						.getString("peso_units", "kg");
		// kilograms to pounds
		weightFactor = " kg".equals(weightUnits) ? 1 : 2.2046226703567156;
		// Rounds half up for display: 70 kg in pounds is 70 * 2.2046 = 154.32, plus .5 is 154.82,
		// shown as 154.
		tvWeight.setText(String.format(Aplicacion.fallbackLocale, "%d%s", (int) (.5 + (weight = session
				.distance) * weightFactor), weightUnits));
		password = session.notes;
		// Scaled by the app's altitude factor and unit; with a factor of 1, a stored 175.6 shows
		// as 176.
		tvHeight.setText(String.format(Aplicacion.fallbackLocale, "%d %s",
				(int) (.5 + (height = session.elevation)
						* Aplicacion.instance.settings.altitudeFactor), Aplicacion.instance.settings.altitudeUnit));

		if ((birthMillis = session.date.getTime()) != 0)
			tvBirthDate.setText(dateFormat.format(new Date(birthMillis)));
		avatarPath = session.device;
		// The thumbnail is 82 density-independent pixels square; if the file is missing, the
		// layout's default image stays.
		if (avatarPath != null && new File(avatarPath).exists()) {
			avatarView.setImageBitmap(BitmapUtils.loadThumbnail(avatarPath,
					82f * Aplicacion.instance.settings.density,
					82f * Aplicacion.instance.settings.density, true));
		}
		maxBpm = session.getRollingResistance();
		minBpm = session.getMaxHeartRate();
		tvMaxBpm.setText(String.valueOf((int) maxBpm));
		tvMinBpm.setText(String.valueOf((int) minBpm));
		vo2 = session.getAveragePower();
		tvVo2.setText(String.valueOf((int) vo2));
		hrCoef = session.getPeakPower();
		// the activity level index is kept in the hundreds of the coefficient
		int index = (int) hrCoef / 100;
		// For example, hrCoef 201.3 gives index 2, the third entry of entries_list_hr_coef.
		tvActivity.setText(getResources()
				.getStringArray(R.array.entries_list_hr_coef)[index]);

	}

	/**
	 * Cancelling this dialog runs onConnectionCancelled, which cancels requests and closes the
	 * screen.
	 */
	private void showConnectingDialog() {
		displayProgressDialog(getString(R.string.conectando_), this::onConnectionCancelled, false);
	}

	/**
	 * Sends the stored email and password with acceptMigration. A successful reply marks the
	 * session active and saves it through CredentialsStore, after which the options list offers
	 * two items.
	 */
	public final void syncWithServer() {
		showConnectingDialog();
		RideSummary session = Aplicacion.instance.getSession();
		pendingAction = PendingAction.SICAMI;
		serverClient.acceptMigration(session.title, session.notes,
				Aplicacion.locale.getLanguage());
	}

	/**
	 * Returns early when finishIfAppNotStarted returns true, so nothing after it runs then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfAppNotStarted())
			return;
		setContentView(R.layout.main_perfil);
		setActionBar();
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Aplicacion.locale);
		// An "update" extra of true marks the profile as changed from the start, so leaving the
		// screen saves it even without edits.
		modified = getIntent().getBooleanExtra("update", false);
		serverClient = new OruxMapsApi(responseHandler);
		responseParser = new ApiResponseParser();
		pendingAction = PendingAction.NONE;
		bindViews();
		loadProfile();
		final RideSummary session = aplicacion.getSession();
		// With credentials, a stored email and an inactive session, a migration request starts at
		// once through PermissionHelper, with showServiceUnavailable as its other outcome. Without
		// credentials the login prompt appears instead.
		if (Aplicacion.instance.hasCredentials()) {
			String cmail = session.title;
			if (cmail != null && !cmail.isEmpty() && !session.isActive()) {
				PermissionHelper.runWithPermission(this, this::syncWithServer,
						ActivityMiPerfil::showServiceUnavailable);
			}
		} else {
			showLoginError();
		}

	}

	/**
	 * Each row's container takes the tap, not the value TextView; the nick label and the avatar
	 * take their own clicks.
	 */
	public final void bindViews() {
		tvMail = findViewById(R.id.Tv_mail);
		tvSex = findViewById(R.id.Tv_sexo);
		findViewById(R.id.ll_sexo).setOnClickListener(this::onSexClick);
		tvWeight = findViewById(R.id.Tv_peso);
		findViewById(R.id.ll_peso).setOnClickListener(this::onWeightClick);
		tvBirthDate = findViewById(R.id.Tv_fecha);
		findViewById(R.id.ll_fecha).setOnClickListener(this::onBirthDateClick);
		tvHeight = findViewById(R.id.Tv_altura);
		findViewById(R.id.ll_altura).setOnClickListener(this::onHeightClick);
		tvMaxBpm = findViewById(R.id.Tv_max_bpm);
		findViewById(R.id.ll_max_bpm).setOnClickListener(this::onMaxBpmClick);
		tvMinBpm = findViewById(R.id.Tv_min_bpm);
		findViewById(R.id.ll_min_bpm).setOnClickListener(this::onMinBpmClick);
		tvVo2 = findViewById(R.id.Tv_vo2);
		findViewById(R.id.ll_vo2).setOnClickListener(this::onVo2Click);
		tvActivity = findViewById(R.id.Tv_actividad);
		findViewById(R.id.ll_actividad).setOnClickListener(this::onActivityClick);
		tvNick = findViewById(R.id.nick);
		tvNick.setOnClickListener(this::onNickClick);
		avatarView = findViewById(R.id.Foto);
		avatarView.setOnClickListener(this::onAvatarClick);
	}

	/**
	 * The spinner starts at the hundreds of hrCoef, the same index loadProfile shows.
	 */
	public final void showActivityDialog() {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_actividad, null);
		final Spinner spinType = v.findViewById(R.id.sexo);
		spinType.setSelection(((int) hrCoef) / 100);
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_actividad).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyActivityChoice(spinType, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();

	}

	/**
	 * data only chooses between prefilling the current maxBpm rounded and showing a hint. The
	 * click handler passes maxBpm itself, so a value of 0 or below shows the hint.
	 */
	public final void showMaxBpmDialog(float data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_peso, null);
		final EditText editBox = v.findViewById(R.id.peso);
		if (data > 0)
			editBox.setText(String.valueOf((int) (maxBpm + .5)));
		else
			editBox.setHint(getString(R.string.om_max_bpm));
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_max_bpm).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyMaxBpm(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * Same pattern as showMaxBpmDialog, for minBpm.
	 */
	public final void showMinBpmDialog(float data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_peso, null);
		final EditText editBox = v.findViewById(R.id.peso);
		if (data > 0)
			editBox.setText(String.valueOf((int) (minBpm + .5)));
		else
			editBox.setHint(getString(R.string.om_min_bpm));
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_min_bpm).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyMinBpm(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * Same pattern as showMaxBpmDialog, for vo2.
	 */
	public final void showVo2Dialog(float data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_peso, null);
		final EditText editBox = v.findViewById(R.id.peso);
		if (data > 0)
			editBox.setText(String.valueOf((int) (vo2 + .5)));
		else
			editBox.setHint(getString(R.string.om_vo2));
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_vo2).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyVo2(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * The stored height is shown in display units, as pref times altitudeFactor rounded;
	 * applyHeight divides the typed number back.
	 */
	public final void showHeightDialog(float pref) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_altura, null);
		final EditText editBox = v.findViewById(R.id.altura);
		if (pref > 0)
			editBox.setText(String.valueOf((int) (pref * Aplicacion.instance.settings.altitudeFactor + .5)));
		else
			editBox.setHint(getString(R.string.om_altura) + "  ("
					+ Aplicacion.instance.settings.altitudeUnit + " )");

		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_altura).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyHeight(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * A zero date leaves the picker at its default date. The calendar view is hidden.
	 */
	public final void showBirthDateDialog(long data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_fecha, null);
		final DatePicker datePicker = v.findViewById(R.id.fecha);
		if (data != 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(data);
			datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), null);
		}
		datePicker.setCalendarViewShown(false);
		new DialogFactory.Builder(this).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyBirthDate(datePicker, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * onActivityResult handles request code 2, and EXTRA_LOCAL_ONLY asks for images already on the
	 * device. If no activity can pick images, startActivityForResult throws and a toast appears
	 * instead.
	 */
	public final void pickAvatarImage() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		try {
			startActivityForResult(photoPickerIntent, 2);
		} catch (Exception e) {
			Aplicacion.instance.showToastResourceOnMain(R.string.no_activity, 1, 3);
		}

	}

	/**
	 * Back and outside touches can't dismiss it, so one button must be chosen. Login opens
	 * ActivityLogin and closes this screen, and the neutral button just closes it. The no-login
	 * button only dismisses the dialog, leaving the profile editable locally, where saveProfile's
	 * offline branch stores it.
	 */
	public final void showLoginError() {
		new DialogFactory.Builder(this)
				.setMessageRes(R.string.err_login)
				.setConfirmButtonRes(R.string.login, this::onLoginConfirmed)
				.setNeutralButtonRes(R.string.cancel, this::onLoginCancelled)
				.setCancelButtonRes(R.string.no_login, null).setCancelable(false)
				.setTitleRes(R.string.no_user_found).create().setCanceledOnTouchOutside(false).show();
	}

	public final void showNickDialog(String data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_nick, null);
		final EditText editBox = v.findViewById(R.id.nick);
		editBox.setText(data);
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.nick).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyNick(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * Prefills the weight in display units: 70 kg with the pound factor shows (int)(70 * 2.2046 +
	 * .5) = 154. Zero shows a hint with the unit.
	 */
	public final void showWeightDialog(float data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_peso, null);
		final EditText editBox = v.findViewById(R.id.peso);
		if (data > 0) {
			editBox.setText(String.valueOf((int) (data * weightFactor + .5)));
		} else {
			editBox.setHint(getString(R.string.pref_weight) + "  ("
					+ weightUnits + " )");
		}
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.pref_weight).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applyWeight(editBox, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	public final void showSexDialog(int data) {
		View v = View.inflate(this, R.layout.wpt_tipos_creator_sexo, null);
		final Spinner spinType = v.findViewById(R.id.sexo);
		spinType.setSelection(data);
		new DialogFactory.Builder(this)
				.setTitleRes(R.string.om_sexo).setCustomView(v)
				.setConfirmButtonRes(R.string.aceptar,
						(dialog, which) -> applySex(spinType, dialog, which))
				.setCancelButtonRes(R.string.cancel, null).create().show();
	}

	/**
	 * Wipes local account data: the fields, the session (replaced by an empty one with startTime
	 * -1 and the current date) and both multitrack lists, then toasts and closes. It runs after a
	 * successful delete, after delete error codes 22 or 23, after any delete error while the
	 * session is inactive, or when the user declines server deletion.
	 */
	public final void clearUserData() {
		password = null;
		nick = null;
		email = null;
		avatarPath = null;
		weight = 0;
		height = 0;
		birthMillis = 0;
		Aplicacion.instance.setSession(new RideSummary(-1, "", "",
				"", "", new Date(), 0, 0, 0, false, 0));
		MultitrackPrefs.saveShared(new ArrayList<>(0), false, null);
		MultitrackPrefs.saveDesired(new ArrayList<>(0), false, null);
		Aplicacion.instance.showToastResourceOnMain(R.string.delete_user, 1, 1);
		finish();
	}

	/**
	 * The positive answer to the warning for an active session sends the same request as
	 * confirmDeleteAccount's other branch.
	 */
	public final void onDeleteConfirmed(DialogInterface dialog, int which) {
		pendingAction = PendingAction.BORRANDO;
		showConnectingDialog();
		serverClient.deleteAccount(email, password, Aplicacion.locale.getLanguage());
	}

	/**
	 * Declining only clears local data; nothing is sent to the server.
	 */
	public final void onDeleteCancelled(DialogInterface dialog, int which) {
		clearUserData();
	}

	public final void onConnectionCancelled(DialogInterface dialog) {
		Aplicacion.instance.showShortToastResource(R.string.noconectando_, 1);
		serverClient.cancelRequests();
		finish();
	}

	/**
	 * An active session first shows a non-cancelable warning; otherwise the delete request goes
	 * straight to the server. manageHandlerMessage runs clearUserData on success, and also on any
	 * error while the session is inactive.
	 */
	public final void confirmDeleteAccount() {
		RideSummary session = Aplicacion.instance.getSession();
		if (session.isActive()) {
			new DialogWrapper.DialogBuilder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.delete_sicami).setCancelable(false)
					.setTheme(3)
					.setPositiveButton(R.string.yes, this::onDeleteConfirmed)
					.setNegativeButton(R.string.no, this::onDeleteCancelled)
					.create().show();
		} else {
			pendingAction = PendingAction.BORRANDO;
			showConnectingDialog();
			serverClient.deleteAccount(email, password, Aplicacion.locale.getLanguage());
		}
	}

	/**
	 * Posted to the UI thread by saveAvatar; it does nothing once the activity is destroyed.
	 */
	public final void setAvatarBitmap(Bitmap avatar) {
		if (destroyed)
			return;
		if (avatarView != null) {
			avatarView.setImageBitmap(avatar);
		}
	}

	/**
	 * Runs on a worker thread started by onActivityResult. It loads an 82dp thumbnail of the
	 * picked image and writes it as icon_avatar.png in the profile folder, where PNG ignores the
	 * quality argument 0. It then points avatarPath at that file and sets modified. Both branches
	 * dismiss the progress dialog opened in onActivityResult.
	 */
	public final void saveAvatar(Intent data) {

		String path = data.getData().toString();
		Bitmap loadedImage = BitmapUtils.loadThumbnail(path,
				82f * Aplicacion.instance.settings.density, 82f * Aplicacion.instance.settings.density, true);
		if (loadedImage != null) {
			File avatarFile = new File(aplicacion.settings.profileDir, "icon_avatar.png");
			try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
				loadedImage.compress(Bitmap.CompressFormat.PNG, 0, fos);
				modified = true;
				ActivityMiPerfil.this.avatarPath = avatarFile
						.getAbsolutePath();
				final Bitmap local = loadedImage;
				runOnUiThread(() -> setAvatarBitmap(local));
			} catch (Exception e) {
				e.printStackTrace();
				aplicacion.showToastResourceOnMain(R.string.error, 3, 3);
			}
			dismissProgressDialog();
		} else {
			dismissProgressDialog();
			aplicacion.showToastResourceOnMain(R.string.error, 3, 3);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 2, the gallery picker, is handled; a cancelled pick or a result without
		// data does nothing.
		switch (requestCode) {
			case 2:
				if (resultCode == Activity.RESULT_OK && data != null
						&& data.getData() != null) {
					displayProgressDialog(getString(R.string.proceso_largo), null, false);
					aplicacion.getWorkerPool().execute(() -> saveAvatar(data));
				}
				break;
		}
	}

	public final void onAvatarClick(View v) {
		pickAvatarImage();
	}

	public final void onNickClick(View v) {
		showNickDialog(nick);
	}

	public final void onSexClick(View v) {
		showSexDialog(sex);
	}

	public final void onWeightClick(View v) {
		showWeightDialog(weight);
	}

	public final void onBirthDateClick(View v) {
		showBirthDateDialog(birthMillis);
	}

	public final void onHeightClick(View v) {
		showHeightDialog(height);
	}

	public final void onMaxBpmClick(View v) {
		showMaxBpmDialog(maxBpm);
	}

	public final void onMinBpmClick(View v) {
		showMinBpmDialog(minBpm);
	}

	public final void onVo2Click(View v) {
		showVo2Dialog(vo2);
	}

	public final void onActivityClick(View v) {
		showActivityDialog();
	}

	/**
	 * which is the list index from showProfileDialog. Index 0 opens the close-session confirmation
	 * whether it was labelled logout or delete account, and index 2 exists only in the three-item
	 * list.
	 */
	public final void onOptionSelected(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			showProfileDialog(closeSessionRequest);
			break;
		case 1:
			showProfileDialog(editProfileRequest);
			break;
		case 2:
			PermissionHelper.runWithPermission(ActivityMiPerfil.this,
				this::syncWithServer, ActivityMiPerfil::showServiceUnavailableNotice);
			break;
		}
	}

	/**
	 * Checks, in order, that the new and old passwords are non-empty, that neither contains '|',
	 * and that the repeat matches. Any failure shows a toast and sends nothing.
	 */
	public final void onPasswordChangeConfirmed(View v, EditText etPass,
			DialogInterface dialog, int which) {
		final EditText etOldPass = v.findViewById(R.id.Et_pass);
		final EditText etPass2 = v.findViewById(R.id.Et_pass_retry);
		String newP2 = etPass2.getText().toString();
		String newOldP = etOldPass.getText().toString();
		String newP = etPass.getText().toString();
		if (newP.isEmpty() || newOldP.isEmpty()) {
			Aplicacion.instance.showToastResourceOnMain(R.string.error_noempty, 1, 3);
			return;
		}
		if (newP.contains("|") || newOldP.contains("|")) {
			Aplicacion.instance.showToastResourceOnMain(R.string.error_invalid_char, 1, 3);
			return;
		}
		if (!newP.equals(newP2)) {
			Aplicacion.instance.showToastResourceOnMain(R.string.error_pass, 1, 3);
			return;
		}
		// Nothing changes locally until the server confirms; the CHANGEPASS branch of
		// manageHandlerMessage commits newPassword.
		newPassword = newP;
		pendingAction = PendingAction.CHANGEPASS;
		showConnectingDialog();
		serverClient.changePassword(email, newOldP, newPassword, Aplicacion.locale.getLanguage());
	}

	/**
	 * Unparseable text, including an empty box, throws NumberFormatException and is ignored, so
	 * the value stays. The label rounds half up, so 185.6 shows as 186.
	 */
	public final void applyMaxBpm(EditText editBox, DialogInterface dialog,
			int which) {
		try {
			float value = Float.parseFloat(editBox.getText().toString());
			if (maxBpm != value) {
				maxBpm = value;
				modified = true;
				tvMaxBpm.setText(String.valueOf((int) (value + .5)));
			}
		} catch (NumberFormatException nfe) {
		}
	}

	public final void applyMinBpm(EditText editBox, DialogInterface dialog,
			int which) {
		try {
			float value = Float.parseFloat(editBox.getText().toString());
			if (minBpm != value) {
				modified = true;
				minBpm = value;
				tvMinBpm.setText(String.valueOf((int) (value + .5)));
			}
		} catch (NumberFormatException nfe) {
		}
	}

	public final void applyVo2(EditText editBox, DialogInterface dialog, int which) {
		try {
			float value = Float.parseFloat(editBox.getText().toString());
			if (vo2 != value) {
				modified = true;
				vo2 = value;
				tvVo2.setText(String.valueOf((int) (value + .5)));
			}
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Packs the level as selected*100 plus the numeric value of the matching
	 * entries_list_hr_coef_val item. With selected 2 and a value of 1.3, hrCoef becomes 201.3, and
	 * (int) 201.3 / 100 gives 2 back. This decoding needs each value to be at least 0 and below
	 * 100. Picking the current level again changes nothing.
	 */
	public final void applyActivityChoice(Spinner spinner, DialogInterface dialog,
			int which) {
		int selected = spinner.getSelectedItemPosition();
		int current = ((int) hrCoef) / 100;
		if (current == selected)
			return;
		hrCoef = selected
				* 100f
				+ Float.parseFloat(getResources().getStringArray(
						R.array.entries_list_hr_coef_val)[selected]);
		modified = true;
		tvActivity.setText(getResources().getStringArray(
				R.array.entries_list_hr_coef)[selected]);
	}

	/**
	 * The typed number is in display units and is divided by altitudeFactor before it is stored.
	 * The comparison is exact, so with a stored 175.6 shown as 176, typing 176 still counts as a
	 * change.
	 */
	public final void applyHeight(EditText editBox, DialogInterface dialog, int which) {
		try {
			float value = (float) (Float.parseFloat(editBox.getText()
					.toString()) / Aplicacion.instance.settings.altitudeFactor);
			if (height != value) {
				modified = true;
				height = value;
				tvHeight.setText(String.format(Aplicacion.fallbackLocale,
						"%d %s",
						(int) (value * Aplicacion.instance.settings.altitudeFactor + .5),
						Aplicacion.instance.settings.altitudeUnit));
			}
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Clearing the calendar first gives midnight of the chosen day in the default time zone, with
	 * no leftover time of day. Any exception leaves the fields unchanged.
	 */
	public final void applyBirthDate(DatePicker datePicker, DialogInterface dialog,
			int which) {

		try {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			c.set(Calendar.MONTH, datePicker.getMonth());
			c.set(Calendar.YEAR, datePicker.getYear());
			long newValue = c.getTimeInMillis();
			if (birthMillis != newValue) {
				modified = true;
				birthMillis = newValue;
				if (birthMillis != 0)
					tvBirthDate.setText(dateFormat.format(new Date(birthMillis)));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * An empty nick is accepted, and R.string.nombre is shown in its place.
	 */
	public final void applyNick(EditText editBox, DialogInterface dialog, int which) {
		String value = editBox.getText().toString();
		if (nick.equals(value))
			return;

		modified = true;
		nick = value;
		tvNick.setText(value.isEmpty() ? getString(R.string.nombre) : value);

	}

	/**
	 * The typed number is in display units: 154 with the pound factor stores 154 / 2.2046 ≈ 69.85,
	 * and the label shows (int)(.5 + 69.85 * 2.2046) = 154.
	 */
	public final void applyWeight(EditText editBox, DialogInterface dialog, int which) {
		try {
			float value = (float) (Float.parseFloat(editBox.getText()
					.toString()) / weightFactor);
			if (weight != value) {
				weight = value;
				modified = true;
				tvWeight.setText(String.format(Aplicacion.fallbackLocale,
						"%d%s", (int) (.5 + value * weightFactor),
						weightUnits));
			}
		} catch (NumberFormatException nfe) {
		}
	}

	public final void applySex(Spinner spinType, DialogInterface dialog, int which) {
		int i = spinType.getSelectedItemPosition();
		if (sex == i)
			return;
		sex = i;
		modified = true;
		tvSex.setText(getResources().getStringArray(R.array.entries_list_sexo)[i]);
	}

	public final void onLoginConfirmed(DialogInterface dialog, int which) {
		Intent intent = new Intent(ActivityMiPerfil.this, ActivityLogin.class);
		startActivity(intent);
		finish();
	}

	public final void onLoginCancelled(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * With credentials, it uploads the avatar as drawn on screen: avatarView is painted onto an
	 * 82dp square bitmap, then JPEG 75 and Base64 with the DEFAULT flags. Every field is sent with
	 * the session's email and password, and the birth date as yyyy-MM-dd. The screen isn't closed
	 * here; after a successful reply modified is false, so the next Back or Home closes it.
	 * Without credentials, it stores the fields in a new local session with startTime -1 and an
	 * empty email and password, then closes.
	 */
	public final void saveProfile() {
		if (aplicacion.hasCredentials()) {
			pendingAction = PendingAction.MODIFICANDO;
			showConnectingDialog();
			// Stays null when there is no avatar file or the encoding throws, and is sent that
			// way.
			String img = null;
			if (avatarPath != null && new File(avatarPath).exists()) {
				Bitmap bitmap = Bitmap.createBitmap(
						(int) (82 * Aplicacion.instance.settings.density),
						(int) (82 * Aplicacion.instance.settings.density),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				avatarView.draw(canvas);
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
					byte[] b = baos.toByteArray();
					img = Base64.encodeToString(b, Base64.DEFAULT);
				} catch (Exception e) {
				}
			}
			RideSummary session = Aplicacion.instance.getSession();

			serverClient.changeProfile(session.title,
					session.notes, nick, String.valueOf(sex),
					sdfDate.format(new Date(birthMillis)),
					String.valueOf(weight), String.valueOf(height),
					String.valueOf(minBpm), String.valueOf(maxBpm),
					String.valueOf(hrCoef), String.valueOf(vo2), img,
					Aplicacion.locale.getLanguage());

		} else {
			RideSummary session = new RideSummary(-1, "", "", nick,
					avatarPath, new Date(birthMillis), sex, weight, height,
					false, 0);
			session.setRollingResistance(hrCoef);
			session.setMaxHeartRate(maxBpm);
			session.setAveragePower(minBpm);
			session.setPeakPower(vo2);
			Aplicacion.instance.setSession(session);
			finish();
		}
	}

	/**
	 * Every reply first closes the progress dialog. An unparsable or null reply cancels
	 * outstanding requests and shows the connection error. A positive error code is handled per
	 * pending action or shown from mt_errors when the code indexes that array; codes past its end
	 * show nothing.
	 */
	@Override
	public void manageHandlerMessage(Message msg) {
		String response = msg.getData().getString("RESPONSE");
		ApiResponseParser.ApiResponse apiResponse = null;
		boolean error = false;
		try {
			apiResponse = responseParser.parseResponse(response);
		} catch (Exception e) {
			error = true;
		}
		dismissProgressDialog();
		if (apiResponse == null) {
			error = true;
		}
		if (error) {
			serverClient.cancelRequests();
			showProfileDialog(0);
			pendingAction = PendingAction.NONE;
			return;
		}

		if (apiResponse.error > 0) {
			// During deletion, any error while the session is inactive still wipes local data. For
			// an active session, codes 22 and 23 also wipe it, 34 shows a message naming the app,
			// and other codes go to mt_errors.
			if (pendingAction == PendingAction.BORRANDO) {
				RideSummary session = Aplicacion.instance.getSession();

				if (!session.isActive()) {
					clearUserData();
					return;
				}

				switch (apiResponse.error) {
				case 23:
				case 22:
					clearUserData();
					return;
				case 34:
					new DialogWrapper.DialogBuilder(ActivityMiPerfil.this)
							.setMessage(
									getString(R.string.sicami_pass,
											getString(R.string.app_name)))
							.setCanceledOnTouchOutside(true)
							.setPositiveButton(R.string.ok, null)
							.create().show();
					break;
				default:
					String[] mt_errors = getResources().getStringArray(
							R.array.mt_errors);
					if (apiResponse.error < mt_errors.length)
						Aplicacion.instance.postErrorMessage(
								mt_errors[apiResponse.error], 1, 3);
					break;
				}
			} else {
				String[] mt_errors = getResources().getStringArray(
						R.array.mt_errors);
				if (apiResponse.error < mt_errors.length)
					Aplicacion.instance.postErrorMessage(mt_errors[apiResponse.error], 1, 3);
			}
			pendingAction = PendingAction.NONE;
		} else {
			if (pendingAction == PendingAction.BORRANDO) {
				clearUserData();
				return;
			}
			// Builds a new session that carries the new password and copies the rest of the old
			// session into it; loadProfile then refreshes the screen.
			if (pendingAction == PendingAction.CHANGEPASS) {
				password = newPassword;
				RideSummary sessionOld = Aplicacion.instance.getSession();
				RideSummary sessionNew = new RideSummary(
						sessionOld.startTime, sessionOld.title,
						newPassword, sessionOld.category,
						sessionOld.device, sessionOld.date,
						sessionOld.weight, sessionOld.distance,
						sessionOld.elevation, false, sessionOld.durationMs);
				sessionNew.setRollingResistance(sessionOld.getPeakPower());
				sessionNew.setMaxHeartRate(sessionOld.getRollingResistance());
				sessionNew.setAveragePower(sessionOld.getMaxHeartRate());
				sessionNew.setPeakPower(sessionOld.getAveragePower());
				sessionNew.setActive(sessionOld.isActive());
				Aplicacion.instance.setSession(sessionNew);
				Aplicacion.instance.showToastResourceOnMain(R.string.changed_pass, 1, 4);
				loadProfile();
			} else if (pendingAction == PendingAction.MODIFICANDO) {
				RideSummary sessionOld = Aplicacion.instance.getSession();
				RideSummary sessionNew = new RideSummary(
						sessionOld.startTime, sessionOld.title,
						sessionOld.notes, nick, avatarPath, new Date(
								birthMillis), sex, weight, height, false, sessionOld.durationMs);

				sessionNew.setRollingResistance(hrCoef);
				sessionNew.setMaxHeartRate(maxBpm);
				sessionNew.setAveragePower(minBpm);
				sessionNew.setPeakPower(vo2);
				sessionNew.setActive(sessionOld.isActive());
				Aplicacion.instance.setSession(sessionNew);
				modified = false;
				Aplicacion.instance.showToastResourceOnMain(
						R.string.om_aviso_user_updated_ok, 1, 1);
				loadProfile();
			} else if (pendingAction == PendingAction.SICAMI) {
				RideSummary sessionOld = Aplicacion.instance.getSession();
				sessionOld.setActive(true);
				CredentialsStore.save(sessionOld);
			}
			pendingAction = PendingAction.NONE;

		}
		// Menu group 0 is visible only when a non-empty password is stored. This step is skipped
		// when the reply leads to clearUserData, and while the screen has no options menu (a
		// window without an action bar makes none until it is opened).
		if (optionsMenu != null) optionsMenu
				.setGroupVisible(
						0,
						!(password == null || password
								.isEmpty()));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with unsaved changes saves instead of closing; with credentials, the screen stays
		// until the server replies.
		if (keyCode == KeyEvent.KEYCODE_BACK && modified) {
			saveProfile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings item (group 1, id 1) is added only with credentials; returning true still
		// shows the menu.
		optionsMenu = menu;
		if (aplicacion.hasCredentials()) {
			menu.add(1, 1, 0, "")
					.setIcon(IconUtil.getIcon(R.drawable.botones_ajustes,
							aplicacion.settings.iconColor))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (Aplicacion.instance.settings.appVibra) {
			VibrationHelper.vibrateTick();
		}
		switch (itemId) {
		// Home behaves like Back: it saves when modified and otherwise closes.
		case android.R.id.home:
			if (modified)
				saveProfile();
			else
				finish();
			return true;
		case 1:
			showProfileDialog(optionsRequest);
			return true;
		default:
			break;
		}

		return false;
	}
}
