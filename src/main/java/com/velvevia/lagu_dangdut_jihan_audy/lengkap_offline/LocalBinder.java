package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.os.Binder;

/**
 * A Binder that hands a client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
