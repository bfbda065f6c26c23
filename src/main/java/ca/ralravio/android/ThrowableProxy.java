/*
 * Wraps a Throwable in a tree of proxies that keep its class name, message, stack frames, cause
 * and suppressed throwables, all built recursively when the proxy is constructed. Each nested
 * proxy's commonFrames counts the frames its trace shares with the enclosing proxy's frames, using
 * ThrowableProxyUtil. submit hands the proxy to a lazily created ThrowableSubmitter once, and
 * printStackTrace writes only this level's frames to standard output.
 */
package ca.ralravio.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThrowableProxy implements IThrowableProxy {

    private static final Method suppressedMethod;

    static {
        Method method;
        try {
            method = Throwable.class.getMethod("getSuppressed", new Class[0]);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        suppressedMethod = method;
    }

    private Throwable throwable;
    private transient ThrowableSubmitter reporter;
    private String className;
    private String message;
    /**
     * Guards submit so that one proxy reaches the submitter at most once.
     */
    private boolean reported = false;

    StackTraceElementProxy[] stackTraceElementProxies;
    int commonFrames;

    private ThrowableProxy cause;
    private ThrowableProxy[] suppressed = EMPTY_PROXY_ARRAY;

    public ThrowableProxy(Throwable throwable) {
        this.throwable = throwable;
        this.className = throwable.getClass().getName();
        this.message = throwable.getMessage();
        this.stackTraceElementProxies = ThrowableProxyUtil.toProxyArray(throwable.getStackTrace());

        Throwable nested = throwable.getCause();
        if (nested != null) {
            this.cause = new ThrowableProxy(nested);
            // The child's constructor leaves its commonFrames at 0; the parent sets it here by
            // comparing the child's raw trace with the parent's frames.
            this.cause.commonFrames = ThrowableProxyUtil.countCommonFrames(nested.getStackTrace(), stackTraceElementProxies);
        }

        if (suppressedMethod != null) {
            try {
                Object obj = suppressedMethod.invoke(throwable);
                if (obj instanceof Throwable[]) {
                    Throwable[] throwableSuppressed = (Throwable[]) obj;
                    if (throwableSuppressed.length > 0) {
                        this.suppressed = new ThrowableProxy[throwableSuppressed.length];
                        for (int i = 0; i < throwableSuppressed.length; i++) {
                            this.suppressed[i] = new ThrowableProxy(throwableSuppressed[i]);
                            this.suppressed[i].commonFrames = ThrowableProxyUtil.countCommonFrames(throwableSuppressed[i].getStackTrace(), stackTraceElementProxies);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public Throwable getThrowable() {
        return this.throwable;
    }



    /**
     * If no submitter is available, reported stays false, so a later call can try again.
     */
    public void submit() {
        if (reported) {
            return;
        }
        ThrowableSubmitter submitter = getReporter();
        if (submitter == null) {
            return;
        }
        // The flag is set before the hand-off, so a call back into submit made during submission
        // returns at once.
        reported = true;
        submitter.submit(this);
    }

    /**
     * Each frame line is a tab, the frame text, any details from ThrowableProxyUtil and a line
     * separator; the cause and suppressed proxies are not printed.
     */
    public void printStackTrace() {
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElementProxy proxy : stackTraceElementProxies) {
            String summary = proxy.toString();
            stackTrace.append('\t').append(summary);
            ThrowableProxyUtil.appendDetails(stackTrace, proxy);
            stackTrace.append(CoreConstants.LINE_SEPARATOR);
        }
        System.out.println(stackTrace.toString());
    }

    /**
     * The reporter field is transient and created on the first call that finds throwable set;
     * later calls reuse it.
     */
    public ThrowableSubmitter getReporter() {
        if (throwable != null && this.reporter == null) {
            this.reporter = new ThrowableSubmitter();
        }
        return this.reporter;
    }

    @Override
    public IThrowableProxy getCause() {
        return cause;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public int getCommonFrames() {
        return commonFrames;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public StackTraceElementProxy[] getStackTraceElementProxyArray() {
        return stackTraceElementProxies;
    }

    @Override
    public IThrowableProxy[] getSuppressed() {
        return this.suppressed;
    }

    /**
     * Default for suppressed, so getSuppressed returns a zero-length array rather than null when
     * nothing was suppressed.
     */
    private static final ThrowableProxy[] EMPTY_PROXY_ARRAY = new ThrowableProxy[0];
}
