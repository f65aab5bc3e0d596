/*
 * Drives Strava sign-in. It builds the login intent, and exchanges an authorization code or a
 * refresh token for tokens on the background pool while a cancellable progress dialog is shown. On
 * the main thread it stores the result through TokenStore under "STRAVA_STATS_PREFERENCES", or
 * reports the failure. Logout loads the stored token, deauthorizes it on the worker pool and then
 * blanks the stored fields. The tasks share only that preference store and each LoadTask's
 * cancelled flag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.MiStravaLoginActivity;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.authenticaton.api.AccessScope;
import com.teldarix.stravazpot.authenticaton.api.ApprovalPrompt;
import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.api.StravaLogin;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.authenticaton.model.Token;
import com.teldarix.stravazpot.common.api.AuthenticationConfig;
import com.teldarix.stravazpot.common.api.StravaConfig;

public abstract class StravaAuth {
    /**
     * Thin forwarder to onLoginResult, called from the anonymous tasks' deliverResult methods.
     */
    public static void notifyLoginResult(MiSherlockFragmentActivity miSherlockFragmentActivity, LoginResult loginResult, boolean relaunchLoginOnError, boolean finishOnError, Runnable runnable) {
        onLoginResult(miSherlockFragmentActivity, loginResult, relaunchLoginOnError, finishOnError, runnable);
    }

    public static void authorizeInBackground(MiSherlockFragmentActivity miSherlockFragmentActivity, String code, Runnable runnable, boolean finishOnError) {
        LoadTask task = new LoadTask() {
            public final void deliverResult(MiSherlockFragmentActivity miSherlockFragmentActivity2, LoginResult loginResult, boolean finishOnError, Runnable runnable) {
                // Skips delivery once the task is cancelled; the dialog's cancel handler cancels
                // the task and finishes the activity.
                if (!cancelled) {
                    // A failed code exchange never reopens the login screen; only finishOnError
                    // decides whether the activity closes.
                    StravaAuth.notifyLoginResult(miSherlockFragmentActivity2, loginResult, false, finishOnError, runnable);
                }
            }

            @Override
            public void run() {
                // Any exception, including a NumberFormatException from parsing the client id
                // resource, leaves loginResult null, which onLoginResult treats as failure.
                LoginResult loginResult = null;
                AuthenticationAPI authenticationAPI = new AuthenticationAPI(AuthenticationConfig.create().build());
                try {
                    Aplicacion aplicacion = Aplicacion.instance;
                    loginResult = authenticationAPI.getTokenForApp(AppCredentials.with(Integer.parseInt(aplicacion.getString(R.string.strava_cli)), aplicacion.getString(R.string.strava_sec))).withCode(code).execute();
                } catch (Exception ignored) {
                }
                // Copied to a local that is never reassigned, because the lambda below may only
                // capture effectively final variables.
                LoginResult loginResult2 = loginResult;
                // Delivery is moved to the main thread because onLoginResult works on the
                // activity's dialog and toasts.
                Aplicacion.instance.runOnMainThread(() -> deliverResult(miSherlockFragmentActivity, loginResult2, finishOnError, runnable));
            }
        };
        // The dialog is shown before the task is queued, so a fast result always finds a dialog to
        // dismiss.
        miSherlockFragmentActivity.displayProgressDialog(miSherlockFragmentActivity.getString(R.string.conectando_), dialog -> cancelAuthorization(task, miSherlockFragmentActivity, dialog), false);
        Aplicacion.instance.getBackgroundPool().execute(task);
    }

    public static void logout(PreferenceFragmentCompat preferenceFragmentCompat, Runnable runnable) {
        TokenStore.StoredToken storedToken = TokenStore.loadToken(preferenceFragmentCompat.getContext(), "STRAVA_STATS_PREFERENCES");
        // With no stored token there is nothing to revoke, so only the not_strava toast is shown.
        if (storedToken != null) {
            deauthorizeAsync(preferenceFragmentCompat, new Token(storedToken.accessToken), runnable);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.not_strava, 1, 2);
        }
    }

    public static void onLoginResult(MiSherlockFragmentActivity miSherlockFragmentActivity, LoginResult loginResult, boolean relaunchLoginOnError, boolean finishOnError, Runnable runnable) {
        // Dismissed first, on both the success path and the failure path.
        miSherlockFragmentActivity.dismissProgressDialog();
        if (loginResult != null) {
            LoginData loginData = new LoginData(loginResult.getToken(), loginResult.getRefresh_token(), loginResult.getExpires_at());
            String firstName = (loginResult.getAthlete() == null || loginResult.getAthlete().getFirstName() == null) ? "" : loginResult.getAthlete().getFirstName();
            // Example: a first name that is null and a last name "B" give " B" with a leading
            // space; a first name "A" and a null last name give "A".
            String lastName = loginResult.getAthlete() != null && loginResult.getAthlete().getLastName() != null ? firstName + " " + loginResult.getAthlete().getLastName() : firstName;
            // Only the token's string form is taken from loginData; refresh token, expiry and
            // display name come straight from the result.
            TokenStore.saveToken(miSherlockFragmentActivity, "STRAVA_STATS_PREFERENCES", loginData.token.toString(), loginResult.getRefresh_token(), loginResult.getExpires_at(), lastName);
            // The callback runs only after a successful save; failures never call it.
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        miSherlockFragmentActivity.safeToast(R.string.error_auth_strava, 3);
        // After the error toast, nothing more is done for an activity that is destroyed or already
        // finishing.
        if (miSherlockFragmentActivity.destroyed || miSherlockFragmentActivity.isFinishing()) {
            return;
        }
        // Relaunching takes precedence, so finishOnError has effect only when relaunchLoginOnError
        // is false.
        if (relaunchLoginOnError) {
            startLoginActivity(miSherlockFragmentActivity);
        } else if (finishOnError) {
            miSherlockFragmentActivity.finish();
        }
    }

    public static Intent createLoginIntent(Context context) {
        // The client id is parsed from a string resource, so a non-numeric value throws
        // NumberFormatException here.
        return StravaLogin.withContext(context).withClientID(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli))).withRedirectURI("http://localhost").withApprovalPrompt(ApprovalPrompt.AUTO).withAccessScope(AccessScope.VIEW_PRIVATE_WRITE).makeIntent(MiStravaLoginActivity.class);
    }

    public static LoginData loadStoredLogin(Context context) {
        TokenStore.StoredToken storedToken = TokenStore.loadToken(context, "STRAVA_STATS_PREFERENCES");
        // Returns null when nothing is stored; otherwise the stored access token, refresh token
        // and expiry are rebuilt into LoginData.
        if (storedToken != null) {
            return new LoginData(new Token(storedToken.accessToken), storedToken.refreshToken, storedToken.expiresAt);
        }
        return null;
    }

    /**
     * Identical to cancelRefresh; the dialog argument is not used.
     */
    public static void cancelAuthorization(LoadTask task, MiSherlockFragmentActivity miSherlockFragmentActivity, DialogInterface dialogInterface) {
        task.cancel();
        miSherlockFragmentActivity.finish();
    }

    public static void cancelRefresh(LoadTask task, MiSherlockFragmentActivity miSherlockFragmentActivity, DialogInterface dialogInterface) {
        task.cancel();
        miSherlockFragmentActivity.finish();
    }

    public static void revokeAuthorization(Token token, PreferenceFragmentCompat preferenceFragmentCompat, MiSherlockFragmentActivity miSherlockFragmentActivity, Runnable runnable) {
        AuthenticationAPI authenticationAPI = new AuthenticationAPI(StravaConfig.withToken(token).build());
        try {
            // A failed remote deauthorization is only printed, and the local token is cleared
            // regardless.
            authenticationAPI.deauthorize().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulls and a zero expiry overwrite the stored login, so a later loadToken finds no usable
        // token.
        TokenStore.saveToken(miSherlockFragmentActivity, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
        miSherlockFragmentActivity.dismissProgressDialog();
        miSherlockFragmentActivity.safeToast(R.string.ok_auth_strava, 4);
        // The caller's callback is posted to the main thread after the dialog and toast calls made
        // on this worker thread.
        Aplicacion.instance.runOnMainThread(runnable::run);
    }

    public static void startLoginActivity(Activity activity) {
        // Uses request code 33, the same code startLoginIfNeeded passes.
        activity.startActivityForResult(createLoginIntent(activity), 33);
    }

    public static void startLoginIfNeeded(PreferenceFragmentCompat preferenceFragmentCompat) {
        TokenStore.StoredToken storedToken = TokenStore.loadToken(preferenceFragmentCompat.getContext(), "STRAVA_STATS_PREFERENCES");
        // expiresAt is in seconds and is scaled to milliseconds before comparing with the clock.
        // Example: expiresAt 1000 becomes 1,000,000 ms, so any current time later than that
        // triggers a new login.
        if (storedToken == null || storedToken.expiresAt * 1000L < System.currentTimeMillis()) {
            preferenceFragmentCompat.startActivityForResult(createLoginIntent(preferenceFragmentCompat.getContext()), 33);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.alr_strava, 1, 2);
        }
    }

    public static void refreshLogin(MiSherlockFragmentActivity miSherlockFragmentActivity, LoginData loginData, Runnable runnable) {
        LoadTask task = new LoadTask() {
            public final void deliverResult(MiSherlockFragmentActivity miSherlockFragmentActivity2, LoginResult loginResult, Runnable runnable) {
                if (!cancelled) {
                    // Refresh failures relaunch login, so the finishOnError value true is never
                    // reached.
                    StravaAuth.notifyLoginResult(miSherlockFragmentActivity2, loginResult, true, true, runnable);
                }
            }

            @Override
            public void run() {
                LoginResult loginResult = null;
                AuthenticationAPI authenticationAPI = new AuthenticationAPI(AuthenticationConfig.create().build());
                try {
                    Aplicacion aplicacion = Aplicacion.instance;
                    // Uses the stored refresh token; a null loginData throws here and is swallowed
                    // like any other failure, giving a null result.
                    loginResult = authenticationAPI.refreshToken(AppCredentials.with(Integer.parseInt(aplicacion.getString(R.string.strava_cli)), aplicacion.getString(R.string.strava_sec))).with(loginData.refreshToken).execute();
                } catch (Exception ignored) {
                }
                LoginResult loginResult2 = loginResult;
                Aplicacion.instance.runOnMainThread(() -> deliverResult(miSherlockFragmentActivity, loginResult2, runnable));
            }
        };
        miSherlockFragmentActivity.displayProgressDialog(miSherlockFragmentActivity.getString(R.string.conectando_), dialog -> cancelRefresh(task, miSherlockFragmentActivity, dialog), false);
        Aplicacion.instance.getBackgroundPool().execute(task);
    }

    public static void deauthorizeAsync(PreferenceFragmentCompat preferenceFragmentCompat, Token token, Runnable runnable) {
        // A fragment without an activity does nothing at all: no dialog, no toast and no callback.
        MiSherlockFragmentActivity miSherlockFragmentActivity = (MiSherlockFragmentActivity) preferenceFragmentCompat.getActivity();
        if (miSherlockFragmentActivity == null) {
            return;
        }
        miSherlockFragmentActivity.displayProgressDialog(preferenceFragmentCompat.getString(R.string.conectando_), null, false);
        // Revocation runs on the worker pool, unlike the login tasks, which use the background
        // pool.
        Aplicacion.instance.getWorkerPool().submit(() -> revokeAuthorization(token, preferenceFragmentCompat, miSherlockFragmentActivity, runnable));
    }
}
