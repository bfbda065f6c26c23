/*
 * Lazily creates one shared IdSource through ProviderFactory and reads info through it. fetchInfo
 * rejects a null context and main-thread callers, initializes on first use, and returns null when
 * there is no provider or the read fails.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Looper;

public class SdkInfoLoader {
    public static IdSource provider;
    public static boolean initialized;


    public static synchronized String fetchInfo(final Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("Context is null");
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {
            ensureInitialized(ctx);
            if (provider != null) {
                try {
                    return provider.fetchInfo(ctx);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    public static void ensureInitialized(final Context ctx) {
        // initialized is set even when the factory returns null, so creation is attempted only
        // once.
        if (provider == null && !initialized) {
            synchronized (SdkInfoLoader.class) {
                if (provider == null && !initialized) {
                    provider = ProviderFactory.create(ctx);
                    initialized = true;
                }
            }
        }
    }


}
