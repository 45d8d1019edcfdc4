package com.dorlanex.ringtoneofnarutouzumakifree;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services. It holds the service only weakly, so a client that keeps
 * the binder doesn't keep a destroyed service alive; serviceRef.get() may then give null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
