package unnamed;

/**
 * Login reply of the training-diary sites, carrying the session token for the upload.
 */
public class LoginResponse extends TagebuchResponse {
    public final String ssoToken;

    public LoginResponse(String ssoToken) {
        super(5);
        this.ssoToken = ssoToken;
    }
}
