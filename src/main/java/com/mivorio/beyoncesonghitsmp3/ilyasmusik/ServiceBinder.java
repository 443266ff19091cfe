/*
 * Wraps a service in a Binder that local clients can cast to reach it.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. A client gets the service instance through
 * serviceReference; the reference is weak so a connection kept by a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        // Clients must check get() for null, because the service may already have been collected.
        serviceReference = new WeakReference<T>(service);
    }
}
