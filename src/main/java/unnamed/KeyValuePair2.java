/*
 * Immutable holder pairing one string key with one string value.
 */
package unnamed;

public class KeyValuePair2 {
    public final String value;
    public final String key;

    public KeyValuePair2(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
