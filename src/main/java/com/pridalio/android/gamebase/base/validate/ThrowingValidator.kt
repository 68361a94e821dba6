/*
 * Rethrows every reported exception unchanged, so a report aborts the caller.
 */
package com.pridalio.android.gamebase.base.validate

/**
 * 전달받은 Exception을 그대로 던지는 [ExceptionHandler]
 */
class ThrowingValidator : ExceptionHandler() {
    override fun handle(exception: Exception) {
        throw exception
    }
}
