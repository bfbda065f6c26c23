/*
 * Maps a position, normalized opacity and scale factor to one ColorValue.
 */
package ca.ralravio.android;

@ApiLevel(21)
interface ColorMapper {
    ColorValue toColor(final float position, final float normalizedOpacity, final float scaleFactor);
}
