/*
 * Lets clients bound to a service reach the service object itself through the binder.
 */
package com.mivorio.dev665279.app946753;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients; it holds the service weakly, so a client's
 * serviceRef.get() may be null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Package-private, so clients in this package read it directly and must check the result of
     * get().
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
