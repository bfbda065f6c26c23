/*
 * Holds one process-wide boolean switch that callers set and read through static accessors.
 */
package ca.ralravio.android;

/**
 * Global debug flag.
 */
public class DebugFlags {

	
	private static boolean enabled;
	
	
	public static void setEnabled(boolean b){
		DebugFlags.enabled = b;
	}
	
	public static boolean isEnabled(){
		return DebugFlags.enabled;
	}
}
