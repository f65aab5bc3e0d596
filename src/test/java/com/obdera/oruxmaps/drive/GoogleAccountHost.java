package com.obdera.oruxmaps.drive;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's Google account service, which this machine lacks (the served sign-in library asks that
 * service): a silent sign-in answers the account the user signed in with earlier (or "sign in required"), revoking
 * access signs that account out, and the token service hands each account a fixed access token. Tests name both shadows in their @Config.
 */
public final class GoogleAccountHost {
    /** The account the user signed in with; null = nobody. */
    public static GoogleSignInAccount account;

    private GoogleAccountHost() {
    }

    public static GoogleSignInAccount signIn(String email) {
        account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        return account;
    }

    public static String tokenOf(String email) {
        return "token-" + email;
    }

    @Implements(value = GoogleSignInClient.class, isInAndroidSdk = false)
    public static class SignIn {
        @Implementation
        protected Task<GoogleSignInAccount> silentSignIn() {
            return account != null ? Tasks.forResult(account)
                    : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }

        @Implementation
        protected Task<Void> revokeAccess() {
            account = null;
            return Tasks.forResult(null);
        }
    }

    @Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
    public static class Token {
        @Implementation
        public static String getToken(Context context, Account account, String scope) {
            return tokenOf(account.name);
        }

        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            return tokenOf(accountName);
        }
    }
}
