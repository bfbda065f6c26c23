/*
 * Contract for detectors that scan a binary bitmap using typed hints and return a list of results
 * or throw DetectorException.
 */
package ca.ralravio.android;

import java.util.List;

public interface Detector<C extends DecodeHints> {
    List<DetectionResult> detect(BinaryBitmap image, C hints) throws DetectorException;
}
