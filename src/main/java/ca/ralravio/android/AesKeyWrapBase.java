/*
 * Builds fixed, unmodifiable tables of AES key wrap algorithms, both plain and GCM variants,
 * grouped by key length. At construction it picks the two algorithms that match the key's encoded
 * bit length, passes them with SUPPORTED_ALGORITHMS to the superclass, and keeps the key for
 * getKey.
 */
package ca.ralravio.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * The base class of the AES Key Wrap
 */
public abstract class AesKeyWrapBase extends KeyWrapBase {

    public static final Set<EncryptionMethod> SUPPORTED_ALGORITHMS = KeyAlgorithms.AES_KEY_WRAP;
    public static final Set<JweAlgorithm> ALL_KEY_WRAP_ALGORITHMS;
    public static final Map<Integer, Set<JweAlgorithm>> ALGORITHMS_BY_KEY_SIZE;
    private final SecretKey key;

    static {
        // Insertion order is kept, so iteration yields the three KW algorithms before the three
        // GCMKW ones.
        Set<JweAlgorithm> all = new LinkedHashSet<JweAlgorithm>();
        all.add(JweAlgorithm.A128KW);
        all.add(JweAlgorithm.A192KW);
        all.add(JweAlgorithm.A256KW);
        all.add(JweAlgorithm.A128GCMKW);
        all.add(JweAlgorithm.A192GCMKW);
        all.add(JweAlgorithm.A256GCMKW);
        ALL_KEY_WRAP_ALGORITHMS = Collections.unmodifiableSet(all);

        // Each key size maps to exactly two algorithms of that size, one KW and one GCMKW.
        Map<Integer, Set<JweAlgorithm>> algsByKeySize = new HashMap<Integer, Set<JweAlgorithm>>();
        Set<JweAlgorithm> a128 = new HashSet<JweAlgorithm>();
        Set<JweAlgorithm> a192 = new HashSet<JweAlgorithm>();
        Set<JweAlgorithm> a256 = new HashSet<JweAlgorithm>();
        a128.add(JweAlgorithm.A128GCMKW);
        a128.add(JweAlgorithm.A128KW);
        a192.add(JweAlgorithm.A192GCMKW);
        a192.add(JweAlgorithm.A192KW);
        a256.add(JweAlgorithm.A256GCMKW);
        a256.add(JweAlgorithm.A256KW);

        algsByKeySize.put(128, Collections.unmodifiableSet(a128));
        algsByKeySize.put(192, Collections.unmodifiableSet(a192));
        algsByKeySize.put(256, Collections.unmodifiableSet(a256));
        ALGORITHMS_BY_KEY_SIZE = Collections.unmodifiableMap(algsByKeySize);
    }

    /**
     * For example, a 16-byte key gives 128 and returns {A128GCMKW, A128KW}, while a 20-byte key
     * gives 160, has no entry and throws.
     */
    private static Set<JweAlgorithm> algorithmsForKeySize(final int keyBitLength) throws KeyLengthException {
        final Set<JweAlgorithm> algs = ALGORITHMS_BY_KEY_SIZE.get(keyBitLength);
        if (algs == null) {
            throw new KeyLengthException("The Key Encryption Key length must be 128 bits (16 bytes), 192 bits (24 bytes) or 256 bits (32 bytes)");
        }
        return algs;
    }

    protected AesKeyWrapBase(final SecretKey key) throws KeyLengthException {
        // The length check runs before the key is stored, so a wrong-sized key never yields an
        // instance; a null key throws NullPointerException here.
        super(algorithmsForKeySize(ByteLengthConverter.toBits(key.getEncoded())), SUPPORTED_ALGORITHMS);
        this.key = key;
    }

    public SecretKey getKey() {
        return key;
    }
}
