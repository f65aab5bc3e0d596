package unnamed;
import com.sun.mail.pop3.POP3SSLStore;

import javax.mail.Provider;

public class Pop3sProvider extends Provider {
    public Pop3sProvider() {
        // Registers a JavaMail store provider for protocol "pop3s", backed by POP3SSLStore.
        super(Type.STORE, "pop3s", POP3SSLStore.class.getName(), "Oracle", null);
    }
}
