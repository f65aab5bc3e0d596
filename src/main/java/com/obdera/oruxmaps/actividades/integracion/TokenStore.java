/*
 * Persists one OAuth token set per named SharedPreferences file. saveToken writes the access
 * token, refresh token, expiry and user name under fixed keys, and loadToken reads them back into
 * an immutable StoredToken. Callers pass the same preferences name to both, as OsmGpxUploader does
 * with OSM_STATS_PREFERENCES.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper for access token persistence in SharedPreferences.
 */
public abstract class TokenStore {

    /**
     * These key names are shared by loadToken and saveToken, and changing one leaves tokens
     * already stored unreachable.
     */
    private static final String KEY_ACCESS_TOKEN2 = "KEY_ACCESS_TOKEN2";
    private static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
    private static final String KEY_EXPIRES = "KEY_EXPIRES";
    private static final String KEY_USER = "KEY_USER";

    public static class StoredToken {
        public final String accessToken;
        public final String refreshToken;
        public final long expiresAt;
        public final String userName;

        public StoredToken(String userName, String accessToken, String refreshToken, long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
            this.userName = userName;
        }
    }

    public static StoredToken loadToken(android.content.Context ctx, String preferencesName) {
        SharedPreferences prefs = ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN2, null);
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);
        long expiresAt = prefs.getLong(KEY_EXPIRES, 0);
        String userName = prefs.getString(KEY_USER, null);
        // Only the access token decides presence: without it null is returned even if other keys
        // are set. A missing expiry reads as 0.
        if (accessToken != null)
            return new StoredToken(userName, accessToken, refreshToken, expiresAt);
        return null;
    }

    public static void saveToken(android.content.Context ctx, String preferencesName,
                                 String accessToken, String refreshToken, long expiresAt,
                                 String userName) {
        // Removes every "Bearer " substring, so a header-style value is stored as the bare token.
        if (accessToken != null)
            accessToken = accessToken.replace("Bearer ", "");
        // apply writes to disk in the background, but a loadToken on the same file right
        // afterwards already sees the new values in memory.
        ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ACCESS_TOKEN2, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putString(KEY_USER, userName)
                .putLong(KEY_EXPIRES, expiresAt)
                .apply();
    }
}
