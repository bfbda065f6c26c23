/*
 * Encoder variant that turns a signature key and four Base64UrlEncoder values into a byte array.
 */
package ca.ralravio.android;

public interface BinaryEncoder extends Encoder {
   byte[] encode(SignatureKey key, Base64UrlEncoder first, Base64UrlEncoder second, Base64UrlEncoder third, Base64UrlEncoder fourth) throws EncodeException;
}
