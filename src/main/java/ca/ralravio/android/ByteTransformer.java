/*
 * Chains byte-array transformations. Each stage holds an optional next stage, and transform runs
 * the whole chain beneath it before its own process step. The stage at the end of the chain, the
 * one built with no next, therefore runs first.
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

public abstract class ByteTransformer {
    ByteTransformer next;

    ByteTransformer() {
    }

    public final byte[] transform(byte[] data) throws CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
        // With a chain A→B, A.transform(x) returns A.process(B.process(x)); a null next ends the
        // recursion and hands the input straight to process.
        return process(next != null ? next.transform(data) : data);
    }

    ByteTransformer(ByteTransformer next) {
        this.next = next;
    }

    protected abstract byte[] process(byte[] data) throws CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException;
}
