/*
 * Client that builds its SSL socket factory from the configuration before starting. start creates
 * an SSLContext and a PayloadStream bound to the context, wraps both into an SslSocketFactory for
 * getSocketFactory, then starts the base client.
 */
package ca.ralravio.android;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public abstract class SslTransport<E> extends BaseClient<E> implements Startable {
    private SocketFactory socketFactory;
    private SslConfig config;

    @Override
    protected SocketFactory getSocketFactory() {
        return socketFactory;
    }

    @Override
    public void setConfig(final SslConfig o) {
        config = o;
    }

    /**
     * Lazily creates a default config, so start works without setConfig.
     */
    @Override
    public SslConfig getConfig() {
        if (config == null) {
            config = new SslConfig();
        }
        return config;
    }

    @Override
    public void start() {
        try {
            final SSLContext c = getConfig().createContext(this);
            final PayloadStream o = getConfig().createStream();
            o.setContext(getContext());
            socketFactory = new SslSocketFactory(o, c.getSocketFactory());

            // Reached only after the factory is stored; any exception, including one from here,
            // goes to fail instead.
            super.start();
        } catch (final Exception ex) {
            fail(ex.getMessage(), ex);
        }
    }
}
