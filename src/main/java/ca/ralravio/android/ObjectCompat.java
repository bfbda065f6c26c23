/*
 * Equality and hashing helpers that use java.util.Objects on KitKat and later, with equivalent
 * hand-written or Arrays-based code on older releases.
 */
package ca.ralravio.android;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;
import androidx.annotation.NonNull;

public class ObjectCompat {

    private ObjectCompat() {
        // Prevent instantiation
    }

    public static boolean safeEquals(@NonNull Object a, @NonNull Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return java.util.Objects.equals(a, b);
        } else {
            // Same rule as Objects.equals: identical references, or a non-null a whose equals
            // accepts b.
            return a == b || (a != null && a.equals(b));
        }
    }

    public static int safeHash(@NonNull Object... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Objects.hash returns Arrays.hashCode of its array, so both branches give the same
            // value.
            return Objects.hash(values);
        } else {
            return Arrays.hashCode(values);
        }
    }

    public static int safeHashCode(@NonNull Object object) {
        return object != null ? object.hashCode() : 0;
    }
}
