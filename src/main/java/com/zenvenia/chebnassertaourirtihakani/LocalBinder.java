/*
 * Lets a client in the same process cast the IBinder it receives and call getService to get the
 * service object directly, with no interprocess calls.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.os.Binder;

/**
 * The binder a service returns from onBind, handing a client in the same process the service
 * itself.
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
