/*
 * Reads Long values by string key and registers one listener.
 */
package unnamed;

public interface ValueStore {

    public Long getLong(String key);
    public void setListener(KeyLongPair listener);

}
