package ca.ralravio.android;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;

/**
 * A {@link Signer} implementation that creates ECDSA signatures.
 */
@TypeMarker
public class EcdsaSigner extends SignerBase implements Signer {
  private final PrivateKey privateKey;
  /**
   * Create an {@linkplain EcdsaSigner} for the {@link ECPrivateKey}.
   *
   * @param privateKey See the {@link #getPrivateKey() privateKey} property.
   * @throws EncodeException if the specified <code>privateKey</code> is not supported
   * @see #getPrivateKey()
   */
  public EcdsaSigner(ECPrivateKey privateKey) throws EncodeException {
    // The curve is taken from the key itself, so an unsupported curve fails here before the key is
    // stored.
    super(EcdsaSupport.curveOf(privateKey));
    this.privateKey = privateKey;
  }

  /**
   * Create an {@linkplain EcdsaSigner} for the {@link PrivateKey} and {@link KeyOptions}.
   *
   * @param privateKey See the {@link #getPrivateKey() privateKey} property.
   * @param keyOptions Options for the privateKey
   * @throws EncodeException if the specified <code>keyOptions</code> are not supported
   * @see #getPrivateKey()
   */
  public EcdsaSigner(PrivateKey privateKey, KeyOptions keyOptions) throws EncodeException {
    super(EcdsaSupport.curveFor(keyOptions));
    // Only the key's algorithm name is checked, case-insensitively; the curve comes from
    // keyOptions, not from the key.
    if (!"EC".equalsIgnoreCase(privateKey.getAlgorithm())) {
      throw new IllegalArgumentException("The private key algorithm must be EC");
    }
    this.privateKey = privateKey;
  }

  /**
   * Create an {@linkplain EcdsaSigner} based on an EC JWK.
   *
   * @param jwk {@link EcJwk} private key
   */
  public EcdsaSigner(EcJwk jwk) throws EncodeException {
    super(EcdsaSupport.curveFor(jwk.getCurve()));
    // A JWK holding only the public part cannot sign.
    if (!jwk.isPrivate()) {
      throw new EncodeException("The EC JWK doesn't contain a private part");
    }
    this.privateKey = jwk.toPrivateKey();
  }


  @Override
  public Base64UrlEncoder sign(final SigningInput input, final byte[] signingInput)
      throws EncodeException {
    AlgorithmId algorithm = input.getAlgorithm();
    // Rejected before any Signature object is created.
    if (!supportedAlgorithms().contains(algorithm)) {
      throw new EncodeException(ErrorMessages.unsupportedAlgorithm(algorithm,
          supportedAlgorithms()));
    }
    try {
      Signature signature = EcdsaSupport.signatureFor(algorithm, getSigningContext().getProvider());
      // ECDSA needs fresh randomness per signature, taken from the signing context.
      signature.initSign(privateKey, getSigningContext().getRandom());
      signature.update(signingInput);
      // The JCA returns a DER-encoded signature, but JOSE expects r and s concatenated at a fixed
      // length, so it is converted before encoding.
      byte[] der = signature.sign();
      byte[] jose = EcdsaSupport.derToJose(der, EcdsaSupport.signatureLength(input.getAlgorithm()));
      return Base64UrlEncoder.encode(jose);
    } catch (InvalidKeyException | SignatureException e) {
      throw new EncodeException(e.getMessage(), e);
    }
  }

  /**
   * Get the private key.
   *
   * @return The key.
   * @see #EcdsaSigner(ECPrivateKey)
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
