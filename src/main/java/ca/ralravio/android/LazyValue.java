/*
 * Computes a value once through compute and hands it to every later caller. A null result counts
 * as not computed, so callers keep looping until one stores a non-null value.
 */
package ca.ralravio.android;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazyValue<T> implements ThrowingSupplier<T> {
    private final AtomicReference<LazyValue<T>> owner = new AtomicReference<>();
    private final AtomicReference<T> value = new AtomicReference<>();

    @Override
    public final T get() throws LazyException {
        for (;;) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            // only the first caller computes; the others spin until the value is set
            if (owner.compareAndSet(null, this)) {
                try {
                    value.set(compute());
                } finally {
                    // Releasing ownership after a null result or an exception lets the next loop
                    // pass or caller retry.
                    if (value.get() == null) {
                        owner.set(null);
                    }
                }
            }
        }
    }

    protected abstract T compute() throws LazyException;
}
