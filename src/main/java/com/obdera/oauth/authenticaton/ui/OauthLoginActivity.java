package com.obdera.oauth.authenticaton.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows an OAuth authorization page in a web view. When the page sends the browser to the
 * redirect address, the "code" it carries is returned as RESULT_OK with extra
 * {@link #RESULT_CODE}; a refusal ("error") or Back returns RESULT_CANCELED.
 */
public class OauthLoginActivity extends AppCompatActivity {
    public static final String EXTRA_LOGIN_URL = "OauthLoginActivity.EXTRA_LOGIN_URL";
    public static final String EXTRA_REDIRECT_URL = "OauthLoginActivity.EXTRA_REDIRECT_URL";
    public static final String RESULT_CODE = "OauthLoginActivity.RESULT_CODE";

    public String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUrl = getIntent().getStringExtra(EXTRA_REDIRECT_URL);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }
        });
        setContentView(webView);
        String loginUrl = getIntent().getStringExtra(EXTRA_LOGIN_URL);
        if (loginUrl != null)
            webView.loadUrl(loginUrl);
    }

    /**
     * True when the address is the redirect, which ends the screen.
     */
    public boolean handleUrl(Uri uri) {
        if (redirectUrl == null || !uri.toString().startsWith(redirectUrl))
            return false;
        String code = uri.getQueryParameter("code");
        if (code != null && uri.getQueryParameter("error") == null) {
            Intent result = new Intent();
            result.putExtra(RESULT_CODE, code);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        return true;
    }
}
