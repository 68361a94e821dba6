package com.cynovio.android.iap;

/**
 * One unit of in-app purchase work; call runs it and returns its result.
 *
 * @param <T> Result type
 */
public abstract class IapTask<T> {
    public abstract T call() throws IapException;
}
