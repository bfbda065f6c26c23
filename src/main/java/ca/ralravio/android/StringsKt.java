/*
 * Static facade for string utilities: each method passes its arguments unchanged to
 * StringsHelpers, StringsJvm or AppendableHelpers and returns that result, so any change in
 * behavior belongs in those helpers.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.util.List;

@Metadata(bv = {1, 0, 3}, d1 = {"ca/arklabs/android/O00000O0000OOO0O0000O0O00OO0OO0O000OO", "ca/arklabs/android/OO0OOO00O0O0O0O00O00OO0O00OO0OO00O0OO", "ca/arklabs/android/O0O0O0OO0O0OO00O0OO0OO00OO0OOO0OO00OO", "ca/arklabs/android/OO0O0O0000OO000OOO0OO00OOOO000O000O0O", "ca/arklabs/android/OO00OO000OO0O0OOOO00O0OO0000OOO0OO0O0", "ca/arklabs/android/O0000O0000000O0OOOOO00O0O0OO00O00O0OO", "ca/arklabs/android/O00OO0000OO0O0OOO000OO00O00OO0OO0O0O0", "ca/arklabs/android/O00OOO000OOOO00OO000OO0OO0OOOOO0O0O00", "ca/arklabs/android/O00O00OO0OO00OO00O0OOO0O00O0O0O0OOO0O", "ca/arklabs/android/O00O000O000O00000O0OOO0O0O00O0OO0OO00", "ca/arklabs/android/O0OOO00OOOO000O000OOO000O000OO0O0O00O", "ca/arklabs/android/O0OO0O0OOOOOO000O0OOOOOO0O00O0O0O0OO0"}, d2 = {}, k = 4, mv = {1, 4, 0})
public final class StringsKt extends StringsBase {
    // The private constructor keeps this class from being instantiated, so it is used only through
    // its static methods.
    private StringsKt() {
    }

    // Appends obj to appendable through the helper; the annotation allows function1 to be null.
    public static <T> void appendElement(@NotNull2 Appendable appendable, T obj, @NullableMarker Function1<? super T, ? extends CharSequence> function1) throws IOException {
        AppendableHelpers.appendElement(appendable, obj, function1);
    }

    // Declares IOException, so callers must catch or propagate it.
    public static String replaceChar(String str, char c, char c2, boolean z, int i, Object obj) throws IOException {
        return StringsJvm.replaceChar(str, c, c2, z, i, obj);
    }

    // Non-null in and out is stated only by the annotations; no check is made here.
    @NotNull2
    public static String replaceBefore(@NotNull2 String str, char c, @NotNull2 String str2) {
        return StringsHelpers.replaceBefore(str, c, str2);
    }

    // Each trailing int and Object argument is forwarded as given, and its meaning is set by the
    // helper.
    public static String replaceFirst(String str, String str2, String str3, int i, Object obj) {
        return StringsHelpers.replaceFirst(str, str2, str3, i, obj);
    }

    public static String replace(String str, String str2, String str3, int i, Object obj) {
        return StringsHelpers.replace(str, str2, str3, i, obj);
    }

    public static boolean containsChar(CharSequence charSequence, char c, boolean z, int i, Object obj) {
        return StringsHelpers.containsChar(charSequence, c, z, i, obj);
    }

    // Returns a raw List, so callers get the elements as Object and need casts.
    public static List splitToList(CharSequence charSequence, char[] cArr, boolean z, int i, int i2, Object obj) {
        return StringsHelpers.splitToList(charSequence, cArr, z, i, i2, obj);
    }

    public static String substringAfter(String str, char c, String str2, int i, Object obj) {
        return StringsHelpers.substringAfter(str, c, str2, i, obj);
    }

    public static String substringBefore(String str, char c, String str2, int i, Object obj) {
        return StringsHelpers.substringBefore(str, c, str2, i, obj);
    }

    // Has the same nullness contract as replaceBefore, and the padding itself happens in the
    // helper.
    @NotNull2
    public static String padStart(@NotNull2 String str, int i, char c) {
        return StringsHelpers.padStart(str, i, c);
    }

    public static int indexOf(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
        return StringsHelpers.indexOf(charSequence, c, i, z, i2, obj);
    }
}
