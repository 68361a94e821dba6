/*
 * Hears the end of an operation that returns data: the data, and a null exception on success.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface GamebaseDataCallback<T> {
    void onCallback(T data, GamebaseException exception);
}
