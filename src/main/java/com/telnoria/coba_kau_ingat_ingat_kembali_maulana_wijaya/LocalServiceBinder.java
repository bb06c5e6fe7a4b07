package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.os.Binder;

/**
 * The Binder that hands a caller bound in the same process the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
