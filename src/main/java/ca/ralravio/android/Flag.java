package ca.ralravio.android;

/**
 * Marks a type with no further data.
 */
@interface Flag {
}
