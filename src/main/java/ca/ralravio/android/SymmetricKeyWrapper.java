/*
 * Base for wrappers built on a secret key. The constructor measures the key's encoded length in
 * bits, looks up the algorithms registered for that length, and hands them to the superclass
 * together with the single DIR management mode.
 */
package ca.ralravio.android;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.SecretKey;

public abstract class SymmetricKeyWrapper extends KeyWrapperBase
{

 
 public static final Set<KeyAlgorithm> supportedAlgorithms = AlgorithmRegistry.allAlgorithms;

 
 public static final Set<KeyManagementMode> directAlgorithms;


 private static Set<KeyAlgorithm> getAlgorithmsForKeyLength(final int bits)
	     throws KeyLengthException {
	 // A length absent from the registry yields null, which becomes a KeyLengthException.
	 final Set<KeyAlgorithm> algs = AlgorithmRegistry.algorithmsByKeyLength.get(bits);
	 if (algs == null) {
	     throw new KeyLengthException("The Content Encryption Key length must be " +
  "128 bits (16 bytes), 192 bits (24 bytes), 256 bits (32 bytes), " +
  "384 bits (48 bytes) or 512 bites (64 bytes)");
	}
	 return algs;
    }

    private final SecretKey key;

    
    public SecretKey getKey() {
	return key;
    }

    static {
	// The set is wrapped read-only after DIR is added, so callers cannot change it.
	final Set<KeyManagementMode> set = new LinkedHashSet<KeyManagementMode>();
	set.add(KeyManagementMode.DIR);
	directAlgorithms = Collections.unmodifiableSet(set);
    }
    
    
    protected SymmetricKeyWrapper(SecretKey key)
	     throws KeyLengthException {
	 // The length lookup runs inside the super call, so an unsupported key length aborts
	 // construction before the key is stored.
	 super(directAlgorithms, getAlgorithmsForKeyLength(ByteLengthConverter.bitLength(key.getEncoded())));

	 this.key = key;
     }
 }
