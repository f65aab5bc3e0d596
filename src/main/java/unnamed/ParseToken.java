/*
 * A BaseToken that passes its type, key and value straight to the superclass.
 */
package unnamed;

public class ParseToken extends BaseToken {
    public ParseToken(int tokenType, String key, String value) {
        super(tokenType, key, value);
    }
}
