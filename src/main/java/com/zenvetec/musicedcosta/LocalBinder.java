package com.zenvetec.musicedcosta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's bound services return from onBind; a client in the same process reads
 * the service from it. The reference is weak, so a client must expect get() to return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
