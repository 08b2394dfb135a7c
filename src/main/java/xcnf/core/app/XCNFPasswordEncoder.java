package xcnf.core.app;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes the passwords stored in the user administration (XCNF_USR.USR_PASSWD) and checks passwords against them.
 * A hash reads {@code pbkdf2$<iterations>$<salt>$<hash>}, salt and hash in Base64, PBKDF2 with HMAC-SHA256.
 */
public final class XCNFPasswordEncoder {

	private static final String PREFIX = "pbkdf2";
	/**
	 * The count is stored in every hash, so raising it leaves older hashes verifiable with their
	 * own count.
	 */
	private static final int ITERATIONS = 100_000;
	private static final int SALT_BYTES = 16;
	private static final int HASH_BITS = 256;
	private static final SecureRandom RANDOM = new SecureRandom();

	private XCNFPasswordEncoder() {
	}

	/**
	 * @return the hash of the password with a new random salt
	 */
	public static String encode(final String plainPassword) {
		final byte[] salt = new byte[SALT_BYTES];
		// A new salt on every call, so encoding the same password twice gives different strings.
		RANDOM.nextBytes(salt);
		final Base64.Encoder base64 = Base64.getEncoder();
		// Shape: "pbkdf2$100000$", then 24 Base64 characters of salt, "$", and 44 characters of
		// hash. Base64 never contains '$', so the split below finds exactly four parts.
		return String.join("$", PREFIX, Integer.toString(ITERATIONS), base64.encodeToString(salt),
				base64.encodeToString(hash(plainPassword, salt, ITERATIONS)));
	}

	/**
	 * @return whether the plain password is the one hashed in {@code storedPassword}; false if either is null or the
	 *         stored value is no hash of this encoder
	 */
	public static boolean passwordMatches(final String plainPassword, final String storedPassword) {
		if (plainPassword == null || storedPassword == null) {
			return false;
		}
		// Trailing empty parts are dropped, so "pbkdf2$1$a$" has three parts and is rejected.
		final String[] parts = storedPassword.split("\\$");
		if (parts.length != 4 || !PREFIX.equals(parts[0])) {
			return false;
		}
		try {
			final Base64.Decoder base64 = Base64.getDecoder();
			final byte[] expected = base64.decode(parts[3]);
			return MessageDigest.isEqual(expected, hash(plainPassword, base64.decode(parts[2]), Integer.parseInt(parts[1])));
		} catch (final IllegalArgumentException malformed) {
			return false;
		}
	}

	private static byte[] hash(final String plainPassword, final byte[] salt, final int iterations) {
		try {
			final PBEKeySpec spec = new PBEKeySpec(plainPassword.toCharArray(), salt, iterations, HASH_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (final GeneralSecurityException failure) {
			throw new IllegalStateException(failure);
		}
	}
}
