/*
 * Binder that holds the service instance and returns it from getService, so a client in the same
 * process calls the service directly.
 */
package com.caldedex.kupujapuja;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
