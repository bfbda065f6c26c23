/*
 * One method receives the scanner's result code and the intent that carries its text.
 */
package ca.ralravio.android;

import android.content.Intent;

/** The QR scanner's answer: result code 0 with the text in INTENT_KEY_RESULT_SUCCESS, else a failure or cancel. */
public interface ScanResultListener {
    void onScanResult(int resultCode, Intent intent);
}
