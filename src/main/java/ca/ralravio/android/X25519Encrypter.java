/*
 * Encrypts for a recipient's public X25519 key. Each encrypt call makes a fresh ephemeral key
 * pair, adds its public half to the header, and derives a shared secret from the recipient key and
 * the ephemeral pair. It then passes the header, secret and plaintext to the inherited
 * encryptWithCek. The constructor accepts only public keys on the X25519 curve.
 */
package ca.ralravio.android;

import com.google.crypto.tink.subtle.X25519;

import java.security.InvalidKeyException;
import java.util.Collections;
import java.util.Set;

import javax.crypto.SecretKey;

@Immutable
public class X25519Encrypter
    extends CurveCryptoProvider
    implements Transformer {

    private final OctetKeyPair key;

    public X25519Encrypter(final OctetKeyPair octetKeyPair)
        throws EncryptionException {
        super(octetKeyPair.getCurve());
        if (!Curve.X25519.equals(octetKeyPair.getCurve())) {
            throw new EncryptionException("X25519Encrypter only supports OctetKeyPairs with crv=X25519");
        }

        if (octetKeyPair.isPrivate()) {
            throw new EncryptionException(
                "X25519Encrypter requires a public key, use OctetKeyPair.toPublicJWK()");
        }
        this.key = octetKeyPair;
    }

    @Override
    public Set<Curve> supportedCurves() {
        return Collections.singleton(Curve.X25519);
    }

    @Override
    public EncryptionResult encrypt(SignatureKey signatureKey,
                                    byte[] plaintext)
        throws EncryptionException {

        // A new private value per call means repeated encryptions of the same plaintext use
        // different secrets.
        byte[] privateValue = X25519.generatePrivateKey();
        byte[] publicValue;

        try {
            publicValue = X25519.publicFromPrivate(privateValue);
        } catch (InvalidKeyException e) {
            throw new EncryptionException(e.getMessage(), e);
        }

        OctetKeyPair epk =
            new OctetKeyPair.Builder(
                getCurve(),
                Base64UrlEncoder.encode(publicValue))
                .privateKey(Base64UrlEncoder.encode(privateValue))
                .build();
        // Only the public half enters the header; the private half is used solely for key
        // derivation.
        OctetKeyPair publicEpk = epk.toPublicJWK();
        SignatureKey updatedHeader = new SignatureKey.Builder(signatureKey).ephemeralPublicKey(publicEpk).build();

        SecretKey Z = KeyDerivation.deriveKey(key, epk);
        return encryptWithCek(updatedHeader, Z, plaintext);
    }

    public OctetKeyPair getPublicKey() {
        return key;
    }
}
