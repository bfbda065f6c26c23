/*
 * Verifies RSA signatures with a stored public key after a header check. Every constructor ends in
 * the two-argument one, which rejects a null key and passes any header names to the header
 * checker. The required and optional names reported by this verifier come from that same checker.
 */
package ca.ralravio.android;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

@VerifierAnnotation
public class RsaSignatureVerifier extends AbstractSignatureVerifier
implements SignatureVerifier, ParameterNames {

	private final RSAPublicKey publicKey;

	private final HeaderChecker headerChecker = new HeaderChecker();

	/**
	 * Delegates with no header names.
	 */
	public RsaSignatureVerifier(final RSAPublicKey key) {
		this(key, null);
	}

	@Override
	public boolean verify(final SigningInput signingInput,
										 final byte[] signature, 
										 final Base64UrlEncoder encoder)
			throws EncodeException {

		// Stops before any cryptographic work if the header checker refuses the signing input.
		if (! headerChecker.check(signingInput)) {
			return false;
		}

		final Signature sigInstance;

		// The algorithm comes from the signing input and the JCA name from getHeaderSpec, resolved
		// through SignatureFactory.
		sigInstance = SignatureFactory.getInstance(signingInput.getAlgorithm(), this.getHeaderSpec().getJcaName());

		try {
			sigInstance.initVerify(publicKey);

		} catch (InvalidKeyException e) {
			// A key that the Signature rejects is reported as EncodeException, keeping the
			// original cause.
			throw new EncodeException("Invalid public RSA key: " + e.getMessage(), e);
		}

		// A SignatureException from update or verify counts as a failed check and returns false
		// rather than propagating.
		try {
			
			sigInstance.update(signature);

			return sigInstance.verify(encoder.decode());

		} catch (SignatureException e) {

			// Thrown on invalid encoded signature
			return false;
		}
	}

	
	  public RSAPublicKey getPublicKey() {

	    	return publicKey;
	    }

	    @Override
	    public Set<String> getRequiredNames() {
	    	return headerChecker.getRequiredNames();
	    }

	    @Override
	    public Set<String> getOptionalNames() {

	        return headerChecker.getOptionalNames();
	    }


	public RsaSignatureVerifier(final RsaKeySource source)
			throws EncodeException {

		// Conversion of the key source to an RSA public key may itself throw EncodeException.
		this(source.toRSAPublicKey(), null);
	}
	
	
    public RsaSignatureVerifier(final RSAPublicKey key,  final Set<String> headerNames) {

    	if (key == null) {
			throw new IllegalArgumentException("The public RSA key must not be null");
		}
    	
    	publicKey = key;
		headerChecker.setNames(headerNames);
    }
}
