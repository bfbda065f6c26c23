/*
 * Generates random keys of a fixed bit length: generateKey fills that many bytes from a
 * SecureRandom, Base64url-encodes them and builds a Key with the class's algorithm, format,
 * purpose and flag settings. A generator passed to setSecureRandom is used when set.
 */
package ca.ralravio.android;

import java.security.SecureRandom;

public class RandomKeyGenerator extends KeyGenerator<Key> {

  public static final int MIN_KEY_SIZE = 112;

  private final int     keySize;
  private SecureRandom  secureRandom;

  public RandomKeyGenerator(int keySize) {
    if (keySize < MIN_KEY_SIZE) throw new IllegalArgumentException("The key size must be at least 112 bits");
    if (keySize % 8 != 0)       throw new IllegalArgumentException("The key size in bits must be divisible by 8");

    this.keySize = keySize;
  }

  @Override
  public Key generateKey() throws EncodeException {
    // Bits become bytes; the constructor's checks make the division exact, so 128 bits gives a
    // 16-byte array.
    byte[] keyBytes = new byte[keySize / 8];
    if (secureRandom != null) {
      secureRandom.nextBytes(keyBytes);
    } else {
      // With no generator set, each call makes its own SecureRandom and does not store it in the
      // field.
      SecureRandom secureRandom = new SecureRandom();
      secureRandom.nextBytes(keyBytes);
    }

    Key.Builder builder = new Key.Builder(Base64UrlEncoder.encode(keyBytes))
        .setAlgorithm(ALGORITHM)
        .setFormat(FORMAT)
        .setPurpose(PURPOSE)
        .setFlags(FLAGS);
    if (RESTRICTED) {
      builder.markRestricted();
    } else {
      builder.setRestriction(RESTRICTION);
    }

    return builder.build();
  }

  public RandomKeyGenerator setSecureRandom(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
    return this;
  }
}
