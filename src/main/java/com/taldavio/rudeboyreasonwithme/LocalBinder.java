package com.taldavio.rudeboyreasonwithme;

import android.os.Binder;

/**
 * Binder handed to clients bound inside this process: it holds the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    /**
     * Works only for clients in this process; getService returns the instance given here.
     */
    public LocalBinder(T service)
    {
        this.service = service;
    }

    /**
     * @return The bound service.
     */
    public T getService()
    {
        return service;
    }
}
