/*
 * Lets a bound client reach the service object without keeping it alive; once the service is
 * collected, serviceRef.get() returns null, so every read must be checked.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by a service's onBind. The client reads the service back from
 * {@link #serviceRef}; the reference is weak so a bound client does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
