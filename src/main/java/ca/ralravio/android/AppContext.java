/*
 * Holds shared state for a named context: creation time, a status manager, string properties,
 * arbitrary objects, a lazily built listener manager and a lazily built executor. start and stop
 * toggle the started flag, and stop also shuts down and drops the executor, so the next
 * getExecutorService call builds a fresh one. reset empties listeners, properties and objects but
 * keeps the name, executor and started flag.
 */
package ca.ralravio.android;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AppContext implements Context, Flushable {
    private String name;
    private long birthTime = System.currentTimeMillis();
    private StatusManager statusManager = new StatusManagerImpl();
    Map<String, String> properties = new HashMap<String, String>();
    Map<String, Object> objectMap = new HashMap<String, Object>();
    private ListenerManager listenerManager;
    ContextLock lockObject = new ContextLock();
    private volatile ExecutorService executorService;
    private boolean started;

    /**
     * Holds the same monitor as the creation block in getExecutorService, so shutdown and lazy
     * creation cannot interleave; nulling the field lets a later call build a new executor.
     */
    private synchronized void stopExecutor() {
        if (executorService != null) {
            ExecutorHelper.shutdown(executorService);
            executorService = null;
        }
    }

    @Override
    public Map<String, String> getPropertyMap() {
        // Returns a copy, so changes to the result do not alter the context's own properties.
        return new HashMap<String, String>(properties);
    }

    @Override
    public Object getLockObject() {
        return lockObject;
    }

    @Override
    public long getBirthTime() {
        return birthTime;
    }

    @Override
    public void setName(String newName) throws IllegalStateException {
        // Renaming to the current name does nothing; otherwise only an unset or "default" name may
        // change, e.g. "default" to "app" succeeds, then "app" to "web" throws.
        if (newName != null && newName.equals(name)) {
            return;
        }
        if (name == null || "default".equals(name)) {
            name = newName;
        } else {
            throw new IllegalStateException("Context has been already given a name");
        }
    }

    @Override
    public void addListener(Flushable listener) {
        getListenerManager().addListener(listener);
    }

    synchronized ListenerManager getListenerManager() {
        if (listenerManager == null) {
            listenerManager = new ListenerManager();
        }
        return listenerManager;
    }

    @Override
    public ExecutorService getExecutorService() {
        // The volatile field lets this unlocked read see a fully built executor, and the second
        // check inside the lock stops two threads from each creating one.
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    executorService = ExecutorHelper.newExecutor();
                }
            }
        }
        return executorService;
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    public void reset() {
        getListenerManager().clear();
        properties.clear();
        objectMap.clear();
    }

    @Override
    public Object getObject(String key) {
        return objectMap.get(key);
    }

    @Override
    public void putObject(String key, Object value) {
        objectMap.put(key, value);
    }

    @Override
    public void putProperty(String key, String val) {
        properties.put(key, val);
    }

    public void setStatusManager(StatusManager sm) {
        if (sm == null) {
            throw new IllegalArgumentException("null StatusManager not allowed");
        }
        this.statusManager = sm;
    }

    @Override
    public StatusManager getStatusManager() {
        return statusManager;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProperty(String key) {
        // CONTEXT_NAME is answered from the name, not the property map.
        if ("CONTEXT_NAME".equals(key)) {
            return getName();
        } else {
            return properties.get(key);
        }
    }

    @Override
    public void start() {
        this.started = true;
    }

    @Override
    public void stop() {
        stopExecutor();
        this.started = false;
    }

    @Override
    public String toString() {
        return name;
    }

}
