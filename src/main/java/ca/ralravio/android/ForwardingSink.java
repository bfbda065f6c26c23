/*
 * Base for sinks that wrap another sink: each call is passed unchanged to the delegate, so a
 * subclass overrides only the calls it needs to alter or observe.
 */
package ca.ralravio.android;

import java.io.IOException;

public abstract class ForwardingSink implements Sink {
    private final Sink delegate;

    public ForwardingSink(Sink delegate) {
        // A null delegate is rejected here, so every forwarding method can use it without a check.
        if (delegate == null) {
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = delegate;
    }

    @Override
    public void write(Buffer2 source, long byteCount) throws IOException {
        delegate.write(source, byteCount);
    }

    public final Sink getDelegate() {
        return delegate;
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + delegate.toString() + ")";
    }
}
