/*
 * Gives copySuppressed a static entry point and blocks instances with a private constructor. The
 * call passes unchanged to ThrowableUtilsPart, and the two reflection exceptions stay declared for
 * callers.
 */
package ca.ralravio.android;

import java.lang.reflect.InvocationTargetException;

@ClassMetadata(bv = {1, 0, 3}, d1 = "ca/arklabs/android/O00OO0O0O00O000O0O0000O00000000O000OO", d2 = {}, k = 4, mv = {1, 4, 0})
public final class ThrowableUtilsKt extends ThrowableUtilsPart {
    private ThrowableUtilsKt() {}

    public static void copySuppressed(@NotNull2 Throwable $this$copySuppressed, @NotNull2 Throwable source)
            throws IllegalAccessException, InvocationTargetException {
        ThrowableUtilsPart.copySuppressed($this$copySuppressed, source);
    }
}
