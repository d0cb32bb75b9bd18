/*
 * Lets a client bound in the same process call the service object directly instead of through IPC.
 */
package com.vellalia.nabilachebanabila;

import android.os.Binder;

/**
 * Handed to components of this package that bind to a service: getService() returns the service.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
