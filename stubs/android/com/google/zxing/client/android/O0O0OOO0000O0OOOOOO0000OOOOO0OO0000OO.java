/*
 * Stand-in for the MNZXingCode scanner's launcher (MNScanManager; a library not on Maven Central;
 * member names obfuscated as the app uses them). It starts no camera.
 *
 * Contract: O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000(activity, config, callback) adds a headless
 * fragment to the activity, which starts ManualScanActivity for result with REQUEST_CODE. The
 * result that comes back is handed to the callback's public onScanResult(int, Intent), called by
 * reflection because its type is the app's own:
 * - RESULT_SUCCESS (0) with the text in the extra INTENT_KEY_RESULT_SUCCESS, when the answer
 *   carries that extra;
 * - RESULT_CANCEL (2) when the answer does not (back pressed, activity closed by the system);
 * - RESULT_FAIL (1) with the reason in INTENT_KEY_RESULT_ERROR when nothing could be started.
 * Any other result code is handed on as it came. The Intent given to the callback is never null.
 * The config (the app's scan settings: title, colours, album button) is not read: there is no
 * scanning screen to style. ManualScanActivity must be declared in the app's manifest.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;
    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    public static final String INTENT_KEY_RESULT_ERROR = "INTENT_KEY_RESULT_ERROR";

    /** Request code the headless fragment starts ManualScanActivity with. */
    public static final int REQUEST_CODE = 0x5CA7;

    private static final String FRAGMENT_TAG = "scan_result_relay";

    private O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO() {
    }

    /** Starts a scan from activity; the outcome goes to callback.onScanResult(int, Intent). */
    @SuppressWarnings("deprecation")
    public static void O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000(Activity activity, Object config, Object callback) {
        Method onScanResult = findCallback(callback);
        if (activity == null) {
            return;
        }
        ResultRelay relay = new ResultRelay();
        relay.callback = callback;
        relay.onScanResult = onScanResult;
        try {
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(relay, FRAGMENT_TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
            relay.startActivityForResult(new Intent(activity, ManualScanActivity.class), REQUEST_CODE);
        } catch (ActivityNotFoundException | IllegalStateException e) {
            relay.finish(RESULT_FAIL, new Intent().putExtra(INTENT_KEY_RESULT_ERROR, String.valueOf(e.getMessage())));
        }
    }

    private static Method findCallback(Object callback) {
        if (callback == null) {
            throw new IllegalArgumentException("No scan callback");
        }
        try {
            Method method = callback.getClass().getMethod("onScanResult", int.class, Intent.class);
            // The callback is often an anonymous class, which reflection may not reach otherwise.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(
                    callback.getClass().getName() + " has no public onScanResult(int, Intent)", e);
        }
    }

    /**
     * Headless fragment that receives ManualScanActivity's result for its activity and hands it
     * to the callback, then removes itself. It is retained across configuration changes;
     * recreated after the process died, it has no callback left and only removes itself.
     */
    @SuppressWarnings("deprecation")
    public static class ResultRelay extends android.app.Fragment {

        Object callback;
        Method onScanResult;

        public ResultRelay() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                remove();
            } else {
                // Kept across configuration changes, so the result still finds the callback.
                setRetainInstance(true);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Intent answer = data != null ? data : new Intent();
            int code = resultCode;
            if (code == RESULT_SUCCESS && answer.getStringExtra(INTENT_KEY_RESULT_SUCCESS) == null) {
                code = RESULT_CANCEL;
            }
            finish(code, answer);
        }

        void finish(int resultCode, Intent data) {
            Object target = callback;
            Method method = onScanResult;
            callback = null;
            onScanResult = null;
            remove();
            if (target == null) {
                return;
            }
            try {
                method.invoke(target, resultCode, data);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }

        private void remove() {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
