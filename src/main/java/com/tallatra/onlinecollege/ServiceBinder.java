/*
 * Lets bound clients reach the service object without the binder keeping that object alive.
 */
package com.tallatra.onlinecollege;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds the service weakly, so a client may find it gone.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
