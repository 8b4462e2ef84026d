package com.brabevia.songsofedsheeran;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Casting this back to the service works only for clients in the same process.
     */
    public T getService() {
        return service;
    }
}
