/*
 * Fluent builder: setters store the OAuth parameters, buildUrl adds them as query parameters to
 * the authorization address, and buildIntent puts that address and the redirect address as extras
 * on an intent for the given login activity. Setters can be called in any order, but they must all
 * come before buildUrl or buildIntent, which read the fields at the moment they are called.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oauth.authenticaton.ui.OauthLoginActivity;

/**
 * Builds the intent of an OAuth login screen: the authorization page address (with client id,
 * redirect address, scope and, for LoginMode.FORCE, a forced consent prompt) and the redirect
 * address the screen waits for.
 */
public class AuthIntentBuilder {
    public final Context context;
    public final String authorizationUrl;
    public String clientId;
    public String redirectUri;
    public String scope;
    /**
     * AUTO adds no prompt parameter; only FORCE changes the address.
     */
    public LoginMode loginMode = LoginMode.AUTO;

    public AuthIntentBuilder(Context context, String authorizationUrl) {
        this.context = context;
        this.authorizationUrl = authorizationUrl;
    }

    public static AuthIntentBuilder create(Context context, String authorizationUrl) {
        return new AuthIntentBuilder(context, authorizationUrl);
    }

    public AuthIntentBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AuthIntentBuilder redirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthIntentBuilder loginMode(LoginMode loginMode) {
        this.loginMode = loginMode;
        return this;
    }

    public AuthIntentBuilder scope(String scope) {
        this.scope = scope;
        return this;
    }

    public String buildUrl() {
        Uri.Builder b = Uri.parse(authorizationUrl).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri);
        // With scope "read" and FORCE, the query ends in &scope=read&prompt=consent, after
        // client_id and redirect_uri.
        if (scope != null) b.appendQueryParameter("scope", scope);
        if (loginMode == LoginMode.FORCE) b.appendQueryParameter("prompt", "consent");
        return b.build().toString();
    }

    public Intent buildIntent(Class<? extends Activity> loginActivity) {
        Intent intent = new Intent(context, loginActivity);
        intent.putExtra(OauthLoginActivity.EXTRA_LOGIN_URL, buildUrl());
        // The redirect address is passed separately so the login screen can recognise it.
        intent.putExtra(OauthLoginActivity.EXTRA_REDIRECT_URL, redirectUri);
        return intent;
    }
}
