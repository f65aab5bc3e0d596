/*
 * Shared singleton key whose updateDigest feeds nothing into the MessageDigest, so it leaves any
 * hash it joins unchanged; toString returns a fixed name.
 */
package unnamed;

import java.security.MessageDigest;

public final class EmptySignature implements DigestableKey {
    public static final EmptySignature INSTANCE = new EmptySignature();

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override // unnamed.DigestableKey
    public void updateDigest(MessageDigest messageDigest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
