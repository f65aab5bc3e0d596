package unnamed;

import javax.mail.Provider;

public class Pop3sProvider extends Provider {
    public Pop3sProvider() {
        // Registers a JavaMail store provider for protocol "pop3s", backed by Pop3sStore.
        super(Type.STORE, "pop3s", Pop3sStore.class.getName(), "Oracle", null);
    }
}
