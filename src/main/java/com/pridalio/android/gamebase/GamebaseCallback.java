/*
 * Hears the end of an operation that returns no data: a null exception means success.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface GamebaseCallback {
    void onCallback(GamebaseException exception);
}
