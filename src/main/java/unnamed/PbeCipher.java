/*
 * Password-based encryption helper that derives one key from a secret string and, at construction,
 * prepares an encrypting and a decrypting Cipher with the same salt and iteration count. encrypt
 * and decrypt each run a single doFinal and return null on any failure, so callers must check for
 * null.
 */
package unnamed;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
    public Cipher decryptor;
    public Cipher encryptor;
    public final int iterations = 19;
    public final byte[] salt = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    public PbeCipher(String secret) {
        try {
            // Any failure in setup, including a null secret, is swallowed by the catch below and
            // leaves both ciphers null.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(secret.toCharArray(), salt, iterations);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            Key key = keyFactory.generateSecret(pbeKeySpec);

            encryptor = Cipher.getInstance(key.getAlgorithm());
            decryptor = Cipher.getInstance(key.getAlgorithm());

            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterations);

            encryptor.init(Cipher.ENCRYPT_MODE, key, pbeParameterSpec);
            decryptor.init(Cipher.DECRYPT_MODE, key, pbeParameterSpec);

        } catch (Exception ignored) {

        }
    }

    public byte[] decrypt(byte[] bytes) {
        try {
            // If setup failed, decryptor is null; the resulting exception is caught here as well,
            // so null is returned.
            return decryptor.doFinal(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encrypt(byte[] bytes) {
        try {
            return encryptor.doFinal(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    public Cipher getDecryptor() {
        return decryptor;
    }

    public Cipher getEncryptor() {
        return encryptor;
    }
}
