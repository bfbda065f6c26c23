package ca.ralravio.android;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that pair AES/CBC/PKCS5Padding with an HMAC tag. The decrypting paths check the
 * tag before any decryption.
 */
@Marker
public class AesCbcHmacCrypto {
  /**
   * Size in bits. generateRandomBytes turns it into a byte count for its output.
   */
  public static final int AES_KEY_SIZE = 128;

  private AesCbcHmacCrypto() {
    // Prevents instantiation
  }

  /**
   * Verifies and decrypts the specified JWE parts. The MAC and encryption keys are derived from the
   * secret key, the header's encryption method and its optional "epu" and "epv" parameters.
   *
   * @param header        The JWE header.
   * @param secretKey     The secret key to derive the MAC and encryption keys from.
   * @param encryptedKey  The encrypted key part, as Base64URL.
   * @param iv            The initialisation vector (IV), as Base64URL.
   * @param cipherText    The ciphertext, as Base64URL.
   * @param authTag       The authentication tag, as Base64URL.
   * @param keyProvider   The security provider for the cipher.
   * @param macProvider   The security provider for the HMAC.
   * @return The plaintext.
   * @throws EncodeException If decryption failed or the MAC check has failed.
   */
  public static byte[] decryptAndVerify(final SignatureKey header, SecretKey secretKey, final Base64UrlEncoder encryptedKey, final Base64UrlEncoder iv, final Base64UrlEncoder cipherText, final Base64UrlEncoder authTag, final Provider keyProvider, final Provider macProvider)
      throws EncodeException {
    // The Additional Authenticated Data value
    final byte[] aad = header.toBase64URL().toString().concat(".").concat(encryptedKey.toString()).concat(".").concat(iv.toString()).concat(".").concat(cipherText.toString()).getBytes(TextEncoding.CHARSET);
    // epu and epv stay null when the header lacks them or holds a non-string value. Key derivation
    // then receives null.
    byte[] epu = null;
    if (header.getCustomParam("epu") instanceof String)
      epu = new Base64UrlEncoder((String) header.getCustomParam("epu")).decode();
    byte[] epv = null;
    if (header.getCustomParam("epv") instanceof String)
      epv = new Base64UrlEncoder((String) header.getCustomParam("epv")).decode();
    // Generate MAC and encryption keys
    SecretKey macKey = ContentKeyDeriver.deriveMacKey(secretKey, header.getEncryptionMethod(), epu, epv);
    // The MAC input is the dot-joined header, encrypted key, IV and ciphertext text. Any change to
    // the IV or ciphertext changes the tag. It must match what encryptAndAuthenticate builds, byte
    // for byte.
    final byte[] inputMac = Hmac.compute(macKey, aad, macProvider);
    // Compare the received tag with the computed one
    if (!ByteComparator.equals(authTag.decode(), inputMac))
      throw new EncodeException("MAC check failed");
    // Try AES decryption after successful MAC check
    SecretKey aesKey = ContentKeyDeriver.deriveEncryptionKey(secretKey, header.getEncryptionMethod(), epu, epv);
    // Decryption runs only after the tag matched, so tampered ciphertext never reaches the padding
    // check.
    return decrypt(aesKey, iv.decode(), cipherText.decode(), keyProvider);
  }

  /**
   * Creates an AES/CBC/PKCS5Padding cipher.
   *
   * @param shared   A shared AES key.
   * @param forEncryption {@code true} for encryption, {@code false} for decryption.
   * @param iv       The initialisation (IV) vector.
   * @param provider The security provider to use for the cipher instance.
   * @return The cipher.
   * @throws EncodeException If creating the cipher failed.
   */
  private static Cipher createCipher(final SecretKey shared, final boolean forEncryption, final byte[] iv, final Provider provider)
      throws EncodeException {
    try {
      final Cipher cipher = CipherHelper.getInstance("AES/CBC/PKCS5Padding", provider);
      // The key is rebuilt from its encoded bytes under the name "AES", whatever algorithm name
      // the passed key carries.
      final SecretKeySpec key = new SecretKeySpec(shared.getEncoded(), "AES");
      final IvParameterSpec spec = new IvParameterSpec(iv);
      if (forEncryption)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      else
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
      return cipher;
    } catch (final Exception e) {
      // Any provider, key or IV failure is rethrown as EncodeException. One example is an IV that
      // is not 16 bytes, which AES/CBC rejects.
      throw new EncodeException(e.getMessage(), e);
    }
  }

  /**
   * Decrypts the specified ciphertext using the specified key and initialisation vector (IV).
   *
   * @param aesKey         The AES key.
   * @param iv             The initialisation (IV) vector.
   * @param ciphertext     The ciphertext.
   * @param cipherProvider The security provider for the cipher.
   * @return The plaintext.
   * @throws EncodeException If the decryption failed.
   */
  public static byte[] decrypt(final SecretKey aesKey,
                               final byte[] iv,
                               final byte[] ciphertext,
                               final Provider cipherProvider)
      throws EncodeException {
    final Cipher cipher = createCipher(aesKey, false, iv, cipherProvider);
    try {
      // doFinal fails on bad padding or on a length that is not a multiple of 16. Both become
      // EncodeException.
      return cipher.doFinal(ciphertext);
    } catch (final Exception e) {
      throw new EncodeException(e.getMessage(), e);
    }
  }

  /**
   * Encrypts the specified plaintext using the specified key and initialisation vector (IV).
   *
   * @param aesKey         The AES key.
   * @param iv             The initialisation (IV) vector.
   * @param plainText      The plaintext to encrypt.
   * @param cipherProvider The security provider for the cipher.
   * @return The ciphertext.
   * @throws EncodeException If the encryption failed.
   */
  public static byte[] encrypt(final SecretKey aesKey,
                               final byte[] iv,
                               final byte[] plainText,
                               final Provider cipherProvider)
      throws EncodeException {
    final Cipher cipher = createCipher(aesKey, true, iv, cipherProvider);
    try {
      // PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes of plaintext give 32 bytes
      // of ciphertext, and 32 bytes give 48.
      return cipher.doFinal(plainText);
    } catch (final Exception e) {
      throw new EncodeException(e.getMessage(), e);
    }
  }

  /**
   * Verifies and decrypts the specified JWE parts.
   *
   * @param cek            The Content Encryption Key (CEK).
   * @param iv             The Initialization Vector (IV).
   * @param ciphertext     The ciphertext.
   * @param bundle         The additional authenticated data.
   * @param tag            The authentication tag.
   * @param cipherProvider The security provider for the cipher.
   * @param macProvider    The security provider for the HMAC.
   * @return The plaintext.
   * @throws EncodeException If decryption failed or the MAC check has failed.
   */
  public static byte[] verifyAndDecrypt(final SecretKey cek,
                                        final byte[] iv,
                                        final byte[] ciphertext,
                                        final byte[] bundle,
                                        final byte[] tag,
                                        final Provider cipherProvider,
                                        final Provider macProvider)
      throws EncodeException {
    // The MAC key, the encryption key and the tag length all come from the CEK through
    // KeyMaterial.
    final KeyMaterial am = new KeyMaterial(cek);
    final byte[] al = AdditionalDataLength.encode(bundle);
    // The MAC input is AAD, IV, ciphertext, then AL (the encoded AAD length). This order must
    // match the one used when the tag was produced.
    final ByteBuffer buffer = ByteBuffer.allocate(bundle.length + iv.length + ciphertext.length + al.length);
    buffer.put(bundle).put(iv).put(ciphertext).put(al);
    final byte[] hmac = Hmac.compute(am.getMacKey(), buffer.array(), macProvider);
    // Only the first getMacLength bytes of the HMAC form the tag that is compared.
    final byte[] hmacShort = Arrays.copyOf(hmac, am.getMacLength());
    if (!ByteComparator.equals(hmacShort, tag))
      throw new EncodeException("MAC check failed");
    return decrypt(am.getEncryptionKey(), iv, ciphertext, cipherProvider);
  }

  /**
   * Encrypts the specified plaintext and computes the authentication tag over the JWE header,
   * the encrypted key, the IV and the ciphertext. The MAC and encryption keys are derived from the
   * secret key, the header's encryption method and its optional "epu" and "epv" parameters.
   *
   * @param header        The JWE header.
   * @param secretKey     The secret key to derive the MAC and encryption keys from.
   * @param encryptedKey  The encrypted key part, as Base64URL.
   * @param iv            The initialisation vector (IV).
   * @param plainText     The plaintext to encrypt.
   * @param keyProvider   The security provider for the cipher.
   * @param macProvider   The security provider for the HMAC.
   * @return The ciphertext with its authentication tag.
   * @throws EncodeException If the encryption failed.
   */
  public static CipherWithTag encryptAndAuthenticate(final SignatureKey header, final SecretKey secretKey, final Base64UrlEncoder encryptedKey, final byte[] iv, final byte[] plainText, final Provider keyProvider, final Provider macProvider)
      throws EncodeException {
    // epu and epv stay null when absent or not strings, the same as in decryptAndVerify.
    byte[] epu = null;
    if (header.getCustomParam("epu") instanceof String)
      epu = new Base64UrlEncoder((String) header.getCustomParam("epu")).decode();
    byte[] epv = null;
    if (header.getCustomParam("epv") instanceof String)
      epv = new Base64UrlEncoder((String) header.getCustomParam("epv")).decode();
    // Generate MAC and encryption keys
    SecretKey encKey = ContentKeyDeriver.deriveEncryptionKey(secretKey, header.getEncryptionMethod(), epu, epv);
    // Encryption comes first because the tag covers the ciphertext.
    byte[] ciphertext = encrypt(encKey, iv, plainText, keyProvider);
    // Form the actual AAD value to protect
    SecretKey macKey = ContentKeyDeriver.deriveMacKey(secretKey, header.getEncryptionMethod(), epu, epv);
    // The IV and ciphertext are Base64URL-encoded here so the string matches what decryptAndVerify
    // rebuilds from the received parts. The full HMAC is returned, not truncated.
    final byte[] hmac = Hmac.compute(macKey, header.toBase64URL().toString().concat(".").concat(encryptedKey.toString()).concat(".").concat(Base64UrlEncoder.encode(iv).toString()).concat(".").concat(Base64UrlEncoder.encode(ciphertext).toString()).getBytes(TextEncoding.CHARSET), macProvider);
    return new CipherWithTag(ciphertext, hmac);
  }

  /**
   * Encrypts the specified plaintext and computes the truncated authentication tag over the
   * additional authenticated data, the IV, the ciphertext and the AAD length.
   *
   * @param cek               The Content Encryption Key (CEK).
   * @param iv                The initialisation vector (IV).
   * @param plainText         The plaintext to encrypt.
   * @param bundle            The additional authenticated data.
   * @param cipherProvider    The security provider for the cipher.
   * @param macProvider       The security provider for the HMAC.
   * @return The ciphertext with its authentication tag.
   * @throws EncodeException If the encryption failed.
   */
  public static CipherWithTag decryptAndAuthenticate(final SecretKey cek,
                                                     final byte[] iv,
                                                     final byte[] plainText,
                                                     final byte[] bundle,
                                                     final Provider cipherProvider,
                                                     final Provider macProvider)
      throws EncodeException {
    // This method encrypts, then tags with the same layout and truncation that verifyAndDecrypt
    // checks.
    final KeyMaterial km = new KeyMaterial(cek);
    final byte[] ciphertext = encrypt(km.getEncryptionKey(), iv, plainText, cipherProvider);
    final byte[] al = AdditionalDataLength.encode(bundle);
    // Prepare JWE input for HMAC and generate the HMAC
    final ByteBuffer buffer = ByteBuffer.allocate(bundle.length + iv.length + ciphertext.length + al.length);
    buffer.put(bundle).put(iv).put(ciphertext).put(al);
    final byte[] hmac = Hmac.compute(km.getMacKey(), buffer.array(), macProvider);
    // The tag is cut to the MAC length given by KeyMaterial.
    final byte[] hmacShort = Arrays.copyOf(hmac, km.getMacLength());
    return new CipherWithTag(ciphertext, hmacShort);
  }

  /**
   * Generates 128 bits of random data.
   *
   * @param r The secure random generator to use.
   * @return The random bytes.
   */
  public static byte[] generateRandomBytes(SecureRandom r) {
    final int outputSize = ByteLengthConverter.bitsToBytes(AES_KEY_SIZE);
    final byte[] randomBytes = new byte[outputSize];
    // nextBytes fills the whole fresh array. Each call returns new bytes.
    r.nextBytes(randomBytes);
    return randomBytes;
  }
}
