/*
 * Drives the OpenStreetMap login end to end under Robolectric, with OsmAuthHelper.OSM_URL pointed
 * at a local MockWebServer. Each test opens the settings' OSM entry and captures the login intent
 * it starts. It then plays the login screen through a built request to the redirect address and
 * hands the result back to settings. The success case checks the authorize URL, the token form,
 * the stored token, the toast and the summary. The refused case checks that nothing is stored and
 * no request reaches the server.
 */
package com.obdera.oauth.authenticaton.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.OsmAuthHelper;

/** The OpenStreetMap account login from the integration settings: web login page, code exchange, stored token. */
@RunWith(RobolectricTestRunner.class)
public class OauthLoginActivityTest {
    /**
     * JUnit makes one instance per test, so each test gets its own server with its own queue and
     * request count.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        OsmAuthHelper.OSM_URL = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a main-frame GET request for url, which is all shouldOverrideUrlLoading needs when
     * the test calls it directly.
     */
    private static WebResourceRequest at(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Opens the login page for the result the settings asked for, follows the redirect, returns its result. */
    private static Intent login(Intent request, String redirect, ShadowActivity[] loginScreen) {
        OauthLoginActivity login = Robolectric.buildActivity(OauthLoginActivity.class, request).setup().get();
        // The web view is taken as the first child of the content view, so this lookup depends on
        // that layout.
        WebView web = (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(request.getStringExtra(OauthLoginActivity.EXTRA_LOGIN_URL), shadowOf(web).getLastLoadedUrl());
        // a page inside the site stays in the web view; the redirect ends the screen
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, at(OsmAuthHelper.OSM_URL + "/login")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, at(redirect)));
        assertTrue(login.isFinishing());
        // The shadow is returned through the one-element array, so callers can read the result
        // code as well as the returned intent.
        loginScreen[0] = shadowOf(login);
        return shadowOf(login).getResultIntent();
    }

    private static ActivityPreferencesXML2 settings() {
        Uploads.started();
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_INTEGRATION)).setup().get();
        // Running the main looper lets the settings screen finish its posted work before the OSM
        // entry is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the OSM entry starts the login screen for a result, and the tests pick up that
        // intent next.
        section(settings).findPreference("screen_osm_").performClick();
        return settings;
    }

    private static PreferenceFragmentCompat section(ActivityPreferencesXML2 settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    @Test
    public void loginExchangesTheCodeAndStoresTheToken() throws Exception {
        // The token reply is queued before anything runs, so the code exchange that follows the
        // login receives it as its first response.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"osm-tok\",\"token_type\":\"Bearer\",\"scope\":\"write_gpx\"}"));
        ActivityPreferencesXML2 settings = settings();

        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(OauthLoginActivity.class.getName(), request.getComponent().getClassName());
        HttpUrl page = HttpUrl.parse(request.getStringExtra(OauthLoginActivity.EXTRA_LOGIN_URL));
        assertEquals("/oauth2/authorize", page.encodedPath());
        assertEquals("code", page.queryParameter("response_type"));
        assertEquals(settings.getString(R.string.osm_cli), page.queryParameter("client_id"));
        // redirect_uri must match the address the login redirect uses below and the one sent in
        // the token form.
        assertEquals("http://127.0.0.1", page.queryParameter("redirect_uri"));

        ShadowActivity[] login = new ShadowActivity[1];
        // The redirect carries code=c0de, which must come back unchanged as the code field of the
        // token form.
        Intent result = login(request, "http://127.0.0.1/?code=c0de", login);
        assertEquals(Activity.RESULT_OK, login[0].getResultCode());
        // Handing the result back to settings is what sends the token exchange to the server.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result);

        // takeRequest waits up to ten seconds for the exchange; if none arrives it returns null
        // and getPath throws.
        RecordedRequest exchange = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/oauth2/token", exchange.getPath());
        // The form body is prefixed with a dummy URL so HttpUrl decodes its key=value pairs as
        // query parameters.
        HttpUrl form = HttpUrl.parse("http://x/?" + exchange.getBody().readUtf8());
        assertEquals("authorization_code", form.queryParameter("grant_type"));
        assertEquals("c0de", form.queryParameter("code"));
        assertEquals("http://127.0.0.1", form.queryParameter("redirect_uri"));
        // Polls until a token is stored before checking its value.
        Uploads.await(() -> TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES") != null);
        assertEquals("osm-tok", TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES").accessToken);
        Uploads.await(() -> Uploads.toasted(settings.getString(R.string.ok_auth_strava)));
        assertEquals(settings.getString(R.string.osm_sum), section(settings).findPreference("screen_osm_").getSummary().toString());
    }

    @Test
    public void aRefusedLoginStoresNothing() {
        ActivityPreferencesXML2 settings = settings();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        ShadowActivity[] login = new ShadowActivity[1];
        // An error parameter instead of a code makes the login screen finish with RESULT_CANCELED.
        Intent result = login(request, "http://127.0.0.1/?error=access_denied", login);
        assertEquals(Activity.RESULT_CANCELED, login[0].getResultCode());
        shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Uploads.toasted(settings.getString(R.string.error_auth_osm)));
        assertNull(TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES"));
        // No response was queued in this test, and a count of zero shows no token exchange was
        // attempted.
        assertEquals(0, server.getRequestCount());
    }
}
