/*
 * Plugs decryption into the BaseTransformer chain: transform hands the input bytes to
 * CipherUtil.decrypt and returns what it gives back. The constructor that takes a transformer
 * passes it to the base class.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final public class DecryptingTransformer extends BaseTransformer{
    public DecryptingTransformer() {
    }

    public DecryptingTransformer(BaseTransformer next){
        super(next);
    }

    @Override
    final protected byte[] transform(byte[] sourceBytes) throws CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException{
        // Any key, certificate, padding or I/O exception thrown during decryption reaches the
        // caller unchanged.
        return CipherUtil.decrypt(sourceBytes);
    }

}
