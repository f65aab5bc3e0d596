/*
 * Runs the app's account screens: a menu, a registration form, a body-data form, an email login
 * form and several confirmation screens. Each screen is a fragment swapped into one container by
 * replaceFragment, which records its number in screen. The fragments write form values into the
 * activity's public fields, set loginMode, show the connecting dialog through submit and then call
 * a request on client. Replies are handled in manageHandlerMessage. It parses the reply, dismisses
 * the dialog and uses loginMode to decide whether to store a new session, merge the server's lists
 * into entries and extraEntries, or chain a login after an ACCEPT_SICAMI request. loginMode must
 * therefore be set before each request is sent.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.ActivityNav;
import unnamed.ApiResponseParser;
import unnamed.BuildFlags;
import unnamed.DialogWrapper;
import unnamed.MathUtils;
import unnamed.MessageDialogFragment;
import unnamed.MultitrackPrefs;
import unnamed.OruxMapsApi;
import unnamed.PermissionHelper;
import unnamed.ProfileUtils;
import unnamed.RideSummary;
import unnamed.ShareableItem;
import unnamed.StringUtils2;

public class ActivityLogin extends MiSherlockFragmentActivity {

    /**
     * Handed to the API client in onCreate; reply messages carrying a "RESPONSE" string are read
     * back in manageHandlerMessage.
     */
    public final Handler messageHandler = new ActivityHandler(this);
    /**
     * Number of the fragment last placed by replaceFragment (1, 2, 3, 4, 5 or 7); onKeyDown uses
     * it to choose between going back to screen 3 and finishing.
     */
    public int screen;
    /**
     * List loaded with MultitrackPrefs.loadShared; after a successful login it gets the server's
     * first message list merged into it by key, is saved again, and is cleared in onDestroy.
     */
    public ArrayList entries;
    /**
     * Counterpart of entries loaded with MultitrackPrefs.loadDesired; it takes the server's second
     * message list on login.
     */
    public ArrayList extraEntries;

    /**
     * Form values shared between the fragments and the requests; onCreate seeds name, gender,
     * weight, height and birthTime from the current session, and birthTime is in epoch
     * milliseconds.
     */
    public String email;
    public int gender;
    public long birthTime;
    public String name;
    public String password;
    public float weight;
    public float height;
    public OruxMapsApi client;
    /**
     * Tells manageHandlerMessage which request a reply belongs to; it must be set before the
     * request is sent, because the reply is read against its value at arrival time.
     */
    public LoginMode loginMode;
    /**
     * Set from the body-data checkbox; when true, a successful registration adds "SICAMI" to the
     * profile's auto_integration setting.
     */
    public boolean syncEnabled;
    /**
     * Screen number from the "pantalla" intent extra, 1 when absent; back from screen 7 returns to
     * screen 3 only when this is 1.
     */
    public int startScreen;

    /**
     * Set by EmailLoginFragment when the availability check passes and before a registration
     * request; it decides between a migration request and a plain login, and is stored into the
     * new session with setActive.
     */
    public boolean sicamiMode;

    /**
     * NONE means no request pending; each other value matches one client request: newAccount,
     * forgottenPassword, login and acceptMigration.
     */
    public enum LoginMode {NONE, REGISTRANDO, REMEMBERPASS, LOGIN, ACCEPT_SICAMI}

    /**
     * A missing "RESPONSE" string or a parse exception both set errorType to 1, which cancels
     * pending requests and shows the login error dialog without changing loginMode. A parsed reply
     * with error above 0 resets loginMode and shows the matching message. Otherwise the branch is
     * chosen by loginMode.
     */
    @Override
    public void manageHandlerMessage(Message msg) {
        String replystr = msg.getData().getString("RESPONSE");
        ApiResponseParser.ApiResponse response = null;
        int errorType = 0;
        try {
            if (replystr != null) {
                ApiResponseParser parser = new ApiResponseParser();
                response = parser.parseResponse(replystr);
            } else {
                errorType = 1;
            }
        } catch (Exception e) {
            errorType = 1;
        }
        // Runs before any branch, so the connecting dialog opened by submit is closed on every
        // reply, good or bad.
        dismissProgressDialog();
        if (errorType == 0 && response != null) {
            if (response.error > 0) {
                loginMode = LoginMode.NONE;
                // The server error code indexes the mt_errors string array; a code at or past the
                // array's length produces no toast and the method returns silently.
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                if (response.error < errors.length) {
                    safeToast(errors[response.error], 2);
                    // For error code 34 an extra dialog with the sicami_pass text is shown on top
                    // of the toast.
                    if (response.error == 34) {
                        new DialogWrapper.DialogBuilder(ActivityLogin.this).setMessage(getString(R.string.sicami_pass, getString(R.string.app_name))).setCanceledOnTouchOutside(true)
                                .setPositiveButton(R.string.ok, null).create().show();
                    }
                }
                return;
            } else {
                if (loginMode == LoginMode.REGISTRANDO) {
                    // Registration success: a new session is built from the form fields with id
                    // -1L. Rolling resistance, max heart rate, average power and peak power are
                    // carried over from the session it replaces, since the form does not ask for
                    // them.
                    RideSummary session = Aplicacion.instance.getSession();
                    Date profileDate = new Date(birthTime);
                    RideSummary sesionNueva = new RideSummary(-1L, email, password, name, session.device, profileDate, gender, weight, height, false, System.currentTimeMillis());
                    sesionNueva.setRollingResistance(session.getRollingResistance());
                    sesionNueva.setMaxHeartRate(session.getMaxHeartRate());
                    sesionNueva.setAveragePower(session.getAveragePower());
                    sesionNueva.setPeakPower(session.getPeakPower());
                    sesionNueva.setActive(sicamiMode);
                    Aplicacion.instance.setSession(sesionNueva);
                    if (syncEnabled) {
                        SharedPreferences options = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
                        // The contains check keeps the entry from being added twice. The new entry
                        // goes first, joined as the settings' multi-select stores it: "A" becomes
                        // "SICAMI , A", and an empty value becomes "SICAMI".
                        if (!aplicacion.settings.autoIntegration.contains("SICAMI")) {
                            aplicacion.settings.autoIntegration = "SICAMI" + (aplicacion.settings.autoIntegration.isEmpty() ? "" : " , ") + aplicacion.settings.autoIntegration;
                            options.edit().putString("auto_integration", aplicacion.settings.autoIntegration).apply();
                        }
                    }
                    // Shows screen 7, whose button opens the profile screen with the "update"
                    // extra.
                    replaceFragment(7);
                } else if (loginMode == LoginMode.REMEMBERPASS) {
                    safeToast(R.string.remember_pass, 4);
                    finish();
                } else if (loginMode == LoginMode.LOGIN) {
                    boolean existe;
                    // Both loops merge by key: with entries keys [a, b] and a server list of [b,
                    // c], only c is appended, giving [a, b, c]. Items already stored keep their
                    // own objects, and an item appearing twice in the server list is added once.
                    for (ShareableItem itsh : (ArrayList<ShareableItem>) ((ArrayList) response.messages).get(0)) {
                        existe = false;
                        for (ShareableItem itent : (ArrayList<ShareableItem>) entries) {
                            if (itsh.key.equals(itent.key)) {
                                existe = true;
                                break;
                            }
                        }
                        if (!existe) {
                            entries.add(itsh);
                        }
                    }
                    for (ShareableItem itsh : (ArrayList<ShareableItem>) ((ArrayList) response.messages).get(1)) {
                        existe = false;
                        for (ShareableItem itent : (ArrayList<ShareableItem>) extraEntries) {
                            if (itsh.key.equals(itent.key)) {
                                existe = true;
                                break;
                            }
                        }
                        if (!existe) {
                            extraEntries.add(itsh);
                        }
                    }
                    // Persists both merged lists before the session is replaced and the activity
                    // finishes.
                    MultitrackPrefs.saveShared(entries, false, null);
                    MultitrackPrefs.saveDesired(extraEntries, false, null);
                    RideSummary sesionNueva = new RideSummary(response.profile.startTime, response.profile.title, password, response.profile.category, response.profile.device, response.profile.date, response.profile.weight, response.profile.distance, response.profile.elevation, true, response.profile.durationMs);
                    RideSummary session = aplicacion.getSession();
                    // Each server profile value is used only when it is above zero; otherwise the
                    // current session's value is kept. Rolling resistance also falls back when it
                    // equals exactly 0.049, so 0.049 from the server leaves, for example, a stored
                    // 0.006 in place.
                    if (response.profile.getRollingResistance() > 0.f && response.profile.getRollingResistance() != 0.049f) {
                        sesionNueva.setRollingResistance(response.profile.getRollingResistance());
                    } else {
                        sesionNueva.setRollingResistance(session.getRollingResistance());
                    }
                    if (response.profile.getAveragePower() > 0.f) {
                        sesionNueva.setAveragePower(response.profile.getAveragePower());
                    } else {
                        sesionNueva.setAveragePower(session.getAveragePower());
                    }
                    if (response.profile.getMaxHeartRate() > 0.f) {
                        sesionNueva.setMaxHeartRate(response.profile.getMaxHeartRate());
                    } else {
                        sesionNueva.setMaxHeartRate(session.getMaxHeartRate());
                    }
                    if (response.profile.getPeakPower() > 0.f) {
                        sesionNueva.setPeakPower(response.profile.getPeakPower());
                    } else {
                        sesionNueva.setPeakPower(session.getPeakPower());
                    }
                    sesionNueva.setActive(sicamiMode);
                    Aplicacion.instance.setSession(sesionNueva);
                    Intent intent = new Intent(this, ActivityMiPerfil.class);
                    startActivity(intent);
                    finish();
                } else if (loginMode == LoginMode.ACCEPT_SICAMI) {
                    safeToast(R.string.mig_success, 4);
                    loginMode = LoginMode.LOGIN;
                    showConnectingDialog();
                    client.login(email, password, Aplicacion.locale.getLanguage(), true);
                    return;
                }
                // Reached after the REGISTRANDO, REMEMBERPASS and LOGIN branches (even after
                // finish was called) and when loginMode was NONE.
                loginMode = LoginMode.NONE;
            }
        } else {
            // Covers a missing or unparseable reply: pending requests are dropped and
            // showStartDialog(0) shows the login error dialog.
            client.cancelRequests();
            showStartDialog(0);
        }
    }


    /**
     * Screen 1: entry menu whose buttons lead to login (4), registration (2), closing the
     * activity, or screen 5 after clearing the remember flag.
     */
    public static class LoginMenuFragment extends Fragment {
        /**
         * Every branch first checks that the fragment is still attached; a detached click does
         * nothing.
         */
        public final View.OnClickListener clickListener = view -> {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            int id = view.getId();
            if (id == R.id.bt_entrar) {
                activityLogin.showFragment(4);
            } else if (id == R.id.bt_registrarse) {
                activityLogin.showFragment(2);
            } else if (id == R.id.bt_recordar) {
                activityLogin.finish();
            } else if (id == R.id.bt_norecordar) {
                // Writes false to the profile's recuerda_ligon preference before showing screen 5,
                // so the choice is stored even if that screen is left with back.
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("recuerda_ligon", false).apply();
                activityLogin.showFragment(5);
            } else if (id == R.id.bt_policy) {
                // ActivityNotFoundException is swallowed, so a device without a browser just
                // ignores the tap.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maps-vendor.example/licencia.htm"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.aw_fragment_login1, container, false);
            rootView.findViewById(R.id.bt_entrar).setOnClickListener(clickListener);
            rootView.findViewById(R.id.bt_registrarse).setOnClickListener(clickListener);
            rootView.findViewById(R.id.bt_recordar).setOnClickListener(clickListener);
            rootView.findViewById(R.id.bt_norecordar).setOnClickListener(clickListener);
            rootView.findViewById(R.id.bt_policy).setOnClickListener(clickListener);
            return rootView;
        }
    }

    /**
     * Screen 2: collects email, name, password twice, birth date and gender, validates them in
     * submitRegistration and moves to screen 3; the request itself is sent from BodyDataFragment.
     */
    public static class RegisterFragment extends Fragment {
        public Button emailButton;
        /**
         * Long date style in the app locale; the same instance both formats the birth date onto
         * the button and parses it back in submitRegistration, so the two must stay identical.
         */
        public final DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Aplicacion.locale);

        /**
         * Fields are refilled from the activity so returning from screen 3 keeps the entered name,
         * gender, date and email; the password boxes start empty. Listeners are attached only when
         * the fragment is attached to the activity.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ActivityLogin activityLogin = (ActivityLogin) getActivity();
            View rootView = inflater.inflate(R.layout.aw_fragment_login2, container, false);
            if (activityLogin == null) return rootView;

            EditText etNombre = (EditText) rootView.findViewById(R.id.et_nombre);
            if (activityLogin.name != null) etNombre.setText(activityLogin.name);
            EditText etPassw = (EditText) rootView.findViewById(R.id.et_passw);
            EditText etConfirmar = (EditText) rootView.findViewById(R.id.et_confirmar);

            final Button btNacimiento = (Button) rootView.findViewById(R.id.et_nacimiento);
            // With no stored date, today is shown and stored, so birthTime is non-zero from here
            // on.
            if (activityLogin.birthTime == 0) activityLogin.birthTime = System.currentTimeMillis();
            btNacimiento.setText(df.format(new Date(activityLogin.birthTime)));
            btNacimiento.setOnClickListener(view -> pickBirthDate(activityLogin, btNacimiento, view));

            final RadioButton rbHombre = (RadioButton) rootView.findViewById(R.id.rb_hombre);
            final RadioButton rbMujer = (RadioButton) rootView.findViewById(R.id.rb_mujer);
            final RadioButton rbOther = (RadioButton) rootView.findViewById(R.id.rb_other);
            // gender 0 checks rb_hombre, 1 checks rb_mujer, and any other value checks rb_other.
            if (activityLogin.gender == 0) rbHombre.setChecked(true);
            else if (activityLogin.gender == 1) rbMujer.setChecked(true);
            else rbOther.setChecked(true);
            // The email comes only from the account picker's result or the previous value; the
            // button's text is what submitRegistration reads as the email.
            emailButton = (Button) rootView.findViewById(R.id.bt_email);
            if (activityLogin.email != null && !activityLogin.email.isEmpty()) {
                emailButton.setText(activityLogin.email);
            }
            emailButton.setOnClickListener(this::openAccountPicker);
            Button btnAceptar = (Button) rootView.findViewById(R.id.bt_aceptar);
            btnAceptar.setOnClickListener(v -> submitRegistration(etPassw, etConfirmar, etNombre, rbHombre, rbMujer, btNacimiento, v));
            Button btnVolver = (Button) rootView.findViewById(R.id.bt_volver);
            btnVolver.setOnClickListener(this::goBack);
            return rootView;
        }

        /**
         * Opens a date picker positioned on the stored birth date; the chosen date comes back
         * through onDateSet.
         */
        public final void pickBirthDate(ActivityLogin activityLogin, Button btNacimiento, View view) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null) return;
            // Start from the stored birth date if there is one, else from today
            final Calendar c = Calendar.getInstance();
            if (activityLogin.birthTime != 0) c.setTimeInMillis(activityLogin.birthTime);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Show the date picker
            new DatePickerDialog(fragmentActivity, (datePicker, year1, month1, day1) -> onDateSet(activityLogin, btNacimiento, datePicker, year1, month1, day1), year, month, day).show();
        }

        /**
         * Lets the user choose an email account of the listed types. Request code 424 ties the
         * result to onActivityResult. If the picker cannot start, a toast is shown and the email
         * text stays unchanged.
         */
        private void openAccountPicker(View view) {
            Intent accountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{
                    "com.google",
                    "com.google.android.legacyimap",
                    "com.google.android.gm.pop3",
                    "com.google.android.gm.exchange",
                    "com.samsung.android.email",
                    "com.microsoft.workaccount"
            }, false, null, null, null, null);
            try {
                startActivityForResult(accountIntent, 424);
            } catch (Exception e) {
                Aplicacion.instance.showToastResourceOnMain(R.string.om_cuenta_google, 0, 3);
            }
        }

        /**
         * Same path as the hardware back key; from screens 2 and 4 onKeyDown finishes the
         * activity.
         */
        private void goBack(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }

        /**
         * Calendar.clear zeroes every field before the date is set, so the stored time is local
         * midnight. Picking year 1990, month 4, day 12 stores midnight of 12 May 1990, as months
         * are 0-based in both the picker and Calendar.
         */
        public final void onDateSet(ActivityLogin activityLogin, Button btNacimiento, DatePicker datePicker, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, day);
            activityLogin.birthTime = c.getTimeInMillis();
            btNacimiento.setText(df.format(new Date(activityLogin.birthTime)));
        }

        /**
         * Checks run in order and stop at the first failure: birth date parse, an '@' in the
         * email, no empty name or password fields, no '|' in them, and matching passwords. Only
         * when all pass does the flow move to screen 3. The values are copied into the activity
         * before the checks, so a failing form still overwrites the stored fields.
         */
        public final void submitRegistration(EditText password, EditText confirm, EditText name, RadioButton haveMale, RadioButton haveFemale, Button birthDate, View view) {
            final ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.email = emailButton.getText().toString();
            activityLogin.password = password.getText().toString();
            String confirmPassword = confirm.getText().toString();
            activityLogin.name = name.getText().toString();

            activityLogin.gender = haveMale.isChecked() ? 0 : (haveFemale.isChecked() ? 1 : 2);
            // The date is parsed from the button text, not from a stored value, so it depends on
            // df matching the text written by onCreateView and onDateSet.
            String bd = birthDate.getText().toString();
            try {
                activityLogin.birthTime = df.parse(bd).getTime();
            } catch (ParseException e) {
                activityLogin.safeToast(R.string.om_error_nac, 3);
                return;
            }
            if (!activityLogin.email.contains("@")) {
                activityLogin.safeToast(R.string.om_error_email2, 3);
            } else if (activityLogin.name.isEmpty() || activityLogin.password.isEmpty() || confirmPassword.isEmpty()) {
                activityLogin.safeToast(R.string.error_noempty);
            } else if (activityLogin.name.contains("|") || activityLogin.password.contains("|") || confirmPassword.contains("|")) {
                activityLogin.safeToast(R.string.error_invalid_char, 3);
            } else if (!activityLogin.password.equals(confirmPassword)) {
                activityLogin.safeToast(R.string.error_pass, 3);
            } else {
                ((ActivityLogin) getActivity()).showFragment(3);
            }
        }

        /**
         * On RESULT_OK the chosen account name is used as the email only if
         * StringUtils2.isValidEmail accepts it; otherwise an error dialog is shown and the button
         * keeps its old text.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 424 && resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (StringUtils2.isValidEmail(accountName)) {
                    emailButton.setText(accountName);
                } else {
                    MessageDialogFragment.newInstanceWithType(null, getString(R.string.err_email), false, 1)
                            .showDialog(getActivity().getSupportFragmentManager(), "", true);

                }
            }
        }
    }

    /**
     * Finishes at once if the app is not started or the build has none of the donate, paid or
     * premium flags. Otherwise it copies the session into the form fields, shows the start screen
     * and creates the client. It then loads the two lists, requests GET_ACCOUNTS and shows the
     * privacy dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate((Bundle) null, Aplicacion.instance.settings.themeStyle);
        if (finishIfAppNotStarted()) return;
        getWindow().setBackgroundDrawable(null);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main_login);
        removeActionBar();
        // fuera si free
        if (!BuildFlags.donateVersion && !BuildFlags.paidVersion && !BuildFlags.premiumVersion) {
            safeToast(R.string.only_donate2, 4);
            finish();
            return;
        }
        RideSummary record = aplicacion.getSession();
        name = record.category;
        gender = record.weight;
        weight = record.distance;
        height = record.elevation;
        birthTime = record.date.getTime();
        // The "pantalla" extra picks the first fragment; a value that replaceFragment does not
        // know leaves the container empty and screen at 0.
        startScreen = getIntent().getIntExtra("pantalla", 1);
        replaceFragment(startScreen);
        // Created after the start fragment is requested; the fragments reach it only through their
        // listeners, after the views exist.
        client = new OruxMapsApi(messageHandler);
        extraEntries = MultitrackPrefs.loadDesired(false, null);
        entries = MultitrackPrefs.loadShared(false, null);
        loginMode = LoginMode.NONE;
        // Request code 13 is checked in onRequestPermissionsResult to react to a refusal.
        ActivityNav.requestPermission(this, true, Manifest.permission.GET_ACCOUNTS, R.string.perm_accounts, 13);
        // The privacy dialog cannot be cancelled; its negative button calls onPrivacyDeclined,
        // which closes the activity.
        showStartDialog(1);
    }

    /**
     * Back is always consumed. Screens 1, 2, 3, 4 and 5 finish the activity. Screen 7 returns to
     * screen 3 when startScreen is 1 and finishes otherwise. So with startScreen 1, back on screen
     * 7 shows screen 3, and back there finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (screen >= 3 && screen != 4) {
                if (screen >= 6 && startScreen == 1) {
                    replaceFragment(3);
                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (an interrupted request) counts as refused, as does any first
        // result other than 0, PERMISSION_GRANTED.
        if (requestCode == 13 && (grantResults.length == 0 || grantResults[0] != 0)) {
            // The error dialog cannot be cancelled; its negative button opens this app's system
            // settings page through openAppSettings, and dismissing it finishes the activity.
            DialogWrapper dialog = new DialogWrapper.DialogBuilder(this).setMessage(getString(R.string.err_acc_acc)).setTheme(3).setCancelable(false).setPositiveButton(R.string.cancel, null)
                    .setNegativeButton(R.string.go_sett, this::openAppSettings).setOnDismissListener(this::onPermissionDialogDismissed).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }


    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setLoginMode(LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    public boolean isSicamiMode() {
        return sicamiMode;
    }

    public void setSicamiMode(boolean sicamiMode) {
        this.sicamiMode = sicamiMode;
    }

    public OruxMapsApi getClient() {
        return client;
    }

    /**
     * Only shows the connecting dialog; callers set loginMode first and send the client request
     * right after, so the dialog is up when manageHandlerMessage dismisses it.
     */
    public void submit() {
        showConnectingDialog();
    }

    public void showFragment(int selection) {
        replaceFragment(selection);
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * Maps a screen number to a new fragment and records it in screen; numbers without a case, 6
     * among them, change nothing. commitAllowingStateLoss lets the swap happen even after the
     * activity's state has been saved, for example when it is triggered from a reply, at the cost
     * of that transaction not being kept in the saved state.
     */
    public final void replaceFragment(int number) {
        Fragment newFragment = null;
        switch (number) {
            case 1:
                newFragment = new LoginMenuFragment();
                screen = 1;
                break;
            case 2:
                newFragment = new RegisterFragment();
                screen = 2;
                break;
            case 3:
                newFragment = new BodyDataFragment();
                screen = 3;
                break;
            case 4:
                newFragment = new EmailLoginFragment();
                screen = 4;
                break;
            case 5:
                newFragment = new AcceptFragment();
                screen = 5;
                break;
            case 7:
                newFragment = new ProfileRedirectFragment();
                screen = 7;
                break;
        }
        if (newFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFragment, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Cancelling this dialog runs onConnectionCancelled.
     */
    private void showConnectingDialog() {
        displayProgressDialog(getString(R.string.conectando_), this::onConnectionCancelled, false);
    }

    /**
     * Type 0 shows the login error message, type 1 the privacy dialog; any other value shows
     * nothing.
     */
    private void showStartDialog(int type) {
        DialogWrapper dialog;
        if (type == 0) {
            MessageDialogFragment messageDialog = MessageDialogFragment.newInstanceWithType(null, getString(R.string.om_error_login), false, 1);
            messageDialog.showDialog(getSupportFragmentManager(), "", true);
        } else if (type == 1) {
            dialog = new DialogWrapper.DialogBuilder(this).setMessage(getString(R.string.data_policy)).setTitle(R.string.privacy).setCancelable(false).setPositiveButton(R.string.aceptar, null)
                    .setNegativeButton(R.string.cancel, this::onPrivacyDeclined).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Drops pending requests so no reply reaches manageHandlerMessage after the user gave up, and
     * closes the activity.
     */
    public final void onConnectionCancelled(DialogInterface dialogInterface) {
        safeToast(R.string.noconectando_, 2);
        client.cancelRequests();
        finish();
    }

    /**
     * Screen 5: a single button that closes the activity.
     */
    public static class AcceptFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.aw_fragment_login5, container, false);
            Button btnAceptar = (Button) rootView.findViewById(R.id.bt_aceptar);
            btnAceptar.setOnClickListener(this::closeActivity);
            return rootView;
        }

        private void closeActivity(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin != null) activityLogin.finish();
        }
    }

    /**
     * Screen 4: email login with a password field, account picker, password recovery and back.
     * While the view is built it starts the availability check that can switch the activity into
     * sicami mode.
     */
    public static class EmailLoginFragment extends Fragment {
        public Button emailButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.aw_fragment_login4, container, false);
            EditText etPassw = (EditText) rootView.findViewById(R.id.et_passw);
            emailButton = (Button) rootView.findViewById(R.id.bt_email);
            emailButton.setOnClickListener(this::openAccountPicker);
            Button btnAceptar = (Button) rootView.findViewById(R.id.bt_aceptar);
            btnAceptar.setOnClickListener(v -> submitLogin(etPassw, v));
            Button btnVolver = (Button) rootView.findViewById(R.id.bt_volver);
            btnVolver.setOnClickListener(this::goBack);
            Button btnRecPass = (Button) rootView.findViewById(R.id.bt_rec_passw);
            btnRecPass.setOnClickListener(this::sendPasswordRecovery);
            setupPermissionCheck();
            return rootView;
        }

        private void openAccountPicker(View view) {
            Intent accountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{
                    "com.google",
                    "com.google.android.legacyimap",
                    "com.google.android.gm.pop3",
                    "com.google.android.gm.exchange",
                    "com.samsung.android.email",
                    "com.microsoft.workaccount"
            }, false, null, null, null, null);
            try {
                startActivityForResult(accountIntent, 424);
            } catch (Exception e) {
                Aplicacion.instance.showToastResourceOnMain(R.string.om_cuenta_google, 0, 3);
            }
        }

        private void goBack(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }

        /**
         * Sends a password recovery request for the picked email after only the '@' check; the
         * reply is handled in the REMEMBERPASS branch, which toasts and finishes.
         */
        private void sendPasswordRecovery(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.setEmail(emailButton.getText().toString());
            if (!activityLogin.email.contains("@")) {
                Aplicacion.instance.showToastResourceOnMain(R.string.om_error_email2, 1, 3);
            } else {
                activityLogin.setLoginMode(LoginMode.REMEMBERPASS);
                activityLogin.submit();
                // The empty second argument is passed as it stands; the sicami flag chooses the
                // variant of the request.
                activityLogin.client.forgottenPassword(activityLogin.email, "", Aplicacion.locale.getLanguage(), activityLogin.isSicamiMode());
            }
        }

        /**
         * Runs from onCreateView: PermissionHelper.checkAvailability is given enableSicami and
         * onServiceUnavailable as its two callbacks.
         */
        private void setupPermissionCheck() {
            PermissionHelper.checkAvailability(getActivity(), this::enableSicami, this::onServiceUnavailable);
        }

        /**
         * Validates email ('@' present), a non-empty password and no '|' in it, then clears the
         * password box and sends the request. When sicami mode is on the request is
         * acceptMigration under ACCEPT_SICAMI, whose success chains a login; otherwise it is a
         * plain login under LOGIN.
         */
        public final void submitLogin(EditText etPassw, View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.setEmail(emailButton.getText().toString());
            activityLogin.setPassword(etPassw.getText().toString());
            if (!activityLogin.email.contains("@")) {
                Aplicacion.instance.showToastResourceOnMain(R.string.om_error_email2, 1, 3);
            } else if (activityLogin.password.isEmpty()) {
                Aplicacion.instance.showToastResourceOnMain(R.string.error_noempty, 1, 3);
            } else if (activityLogin.password.contains("|")) {
                Aplicacion.instance.showToastResourceOnMain(R.string.error_invalid_char, 1, 3);
            } else {
                etPassw.setText("");
                if (activityLogin.isSicamiMode()) {
                    activityLogin.setLoginMode(LoginMode.ACCEPT_SICAMI);
                    activityLogin.submit();
                    activityLogin.client.acceptMigration(activityLogin.email, activityLogin.password, Aplicacion.locale.getLanguage());
                } else {
                    activityLogin.setLoginMode(LoginMode.LOGIN);
                    activityLogin.submit();
                    activityLogin.client.login(activityLogin.email, activityLogin.password, Aplicacion.locale.getLanguage(), false);
                }
            }
        }

        public final void enableSicami() {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            activityLogin.setSicamiMode(true);
        }

        /**
         * Shows the unavailable-service toast and closes the whole activity, not just this screen.
         */
        public final void onServiceUnavailable() {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, 0, 3);
            activityLogin.finish();
        }

        /**
         * Same account handling as in RegisterFragment, for this fragment's own email button.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 424 && resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (StringUtils2.isValidEmail(accountName)) {
                    emailButton.setText(accountName);
                } else {
                    MessageDialogFragment.newInstanceWithType(null, getString(R.string.err_email), false, 1)
                            .showDialog(getActivity().getSupportFragmentManager(), "", true);

                }
            }
        }
    }

    /**
     * Opens the system details page for this app's package so the user can grant the permission
     * there.
     */
    public final void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    public final void onPermissionDialogDismissed(DialogInterface dialog) {
        finish();
    }

    public final void onPrivacyDeclined(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Screen 3: weight and height in the user's units, converted to the stored units before the
     * registration request is sent with newAccount.
     */
    public static class BodyDataFragment extends Fragment {
        /**
         * 1.0 when the profile's peso_units is kg, otherwise 2.2046227 pounds per kilogram; the
         * shown value is stored value times this factor, and the stored value is entered value
         * divided by it.
         */
        public float kgLbFactor;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.aw_fragment_login3, container, false);
            SharedPreferences options = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
            // The leading space is part of the comparison below: " kg" matches only when the
            // preference is exactly "kg", and a missing preference defaults to kg.
            String pesoLabel = " " + options.getString("peso_units", "kg");
            kgLbFactor = (" kg".equals(pesoLabel) ? 1.0f : 2.2046227f);
            EditText et_peso = (EditText) rootView.findViewById(R.id.et_peso);
            et_peso.setHint(getString(R.string.pref_weight) + "  (" + pesoLabel + " )");
            EditText et_altura = (EditText) rootView.findViewById(R.id.et_altura);
            et_altura.setHint(getString(R.string.om_altura) + "  ( " + Aplicacion.instance.settings.heightUnit + " )");
            final ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return rootView;
            // Only positive values are prefilled. With 70 kg stored and pound units the box shows
            // round(70 × 2.2046227, 1) = 154.3; height uses the settings' heightFactor the same
            // way.
            if (activityLogin.getWeight() > 0.0f)
                et_peso.setText(String.valueOf(MathUtils.round(activityLogin.getWeight() * kgLbFactor, 1)));
            if (activityLogin.getHeight() > 0.0f)
                et_altura.setText(String.valueOf(MathUtils.round((float) (activityLogin.getHeight() * Aplicacion.instance.settings.heightFactor), 1)));
            Button btnAceptar = (Button) rootView.findViewById(R.id.bt_cont);
            btnAceptar.setOnClickListener(view -> submitBodyData(et_peso, et_altura, rootView, view));
            Button btnVolver = (Button) rootView.findViewById(R.id.bt_volver);
            btnVolver.setOnClickListener(this::goBack);
            return rootView;
        }

        /**
         * Returns to the registration form rather than using onKeyDown, which would finish the
         * activity from this screen.
         */
        private void goBack(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin != null) activityLogin.showFragment(2);
        }

        /**
         * Converts the entered values back to stored units: 154.3 lb becomes 154.3 / 2.2046227 ≈
         * 69.99 kg. A box that does not parse as a float leaves the previous weight or height
         * unchanged. It then sets loginMode to REGISTRANDO, shows the connecting dialog and sends
         * newAccount.
         */
        public final void submitBodyData(EditText et_peso, EditText et_altura, View rootView, View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin == null) return;
            // The birth date is sent as yyyy-MM-dd in the US locale, so the request format does
            // not follow the device language; midnight of 12 May 1990 is sent as 1990-05-12.
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                activityLogin.setWeight((Float.parseFloat(et_peso.getText().toString())) / kgLbFactor);
            } catch (NumberFormatException nfe) {
            }
            try {
                activityLogin.setHeight((float) ((Float.parseFloat(et_altura.getText().toString())) / Aplicacion.instance.settings.heightFactor));
            } catch (NumberFormatException nfe) {
            }
            // The checkbox state is kept in syncEnabled and only acted on when the registration
            // reply succeeds.
            CheckBox cbUpdate = (CheckBox) rootView.findViewById(R.id.cb_up);
            activityLogin.setSyncEnabled(cbUpdate.isChecked());
            activityLogin.setLoginMode(LoginMode.REGISTRANDO);
            activityLogin.submit();
            activityLogin.setSicamiMode(true);
            activityLogin.getClient().newAccount(activityLogin.email, activityLogin.password, activityLogin.name,
                    df1.format(new Date(activityLogin.birthTime)), String.valueOf(activityLogin.getWeight()),
                    String.valueOf(activityLogin.getHeight()), String.valueOf(activityLogin.gender), Aplicacion.locale.getLanguage());
        }
    }

    /**
     * Empties the two lists loaded in onCreate once the activity is destroyed; either may still be
     * null if onCreate returned early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (entries != null) entries.clear();
        if (extraEntries != null) extraEntries.clear();
    }

    /**
     * Screen 7, shown after a successful registration: its button opens the profile screen and
     * closes this activity.
     */
    public static class ProfileRedirectFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.aw_fragment_login7, container, false);
            Button btnAceptar = (Button) rootView.findViewById(R.id.bt_aceptar);
            btnAceptar.setOnClickListener(this::openProfile);
            return rootView;
        }

        private void openProfile(View view) {
            ActivityLogin activityLogin = (ActivityLogin) getActivity();
            if (activityLogin != null) {
                Intent intent = new Intent(activityLogin, ActivityMiPerfil.class);
                // The "update" extra is set only here; the login success path opens the same
                // profile screen without it.
                intent.putExtra("update", true);
                activityLogin.startActivity(intent);
                activityLogin.finish();
            }

        }
    }
}
