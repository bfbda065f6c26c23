/*
 * Holds a read-only table from key type to the operations that type permits, and checks a
 * requested set of operations against it.
 */
package ca.ralravio.android;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class KeyOperationRules {
	static Map<KeyType, Set<KeyOperation>> allowedOperations;
	
	
	static boolean isAllowed(KeyType keyType,
            Set<KeyOperation> operations) {
	
	// A null key type or null operation set imposes no constraint and counts as allowed.
	if (keyType == null || operations == null) {
		return true;
	}
	
	// Passes only if every requested operation is in the type's set, so an empty request passes.
	return allowedOperations.get(keyType).containsAll(operations);
    }
	
	/**
	 * Runs once at class load: SIGNATURE permits sign and verify, ENCRYPTION permits encrypt,
	 * decrypt, wrap and unwrap.
	 */
	static 
    {
	
	Map<KeyType, Set<KeyOperation>> map = new HashMap<KeyType, Set<KeyOperation>>();
	
	map.put(KeyType.SIGNATURE,
    new HashSet<KeyOperation>(Arrays.asList(
        KeyOperation.SIGN,
        KeyOperation.VERIFY)));
	
	map.put(KeyType.ENCRYPTION,
    new HashSet<KeyOperation>(Arrays.asList(
        KeyOperation.ENCRYPT,
        KeyOperation.DECRYPT,
        KeyOperation.WRAP_KEY,
        KeyOperation.UNWRAP_KEY)));
	
	allowedOperations = Collections.unmodifiableMap(map);
	
    }
}
