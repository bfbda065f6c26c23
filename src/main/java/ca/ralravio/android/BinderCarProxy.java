/*
 * Wraps an IBinder as a CarService whose equals and hashCode both go to the wrapped binder, so two
 * proxies over equal binders are equal and work as the same key.
 */
package ca.ralravio.android;

import android.os.IBinder;

class BinderCarProxy implements CarService {
    private final IBinder binder;
    BinderCarProxy(IBinder iBinder) {
        binder = iBinder;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BinderCarProxy
                && ((BinderCarProxy) obj).binder.equals(binder);
    }

    @Override
    public int hashCode() {
        return binder.hashCode();
    }
}
