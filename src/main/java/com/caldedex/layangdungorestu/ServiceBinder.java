package com.caldedex.layangdungorestu;

import android.os.Binder;

/**
 * Hands the bound service itself to a caller in the same process.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
