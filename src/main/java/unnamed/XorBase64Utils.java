package unnamed;

import android.util.Base64;

public abstract class XorBase64Utils {

	/** Base64-decodes {@code base64}. */
	public static byte[] decodeBase64(final String base64) {
		try {
			return Base64.decode(base64, BASE64_FLAG);
		} catch (final Exception e) {
			// Any decode failure, including malformed input, is rethrown as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * XOR-decrypts the given base64-encoded {@code cipherText} using {@code key}.
	 *
	 * @param cipherText the encrypted text, base64-encoded
	 * @param key decryption key
	 * @return decrypted text
	 */
	public static String decryptXor(final String cipherText, final String key) {
		final byte[] cipherBytes = decodeBase64(cipherText);
		// Both this conversion and the String below use the platform default charset.
		final byte[] keyBytes = key.getBytes();
		final byte[] plainBytes = xorBytes(cipherBytes, keyBytes);
		return new String(plainBytes);
	}

	/** XORs {@code bytes} with {@code key}. */
	public static byte[] xorBytes(final byte[] bytes, final byte[] key) {
		final byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The key repeats cyclically. Example: a 5-byte input with a 2-byte key uses key bytes
			// 0, 1, 0, 1, 0.
			result[i] = (byte)(bytes[i] ^ key[i % key.length]);
		}
		return result;
	}


	public static final int BASE64_FLAG = 0;
}
