/*
 * Tests Security2.verifyPurchase, which checks purchase data against a Base64 public key and a
 * Base64 signature. It generates RSA key pairs, signs with SHA1withRSA and expects a true result
 * only for unchanged data signed by the matching key. A null key gives false, and a key string
 * that is not a valid key throws IOException.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

/**
 * The store-purchase signature check.
 */
public class Security2Test {
    private static final String PURCHASE = "{\"productId\":\"gold_monthly\",\"purchaseState\":0}";

    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep generation fast; verifyPurchase accepts them.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private static String sign(KeyPair k, String data) throws Exception {
        // The algorithm must match the one verifyPurchase uses, or the valid case would fail.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(k.getPrivate());
        s.update(data.getBytes());
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void acceptsOnlyDataSignedWithTheKey() throws Exception {
        KeyPair k = keys();
        // The X.509-encoded public key in Base64, the form verifyPurchase takes.
        String key = Base64.getEncoder().encodeToString(k.getPublic().getEncoded());
        String sig = sign(k, PURCHASE);
        assertTrue(Security2.verifyPurchase(key, PURCHASE, sig));
        // Changing purchaseState from 0 to 1 breaks the signature.
        assertFalse(Security2.verifyPurchase(key, PURCHASE.replace("0}", "1}"), sig));
        // A signature made with a different key pair is refused.
        assertFalse(Security2.verifyPurchase(key, PURCHASE, sign(keys(), PURCHASE)));
        // An empty signature gives false rather than an exception.
        assertFalse(Security2.verifyPurchase(key, PURCHASE, ""));
    }

    @Test
    public void theHiddenAppKeyRefusesEveryPurchase() throws Exception {
        // the app's key stays encoded, so no purchase, however signed, gets through
        String appKey = StringDecoder.decode("encoded", "k");
        // decode gives null for these arguments, so verifyPurchase gets a null key.
        assertNull(appKey);
        KeyPair k = keys();
        assertFalse(Security2.verifyPurchase(appKey, PURCHASE, sign(k, PURCHASE)));
    }

    @Test(expected = IOException.class)
    public void unreadableKeyThrows() throws Exception {
        // A Base64 string that does not decode to a valid key raises IOException.
        Security2.verifyPurchase("bm90IGEga2V5", PURCHASE, "c2ln");
    }
}
