/*
 * Screen-less activity that performs one Drive account action and finishes with a result. With the
 * "logout" extra set it revokes access. With an "account" extra it tries silent sign-in and falls
 * back to the interactive screen; with neither it opens the interactive screen directly.
 * Interactive results return RESULT_OK with the email under "account", or RESULT_CANCELED.
 * signInStarted survives recreation so the sign-in screen is not launched a second time.
 */
package com.obdera.oruxmaps.drive;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class LoginActivity extends AppCompatActivity {
    private static final int RC_SIGN_IN = 1;
    private static final String STATE_SIGN_IN_STARTED = "signInStarted";
    /**
     * Set just before every startSignIn call and saved in onSaveInstanceState.
     */
    private boolean signInStarted;
    public final void onLogoutFailed(Exception e) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void onLogoutSucceeded(Void aVoid) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A failed silent sign-in falls back to the interactive screen instead of ending the activity.
     */
    public final void onSilentSignInFailed(Exception e) {
        signInStarted = true;
        DriveManager.startSignIn(this, RC_SIGN_IN);
    }

    /**
     * Silent success returns RESULT_OK without an "account" extra, unlike the interactive path.
     */
    public final void onSilentSignInSucceeded(GoogleSignInAccount googleSignInAccount) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // resultCode is not checked; when data is present, the outcome comes only from parsing it
        // in signInFromIntent, whose failure ends the activity as RESULT_CANCELED.
        if (requestCode == RC_SIGN_IN) {
            if (data != null) {
                DriveManager.signInFromIntent(LoginActivity.this, data, new DriveManager.SignInCallback() {
                    @Override
                    public void onCancelled() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onAccountReady(DriveManager manager, String account) {
                        Intent intent = new Intent();
                        intent.putExtra("account", account);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SIGN_IN_STARTED, signInStarted);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_SIGN_IN_STARTED, false)) {
            // The sign-in screen is already showing; its result arrives through onActivityResult.
            signInStarted = true;
            return;
        }
        // Logout takes priority: when "logout" is true, any "account" extra is ignored.
        if (getIntent().getBooleanExtra("logout", false)) {
            DriveManager.revokeAccess2(this)
                    .addOnFailureListener(this::onLogoutFailed)
                    .addOnSuccessListener(this::onLogoutSucceeded);
        } else {
            String account = getIntent().getStringExtra("account");
            if (account == null) {
                signInStarted = true;
                DriveManager.startSignIn(this, RC_SIGN_IN);
            } else {
                DriveManager.silentSignIn2(this)
                        .addOnFailureListener(this::onSilentSignInFailed)
                        .addOnSuccessListener(this::onSilentSignInSucceeded);
            }
        }
    }
}
