package unnamed;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oauth.authenticaton.ui.OauthLoginActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmapsIGN.R;

/**
 * Static functions related to OSM authentication from the preferences screens.
 */
public abstract class OsmAuthHelper {
    /** OSM server address; tests point it at a local server. */
    public static String OSM_URL = "https://www.openstreetmap.org";

    /**
     * Static OSM auth token function, starts an async process to exchange the token code and
     * displays a progress dialog to the user.
     *
     * @param fragment the preferences UI fragment.
     * @param code     the authorization code.
     */
    public static void requestOsmToken(PreferenceFragmentCompat fragment, String code) {
        // Returns without doing anything if the fragment is detached. The cast requires the host
        // to be a MiSherlockFragmentActivity.
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) fragment.getActivity();
        if (activity == null) return;
        activity.displayProgressDialog(fragment.getString(R.string.conectando_), null, false);
        // The exchange runs on the worker pool, off the main thread. exchangeOsmToken dismisses
        // the dialog shown above.
        Aplicacion.instance.getWorkerPool().submit(() -> exchangeOsmToken(code, activity, fragment));
    }

    /**
     * Common logic to unlink the OSM account from the application.
     *
     * @param fragment the preferences UI fragment.
     */
    public static void unlinkOsm(PreferenceFragmentCompat fragment) {
        // No stored token means no linked account, so a toast is shown instead of revoking.
        TokenStore.StoredToken st = TokenStore.loadToken(fragment.getContext(), "OSM_STATS_PREFERENCES");
        if (st != null) {
            var bt = new BearerToken(st.accessToken);
            revokeOsmAsync(fragment, bt);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.not_osm, 1, 2);
        }
    }

    /**
     * Requests a token for an OSM authorization code and stores it; onOsmAuthDone then reports
     * success. Without a token the progress dialog closes with the auth error message.
     *
     * @param code     the authorization code.
     * @param activity the ui activity.
     * @param fragment the preferences UI fragment.
     */
    public static void exchangeOsmToken(String code, MiSherlockFragmentActivity activity,
                                        PreferenceFragmentCompat fragment) {
        // This must match the redirect URI sent in startOsmLogin, because OAuth 2.0 rejects a code
        // exchange whose redirect URI differs.
        String redirectUri = "http://127.0.0.1";

        AuthApiClient client = AuthApiClient.builder(OSM_URL).build();
        AuthApi authApi = new AuthApi(client);

        try {
            AuthToken token = authApi.requestToken(
                            ClientCredentials.of(Aplicacion.instance.getString(R.string.osm_cli),
                                    Aplicacion.instance.getString(R.string.osm_sec)),
                            redirectUri)
                    .code(code)
                    .execute();
            if (token != null && token.accessToken != null) {
                // OSM tokens don't expire; the far expiry keeps checkOsmLogin from asking again.
                long expiresAt = token.expiresAt() > 0 ? token.expiresAt() : Long.MAX_VALUE / 1000L;
                TokenStore.saveToken(Aplicacion.instance, "OSM_STATS_PREFERENCES", token.accessToken,
                        token.refreshToken, expiresAt, null);
                Aplicacion.instance.runOnMainThread(() -> onOsmAuthDone(activity, fragment));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.dismissProgressDialog();
        activity.safeToast(R.string.error_auth_osm, 3);
    }

    /**
     * Sets the summary message, closes the progress dialog and shows the result message.
     *
     * @param activity the ui activity.
     * @param fragment the preferences UI fragment.
     */
    public static void onOsmAuthDone(MiSherlockFragmentActivity activity, PreferenceFragmentCompat fragment) {
        // Skips all UI updates once the activity is destroyed or finishing.
        if (activity.destroyed || activity.isFinishing()) {
            return;
        }


        Preference pref = fragment.findPreference("screen_osm_");
        if (pref != null) {
            pref.setSummary(fragment.getString(R.string.osm_sum));
        }
        activity.dismissProgressDialog();
        activity.safeToast(R.string.ok_auth_strava, 4);

    }

    /**
     * Used to revoke the OSM auth token
     *
     * @param bt       the OSM token to revoke.
     * @param fragment the preferences UI fragment.
     * @param activity the ui activity.
     */
    public static void revokeOsm(BearerToken bt, PreferenceFragmentCompat fragment, MiSherlockFragmentActivity activity) {

        ApiClient client =
                ApiClient.create(
                                bt,
                                OSM_URL + "/")
                        .build();
        AuthApi authApi = new AuthApi(client);

        try {
            // A failed revoke is only logged. The local token is cleared below regardless.
            authApi.revokeToken().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the stored OSM token: null access and refresh tokens, zero expiry and no user
        // name.
        TokenStore.saveToken(activity, "OSM_STATS_PREFERENCES", null, null, 0L, null);
        // This runs on the worker pool, so UI updates are posted back to the main thread.
        Aplicacion.instance.runOnMainThread(() -> onOsmAuthDone(activity, fragment));
    }

    public static void startOsmLogin(PreferenceFragmentCompat fragment) {
        String authorization = OSM_URL + "/oauth2/authorize?response_type=code";
        Intent intent =
                AuthIntentBuilder.create(fragment.getContext(), authorization)
                        .clientId(Aplicacion.instance.getString(R.string.osm_cli))
                        .redirectUri("http://127.0.0.1")
                        .loginMode(LoginMode.AUTO)
                        .scope("write_diary write_api read_gpx write_gpx write_notes read_prefs write_prefs")
                        .buildIntent(OauthLoginActivity.class);
        // Request code 22 marks this login result when it comes back to the fragment.
        fragment.startActivityForResult(intent, 22);
    }

    public static void checkOsmLogin(PreferenceFragmentCompat fragment) {
        TokenStore.StoredToken st = TokenStore.loadToken(fragment.getContext(), "OSM_STATS_PREFERENCES");
        // expiresAt is in seconds, so it is multiplied by 1000 before comparing with the
        // millisecond clock; 3600 becomes 3,600,000. A missing or expired token starts a new
        // login.
        if (st == null || st.expiresAt * 1000L < System.currentTimeMillis()) {
            startOsmLogin(fragment);
        } else {
            Aplicacion.instance.showToastResourceOnMain(R.string.alr_osm, 1, 2);
        }
    }

    /**
     * Consumes the OSM user name stored in the profile settings.
     */
    public static String consumeOsmUsername() {
        var p = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String res = p.getString("osm_user_n", "");
        // The pending user name is consumed: it is copied into the stored token only if a token
        // exists, then cleared, so a second call returns an empty string.
        if (res.length() > 0) {
            TokenStore.StoredToken st =
                    TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES");
            if (st != null) {
                TokenStore.saveToken(
                        Aplicacion.instance, "OSM_STATS_PREFERENCES", st.accessToken, st.refreshToken, st.expiresAt, res);
            }
            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("osm_user_n", "").apply();
        }
        return res;
    }

    public static void revokeOsmAsync(PreferenceFragmentCompat fragment, BearerToken bt) {
        // Returns without doing anything if the fragment is detached. The revoke then runs on the
        // worker pool.
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) fragment.getActivity();
        if (activity == null) return;
        activity.displayProgressDialog(fragment.getString(R.string.conectando_), null, false);
        Aplicacion.instance.getWorkerPool().submit(() -> revokeOsm(bt, fragment, activity));
    }
}
