/*
 * Holds a key store together with a password and an alias as one item, each stored as given.
 */
package unnamed;

import java.security.KeyStore;

public class KeyStoreConfig extends BaseItem {
    public KeyStore keyStore;
    public String password;
    public String alias;

    public KeyStoreConfig(KeyStore keyStore, String password, String alias) {
        this.keyStore = keyStore;
        this.password = password;
        this.alias = alias;
    }
}
