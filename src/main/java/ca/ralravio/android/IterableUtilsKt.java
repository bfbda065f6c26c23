/*
 * Static pass-through methods over sequences and iterators. Each public method hands its arguments
 * unchanged to a static method of IterableUtils, SequenceBuilders or SequencesKt and returns that
 * result as is, with no checks or state of its own. The class extends IterableUtils but has only a
 * private constructor, so callers reach it purely through its static members.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class IterableUtilsKt extends IterableUtils {
    /**
     * Private and empty so that no other class can create an instance.
     */
    private IterableUtilsKt() {

    }

    /**
     * All nine arguments go through in the same order, and any IOException from the delegate
     * propagates to the caller.
     */
    public static String transferText(Sequence arrayOfChar, CharSequence separator, CharSequence prefix, CharSequence postfix, int bufferSize, CharSequence truncated, Function1 age, int onAction, Object extra) throws IOException {
        return IterableUtils.transferText(arrayOfChar, separator, prefix, postfix, bufferSize, truncated, age, onAction, extra);
    }

    @NotNull
    @SinceKotlin(
            version = "1.3"
    )
    public static <T> Iterator<T> iteratorOf(@Nullable @NotNull Function2<? super SequenceScope<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        return SequenceBuilders.iteratorOf(block);
    }

    @NotNull
    public static <T, R> Sequence<R> mapSequence(@NotNull Sequence<? extends T> sequence, @NotNull Function1<? super T, ? extends R> transform) {
        return IterableUtils.map(sequence, transform);
    }

    @NotNull
    public static <T> List<T> asList(@NotNull Sequence<? extends T> sequence) {
        return IterableUtils.toList(sequence);
    }

    @NotNull
    public static <T> Iterable<T> toIterable(@NotNull Sequence<? extends T> sequence) {
        return IterableUtils.asIterable(sequence);
    }

    @NotNull
    public static <T> Sequence<T> filterSequence(@NotNull Function0<? extends T> source, @NotNull Function1<? super T, ? extends T> sequenceToFilterOn) {
        return SequencesKt.filter(source, sequenceToFilterOn);
    }

    @NotNull
    public static <T> Sequence<T> emptySequence() {
        return SequencesKt.emptySequence();
    }

    @NotNull
    public static <T> HashSet<T> toHashSet(@NotNull Sequence<? extends T> sequence) {
        return IterableUtils.toHashSet(sequence);
    }

    @NotNull
    public static <T> Sequence<T> distinctSequence(@NotNull Sequence<? extends T> sequence) {
        return SequencesKt.distinct(sequence);
    }
}
