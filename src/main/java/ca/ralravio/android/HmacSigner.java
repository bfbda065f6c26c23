package ca.ralravio.android;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * A {@link Signer} implementation that produces HMAC-based digital signatures.
 *
 * <p>This implementation rejects attempts to use keys for an algorithm that require more bits.  For
 * example, if a key has only 256 bits, it cannot be used with {@link AlgorithmId#HS512 HS512},
 * which uses 512-bit overall keys. In this case, the caller must use a smaller algorithm or a key
 * with more bits.</p>
 */
@TypeMarker
public class HmacSigner extends AlgorithmNames implements Signer {

  public HmacSigner(String secretString) throws InvalidKeyLengthException {
    // Key length is measured in the bytes this charset produces, not in characters.
    this(secretString.getBytes(CharsetNames.CHARSET));
  }

  /**
   * Creates an HMAC signer with the given secret.
   * @param secret the secret bytes
   */
  public HmacSigner(byte[] secret) throws InvalidKeyLengthException {
    super(secret, algorithmsForKeyBits(ByteLengthConverter.toBits(secret.length)));
  }

  /**
   * Creates an HMAC signer with the given secret.
   * @param key the key bytes
   */
  public HmacSigner(SecretKey key) throws InvalidKeyLengthException {
    this(key.getEncoded());
  }

  /**
   * Creates an HMAC signer with the given secret.
   * @param source the key bytes
   */
  public HmacSigner(ByteSource source) throws InvalidKeyLengthException {
    this(source.toByteArray());
  }

  public static int requiredKeyBits(AlgorithmId id) throws EncodeException {
    if (AlgorithmId.HS256.equals(id)) {
      return 256;
    }
    if (AlgorithmId.HS384.equals(id)) {
      return 384;
    }
    if (AlgorithmId.HS512.equals(id)) {
      return 512;
    }
    // Any other id, including null, is rejected here.
    throw new EncodeException(Messages.format(id, unsupportedMessage));
  }

  /**
   * Returns the algorithms usable with this signer given the number of bits the key has.
   */
  public static Set<AlgorithmId> algorithmsForKeyBits(int keyBits) {
    // A LinkedHashSet keeps weakest-first order, and the caller gets an unmodifiable view.
    Set<AlgorithmId> result = new LinkedHashSet<AlgorithmId>();
    // The thresholds add up: a 384-bit key yields HS256 and HS384 but not HS512, and a key under
    // 256 bits yields an empty set.
    if (keyBits >= 256) { result.add(AlgorithmId.HS256); }
    if (keyBits >= 384) { result.add(AlgorithmId.HS384); }
    if (keyBits >= 512) { result.add(AlgorithmId.HS512); }
    return Collections.unmodifiableSet(result);
  }

  /**
   * @throws InvalidKeyLengthException if the secret is not long enough for the input algorithm.
   */
  @Override public Base64UrlEncoder sign(SigningInput input, byte[] payload)
      throws EncodeException {
    // The algorithm comes from the input, so key length is checked again at signing time.
    int requiredKeyBits = requiredKeyBits(input.getAlgorithm());
    if (getSecret().length < ByteLengthConverter.toBytes(requiredKeyBits)) {
      throw new InvalidKeyLengthException("The secret length for " + input.getAlgorithm()
          + " must be at least " + requiredKeyBits + " bits");
    }
    return Base64UrlEncoder.encode(Hmac.jwsHeader(jwsName(input.getAlgorithm()), getSecret(),
        payload, headerParam().getHeader()));
  }
}
