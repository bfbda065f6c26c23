/*
 * A stage that signs data with a key and can fail with EncodeException.
 */
package ca.ralravio.android;

public interface Transformer extends Stage {
   Output sign(SignatureKey key, byte[] data) throws EncodeException;
}
