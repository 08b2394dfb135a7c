package xcnf.core.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible encoding of passwords written in the settings file (codec {@code CIPHER_XCNF}): AES with the
 * program's key, as Base64 text. It keeps passwords from being read at a glance, it does not protect them from anyone
 * who has the program.
 */
public final class Password {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private Password() {
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		// The key is derived the same way on every call, so encoded text decodes in every run of
		// the program; the first 16 bytes of the digest make an AES-128 key.
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest("xcnf.core.app.Password".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * @return the encoded form of a plain password
	 */
	public static String encValue(final String plain) {
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key());
			// A null plain password throws NullPointerException here, not a wrapped failure.
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (final GeneralSecurityException failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * @return the plain password of an encoded one
	 * @throws IllegalArgumentException if {@code encoded} is no encoded password
	 */
	public static String decValue(final String encoded) {
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key());
			// Bad Base64 throws IllegalArgumentException from the decoder; a bad length or padding
			// is wrapped below, so both reach the caller as IllegalArgumentException.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
		} catch (final GeneralSecurityException failure) {
			throw new IllegalArgumentException("not an encoded password", failure);
		}
	}
}
