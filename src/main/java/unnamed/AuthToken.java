package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth 2 token reply. expires_in is 0 for tokens that don't expire.
 */
public class AuthToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("scope")
    public String scope;
    @SerializedName("created_at")
    public long createdAt;
    @SerializedName("expires_in")
    public long expiresIn;

    /**
     * Expiry in seconds since the epoch, or 0 when the token doesn't expire.
     */
    public long expiresAt() {
        if (expiresIn <= 0) return 0;
        long created = createdAt > 0 ? createdAt : System.currentTimeMillis() / 1000L;
        return created + expiresIn;
    }
}
