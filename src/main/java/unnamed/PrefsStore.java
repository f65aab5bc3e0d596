/*
 * Contract for a key-value store of byte and double values that can be cleared.
 */
package unnamed;

public interface PrefsStore {
    void setByte(String key, byte val);

    double getDouble(String key, double val);

    void setDouble(String key, double val);

    void clear();

    byte getByte(String key, byte val);
}
