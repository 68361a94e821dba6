/*
 * Defines the one callback that ErrorReporter forwards each reported exception to.
 */
package com.pridalio.android.gamebase.base.validate

/**
 * [ErrorReporter]에 등록될 Handler 클래스
 */
abstract class ExceptionHandler {
    abstract fun handle(exception: Exception)
}
