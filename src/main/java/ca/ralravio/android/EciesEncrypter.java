package ca.ralravio.android;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each encrypt call makes a fresh ephemeral key pair on the recipient's curve, derives a shared
 * secret with the recipient's public key and encrypts with it.
 */
@ThreadSafe
public class EciesEncrypter extends EcdhProvider
        implements Transformer {

    public static final Set<KeyOptions> SUPPORTED_CURVES;

    static {
        // LinkedHashSet keeps the order P-256, P-384, P-521; the unmodifiable wrapper stops
        // callers changing the shared set.
        Set<KeyOptions> curves = new LinkedHashSet<>();
        curves.add(KeyOptions.P_256);
        curves.add(KeyOptions.P_384);
        curves.add(KeyOptions.P_521);

        SUPPORTED_CURVES = Collections.unmodifiableSet(curves);
    }
    private final ECPublicKey recipientPublicKey;


    /**
     * Generates an ephemeral EC key pair for the specified curve.
     * 
     * @param ecParameterSpec The EC parameter spec. Must not be {@code null}.
     *
     * @return The EC key pair.
     *
     * @throws EncodeException If the key pair generation failed due to 
     *                               an invalid or not supported curve or other 
     *                               exception.
     */
    private KeyPair generateEphemeralKeyPair(final ECParameterSpec ecParameterSpec)
            throws EncodeException {

        Provider jcaProvider = getProviderContext().getProvider();
        
        try {
            KeyPairGenerator generator;

            // With no provider set, the default JCA provider lookup is used.
            if (jcaProvider != null) {
                generator = KeyPairGenerator.getInstance("EC", jcaProvider);
            } else {
                generator = KeyPairGenerator.getInstance("EC");
            }
            
            // The ephemeral key must be on the same curve as the recipient key for the key
            // agreement to work.
            generator.initialize(ecParameterSpec);
            return generator.generateKeyPair();
            
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Both checked exceptions are wrapped, so callers only handle EncodeException.
            throw new EncodeException("Couldn't generate ephemeral EC key pair: " + e.getMessage(), e);
        }
    }

    public EciesEncrypter(final ECPublicKey ecPublicKey) throws EncodeException {
        super(KeyOptions.forECParameterSpec(ecPublicKey.getParams()));
        recipientPublicKey = ecPublicKey;
    }

    public EciesEncrypter(final EcJwk ecJWK)
            throws EncodeException {
        super(ecJWK.getCurve());
        recipientPublicKey = ecJWK.toECPublicKey();
    }

    @Override
    public Set<KeyOptions> getSupportedCurves() {
        return SUPPORTED_CURVES;
    }

    /**
     * Returns the recipient's public key for ECDH key 
     * agreement.
     *
     * @return The recipient's public key.
     */
    public ECPublicKey getRecipientPublicKey() { return recipientPublicKey; }

    /**
     * Encrypts the specifed plain text.
     *
     * @param header          The header. Not {@code null}.
     * @param clearText       The clear text data, as byte array. Not {@code null}.
     *
     * @return The encrypted parts.
     *
     * @throws EncodeException If encryption failed.
     */
    @Override
    public EncryptedParts encrypt(SignatureKey header,
                                     final byte[] clearText)
            throws EncodeException {

        // A new key pair per call; the ephemeral private key is not kept after this method
        // returns.
        KeyPair ephemeralKeyPair = generateEphemeralKeyPair(recipientPublicKey.getParams());

        ECPublicKey ephemeralPublicKey = (ECPublicKey) ephemeralKeyPair.getPublic();
        ECPrivateKey ephemeralPrivateKey = (ECPrivateKey) ephemeralKeyPair.getPrivate();

        // Header with additional ephemeral public key header param
        EcJwk.Builder ephemeralKeyBuilder = new EcJwk.Builder(
                getCurve(),
                ephemeralPublicKey);
        // The ephemeral public key travels in the header so the recipient can compute the same
        // secret with its private key; the header is rebuilt as a copy.
        header = new SignatureKey.Builder(header).ephemeralKey(ephemeralKeyBuilder.build()).build();
        ECPublicKey recipientPublicKey = this.recipientPublicKey;

        // Derive the shared key from the recipient's public key and the ephemeral private key,
        // then perform the encryption
        return encryptWithSharedKey(header,
                ShaderProvider.deriveSharedSecret(recipientPublicKey, ephemeralPrivateKey,
                        getProviderContext().getProvider()),
                clearText);
    }



}
