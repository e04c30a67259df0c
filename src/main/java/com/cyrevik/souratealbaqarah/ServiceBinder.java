/*
 * Holds the service weakly, so a client keeping the binder does not keep the service reachable;
 * get() may return null.
 */
package com.cyrevik.souratealbaqarah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService return from onBind: a weak reference to the service. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(final S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
