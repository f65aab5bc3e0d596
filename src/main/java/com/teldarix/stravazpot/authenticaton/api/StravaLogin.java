/*
 * Collects the login page's settings and turns them into the page's address and an Intent for a
 * login screen. The with* setters return this, so they chain. makeIntent calls makeLoginURL and
 * reads the fields at that moment, so it belongs at the end of the chain.
 */
package com.teldarix.stravazpot.authenticaton.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teldarix.stravazpot.authenticaton.ui.StravaLoginActivity;
import com.teldarix.stravazpot.common.api.StravaServer;

/**
 * Builds the intent of the login screen: {@code StravaLogin.withContext(c).withClientID(id)
 * .withRedirectURI(uri).withApprovalPrompt(p).withAccessScope(s).makeIntent(LoginActivity.class)}.
 */
public class StravaLogin {
    public final Context context;
    /**
     * Stays 0 if withClientID is never called, and is then sent as client_id=0.
     */
    public int clientID;
    public String redirectURI;
    /**
     * These defaults mean a chain with no prompt or scope still builds a complete URL, with
     * approval_prompt=auto and scope=read.
     */
    public ApprovalPrompt approvalPrompt = ApprovalPrompt.AUTO;
    public AccessScope accessScope = AccessScope.PUBLIC;

    public StravaLogin(Context context) {
        this.context = context;
    }

    public static StravaLogin withContext(Context context) {
        return new StravaLogin(context);
    }

    public StravaLogin withClientID(int clientID) {
        this.clientID = clientID;
        return this;
    }

    public StravaLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public StravaLogin withApprovalPrompt(ApprovalPrompt approvalPrompt) {
        this.approvalPrompt = approvalPrompt;
        return this;
    }

    public StravaLogin withAccessScope(AccessScope accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    /** The address of the login page for these settings. */
    public String makeLoginURL() {
        // The root comes from getRootUrl on each call, so a root set later through StravaServer is
        // picked up; Uri.Builder percent-encodes every value, including the scope's commas and the
        // redirect address.
        return Uri.parse(StravaServer.getRootUrl() + "oauth/mobile/authorize").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(clientID))
                .appendQueryParameter("redirect_uri", redirectURI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", approvalPrompt.toString())
                .appendQueryParameter("scope", accessScope.toString())
                .build().toString();
    }

    /** Intent for the given login screen (a StravaLoginActivity). */
    public Intent makeIntent(Class<? extends Activity> loginActivity) {
        Intent intent = new Intent(context, loginActivity);
        intent.putExtra(StravaLoginActivity.EXTRA_LOGIN_URL, makeLoginURL());
        // The redirect address is passed on its own so StravaLoginActivity can recognise the
        // page's final redirect and read the code from it.
        intent.putExtra(StravaLoginActivity.EXTRA_REDIRECT_URL, redirectURI);
        return intent;
    }
}
