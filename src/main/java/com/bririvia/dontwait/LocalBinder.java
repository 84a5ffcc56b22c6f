/*
 * Stores the service reference given at construction and returns it unchanged from getService. No
 * call crosses a process boundary through it.
 */
package com.bririvia.dontwait;

import android.os.Binder;

/**
 * Hands the bound service itself back to a client in the same process.
 */
public class LocalBinder<S> extends Binder {
    private final S mService;

    public LocalBinder(S service) {
        mService = service;
    }

    public S getService() {
        return mService;
    }
}
