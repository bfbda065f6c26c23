/*
 * Keeps a write-once name and a started flag; start and stop only flip the flag and may be called
 * repeatedly in any order.
 */
package ca.ralravio.android;

public abstract class AbstractNamedLifecycle<E> extends BaseComponent implements NamedLifecycle<E> {
    String name;
    boolean started;

    @Override
    public void setName(String name) {
        // Any second call fails, even with the same name, but setting null leaves the name unset,
        // so a later call still succeeds.
        if (this.name != null) {
            throw new IllegalStateException("name has been already set");
        }
        this.name = name;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }
}
