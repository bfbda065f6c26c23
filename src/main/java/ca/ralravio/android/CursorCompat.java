package ca.ralravio.android;

import android.database.sqlite.SQLiteCursor;
import android.os.Build;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for Cursor into compatible with old version android.
 */
public final class CursorCompat {
    private CursorCompat() {}

    /**
     * Applies only on API 28 and later, where the method exists; on older releases the call does
     * nothing.
     */
    public static void setFillWindowForwardOnly(@NotNull SQLiteCursor cursor, boolean value) {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            cursor.setFillWindowForwardOnly(value);
        }
    }
}
