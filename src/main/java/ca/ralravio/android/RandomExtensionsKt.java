package ca.ralravio.android;

import java.util.Random;

@Metadata(bv = {1, 0, 3}, d1 = "\0\u001c\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u0006\n\u0002\b\u0003\u001a\u0013\u0010\u0002\u001a\u00020\u0001*\u00020\0H\u0007\u00a2\u0006\u0004\b\u0002\u0010\u0003\u001a\u0013\u0010\u0004\u001a\u00020\0*\u00020\u0001H\u0007\u00a2\u0006\u0004\b\u0004\u0010\u0005\u001a\u0010\u0010\u0006\u001a\u00020\0H\u0081\b\u00a2\u0006\u0004\b\u0006\u0010\u0007\u001a\u001f\u0010\f\u001a\u00020\u000b2\u0006\u0010\t\u001a\u00020\b2\u0006\u0010\n\u001a\u00020\bH\0\u00a2\u0006\u0004\b\f\u0010\r\u00a8\u0006\u000e", d2 = {"Lca/ralravio/android/O00OOOOO00O00O000O0O0000OOO0OOOOOO0O0;", "Ljava/util/Random;", "O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000", "(Lca/ralravio/android/O00OOOOO00O00O000O0O0000OOO0OOOOOO0O0;)Ljava/util/Random;", "OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0", "(Ljava/util/Random;)Lca/ralravio/android/O00OOOOO00O00O000O0O0000OOO0OOOOOO0O0;", "OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000", "()Lca/ralravio/android/O00OOOOO00O00O000O0O0000OOO0OOOOOO0O0;", "", "hi26", "low27", "", "O0000O0OO0OO00O0000OO000O0OO0OO0000OO", "(II)D", "kotlin-stdlib"}, k = 2, mv = {1, 4, 0})
public final class RandomExtensionsKt {
    // combines 26 high bits and 27 low bits into a double in [0, 1)
    public static final double combineToDouble(int hi26, int low27) {
        return (((long) hi26 << 27) + low27) / (double) 9007199254740992L;
    }

    @NotNull
    @SinceKotlin(version = "1.3")
    public static final Random asJavaRandom(@NotNull BaseRandom asJavaRandom) {
        Random r;
        Intrinsics.checkParameterIsNotNull(asJavaRandom, "$this$asJavaRandom");
        JavaRandomHolder javaRandomHolder = (JavaRandomHolder) (!(asJavaRandom instanceof JavaRandomHolder) ? null : asJavaRandom);
        return (javaRandomHolder == null || (r = javaRandomHolder.getRandom()) == null) ? new KotlinRandomWrapper(asJavaRandom) : r;
    }

    @NotNull
    @SinceKotlin(version = "1.3")
    public static final BaseRandom asKotlinRandom(@NotNull Random asKotlinRandom) {
        BaseRandom random;
        Intrinsics.checkParameterIsNotNull(asKotlinRandom, "$this$asKotlinRandom");
        KotlinRandomWrapper kotlinRandomWrapper = (KotlinRandomWrapper) (!(asKotlinRandom instanceof KotlinRandomWrapper) ? null : asKotlinRandom);
        return (kotlinRandomWrapper == null || (random = kotlinRandomWrapper.getImpl()) == null) ? new JavaRandomWrapper(asKotlinRandom) : random;
    }

    @InlineOnly
    private static final BaseRandom defaultPlatformRandom() {
        return PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();
    }
}
