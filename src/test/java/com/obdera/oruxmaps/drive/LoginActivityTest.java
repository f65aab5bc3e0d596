/*
 * Drives linking and unlinking a Drive account through the integration settings screen under
 * Robolectric. In both tests the settings screen starts MiDriveLoginActivity for a result, the
 * test runs that activity, feeds its result back to the settings screen, and checks the stored
 * preferences, which Drive preferences are enabled, and the toast shown. The
 * GoogleAccountHost.SignIn shadow named in @Config answers silent sign-in and revocation from
 * GoogleAccountHost.account. Each test calls Uploads.started() before building any activity.
 */
package com.obdera.oruxmaps.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obdera.oruxmaps.actividades.MiDriveLoginActivity;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ProfileUtils;

/** Linking and unlinking a Google Drive account from the integration settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleAccountHost.SignIn.class)
public class LoginActivityTest {

    /**
     * Finds the preference fragment the settings activity placed in R.id.content2; both tests call
     * it only after idling the main looper, which lets that fragment's transaction run first.
     */
    private static PreferenceFragmentCompat section(ActivityPreferencesXML2 settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    @Test
    public void theAccountPickedIsRecordedAndTheDriveActionsTurnOn() {
        Uploads.started();
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_INTEGRATION)).setup().get();
        // With nothing linked yet, forz_driv must start disabled, so the preferences are read only
        // after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat section = section(settings);
        assertFalse(section.findPreference("forz_driv").isEnabled());

        // Clicking log_driv first shows a warning dialog, and its positive button has to be
        // clicked before the settings screen starts the login activity that
        // getNextStartedActivityForResult returns.
        section.findPreference("log_driv").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the one-time warning
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MiDriveLoginActivity.class.getName(), request.getComponent().getClassName());

        // the login screen asks the sign-in service for an account; it answers with the one the user picked
        MiDriveLoginActivity login = Robolectric.buildActivity(MiDriveLoginActivity.class, request).setup().get();
        // Once set up, the login screen has already started its sign-in request. receiveResult
        // answers that request with RESULT_OK, the picked account under "googleSignInAccount" and
        // a success status under "googleSignInStatus".
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        GoogleSignInAccount picked = GoogleSignInAccount.fromAccount(new Account("ana@example.com", "com.google"));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", picked).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The result code is read only once login.isFinishing() holds, so the test waits for that
        // first.
        Uploads.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The login screen's result intent goes back to the settings screen under the original
        // request. After idling, the assertions expect drv_acc set to the picked email, is_drv_log
        // true, both forz_driv and rest_driv enabled, and the auth_drive toast shown.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ana@example.com", ProfileUtils.getDefaultPrefs().getString("drv_acc", null));
        assertTrue(ProfileUtils.getDefaultPrefs().getBoolean("is_drv_log", false));
        assertTrue(section.findPreference("forz_driv").isEnabled());
        assertTrue(section.findPreference("rest_driv").isEnabled());
        assertTrue(Uploads.toasted(settings.getString(R.string.auth_drive)));
    }

    @Test
    public void unlinkingRevokesTheAccessAndTurnsTheDriveActionsOff() {
        Uploads.started();
        // The account is signed in within GoogleAccountHost so the revokeAccess shadow has one to
        // clear. The two preferences mark it as already linked, so forz_driv starts enabled.
        GoogleAccountHost.signIn("ana@example.com");
        ProfileUtils.getDefaultEditor().putBoolean("is_drv_log", true).putString("drv_acc", "ana@example.com").commit();
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_INTEGRATION)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(section(settings).findPreference("forz_driv").isEnabled());

        // logout_driv starts the same login activity, told apart by the boolean extra "logout".
        section(settings).findPreference("logout_driv").performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("logout", false));
        MiDriveLoginActivity logout = Robolectric.buildActivity(MiDriveLoginActivity.class, request).setup().get();
        Uploads.await(logout::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
        assertNull(GoogleAccountHost.account);

        // A null data intent is enough for the unlink result. is_drv_log is read with a default of
        // true, so it passes only if false is actually stored, not if the key is removed.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProfileUtils.getDefaultPrefs().getBoolean("is_drv_log", true));
        assertNull(ProfileUtils.getDefaultPrefs().getString("drv_acc", null));
        assertFalse(section(settings).findPreference("forz_driv").isEnabled());
        assertTrue(Uploads.toasted(settings.getString(R.string.auth_drive_out)));
    }
}
