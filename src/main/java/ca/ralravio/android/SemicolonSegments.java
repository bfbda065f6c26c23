/*
 * Fixes ';' as the character passed to the inherited unescape and split helpers, passing the
 * delimiter and escape flag through unchanged.
 */
package ca.ralravio.android;

abstract class SemicolonSegments extends SegmentCodec {

	static String unescapeSegment(final String segment, String delimiter,
		    boolean handleEscapes) {
		return unescape(segment, delimiter, ';', handleEscapes);
	}
	
	static String[] splitSegments(final String segment, String delimiter,
		    boolean handleEscapes) {
		return split(segment, delimiter, ';', handleEscapes);
	}
}
