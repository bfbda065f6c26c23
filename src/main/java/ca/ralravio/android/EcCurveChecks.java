/*
 * Tests whether an elliptic-curve point satisfies y² = x³ + ax + b modulo p of a prime-field
 * curve. The key-level checks take the affine point from a public key and pass it to the
 * coordinate check, using curve parameters from either a given spec or a private key.
 */
package ca.ralravio.android;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class EcCurveChecks {
    private EcCurveChecks() {
        // Prevent instantiation
    }

    /**
     * Both sides are reduced mod p before comparing. Example with p=7, a=0, b=3, point (1,2): left
     * is 4, right is 1+0+3=4, so it returns true. A curve whose field is not ECFieldFp makes the
     * cast throw ClassCastException.
     */
    public static boolean isOnCurve(BigInteger x, BigInteger y, ECParameterSpec params) {
        EllipticCurve curve = params.getCurve();
        BigInteger a = curve.getA();
        BigInteger b = curve.getB();
        BigInteger p = ((ECFieldFp) curve.getField()).getP();

        BigInteger left = y.pow(2).mod(p);
        BigInteger right = x.pow(3).add(a.multiply(x)).add(b).mod(p);

        return left.equals(right);
    }

    /**
     * Only the private key's parameters are used; the public key's own parameters are never
     * compared.
     */
    public static boolean isOnSameCurve(ECPublicKey publicKey, ECPrivateKey privateKey) {
        ECParameterSpec params = privateKey.getParams();
        return isPublicKeyOnCurve(publicKey, params);
    }

    public static boolean isPublicKeyOnCurve(ECPublicKey publicKey, ECParameterSpec params) {
        ECPoint w = publicKey.getW();
        BigInteger x = w.getAffineX();
        BigInteger y = w.getAffineY();
        return EcCurveChecks.isOnCurve(x, y, params);
    }
}
