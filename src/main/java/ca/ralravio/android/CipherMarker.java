package ca.ralravio.android;

/**
 * Marks a cipher value class.
 */
@interface CipherMarker {
}
