package unnamed;

/**
 * A parsed token (ParseToken): its type, its key and its value.
 */
public class BaseToken {
    public final int tokenType;
    public final String key;
    public final String value;

    public BaseToken(int tokenType, String key, String value) {
        this.tokenType = tokenType;
        this.key = key;
        this.value = value;
    }
}
