package ca.ralravio.android;

/**
 * Every setter only assigns fields. Nothing is validated here, and null is stored as given,
 * clearing that setting.
 */
@Deprecated
public class LegacyKeyConfigurator extends PageView {
	
	/**
     * Set encryption key.
     *
     * @param encryptionKey The encryption key.
     */
	@Deprecated
    public void setEncryptionKey(KeyMaterial encryptionKey) {
 	this.encryptionKey = encryptionKey;
     }

     /**
      * Set signing key.
      *
      * @param signingKey The signing key.
      */
	 @Deprecated
     public void setSigningKey(KeyMaterial signingKey) {
 	this.signingKey = signingKey;
     }

     /**
      * Set encryption algorithm.
      *
      * @param encryptionAlgorithm The encryption algorithm.
      */
	 @Deprecated
     public void setEncryptionAlgorithm(AlgorithmId encryptionAlgorithm) {
 	this.encryptionAlgorithm = encryptionAlgorithm;
     }

     /**
      * Set signing algorithm.
      *
      * @param signingAlgorithm The signing algorithm.
      */
	 @Deprecated
     public void setSigningAlgorithm(AlgorithmId signingAlgorithm) {
 	this.signingAlgorithm = signingAlgorithm;
     }
   
    /**
     * Convenience method for setting all keys.
     * Parameter can be <code>null</code>.
     *
     * @param agreementKey The agreement key.
     * @param macKey The MAC key.
     * @param signingKey The signing key.
     * @param encryptionKey The encryption key.
     */
    @Deprecated
	public void setAllKeys(final KeyMaterial agreementKey,
			    final KeyMaterial macKey,
			    final KeyMaterial signingKey,
			    final KeyMaterial encryptionKey) {
	// All four keys are replaced in one call. A null argument clears its key rather than keeping
	// the old value.
	this.agreementKey = agreementKey;
	this.macKey = macKey;
	this.signingKey = signingKey;
	this.encryptionKey = encryptionKey;
    }

    /**
     * Set MAC key.
     *
     * @param macKey The MAC key.
     */
    @Deprecated
	public void setMacKey(KeyMaterial macKey) { this.macKey = macKey; }

    /**
     * Set MAC algorithm.
     *
     * @param macAlgorithm The MAC algorithm.
     */
    @Deprecated
	public void setMacAlgorithm(AlgorithmId macAlgorithm) {
		this.macAlgorithm = macAlgorithm;
    }

    /**
     * Set agreement key.
     *
     * @param agreementKey The agreement key.
     */
    @Deprecated
	public void setAgreementKey(KeyMaterial agreementKey) { this.agreementKey = agreementKey; }

    /**
     * Set same key to all security services.
     *
     * @param sharedKey The shared key.
     */
    @Deprecated
	public void setAllKeysSame(KeyMaterial sharedKey) {
		// The same reference goes into all four fields, so all services share one KeyMaterial
		// object.
		this.agreementKey = sharedKey;
		this.macKey = sharedKey;
		this.signingKey = sharedKey;
		this.encryptionKey = sharedKey;
    }
    
    /**
     * Convenience method for setting all algorithms.
     * Parameter can be <code>null</code>.
     *
     * @param macAlgorithm The MAC algorithm.
     * @param signingAlgorithm The signature algorithm.
     * @param wrapAlgorithm The key wrap algorithm.
     * @param encryptionAlgorithm The encryption algorithm.
     */
    @Deprecated
	public void setAllAlgorithms(AlgorithmId macAlgorithm,
		                  AlgorithmId signingAlgorithm,
		                  AlgorithmId wrapAlgorithm,
		                  AlgorithmId encryptionAlgorithm) {
	// All four algorithms are replaced together. A null argument clears that algorithm.
	this.macAlgorithm = macAlgorithm;
	this.signingAlgorithm = signingAlgorithm;
	this.wrapAlgorithm = wrapAlgorithm;
	this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Set key wrapping algorithm.
     *
     * @param wrapAlgorithm The key wrapping algorithm.
     */
    @Deprecated
	public void setWrapAlgorithm(AlgorithmId wrapAlgorithm) { this.wrapAlgorithm = wrapAlgorithm; }

    /**
     * Set same algorithm to all security services.
     *
     * @param sharedAlgorithm The shared algorithm.
     */
    @Deprecated
	public void setAllAlgorithmsSame(AlgorithmId sharedAlgorithm) {
		// One AlgorithmId is stored for MAC, signing, wrap and encryption alike.
		this.macAlgorithm = sharedAlgorithm;
		this.signingAlgorithm = sharedAlgorithm;
		this.wrapAlgorithm = sharedAlgorithm;
		this.encryptionAlgorithm = sharedAlgorithm;
    }
    
}
