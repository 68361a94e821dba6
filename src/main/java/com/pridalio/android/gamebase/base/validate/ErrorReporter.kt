/*
 * Sends reported exceptions and plain messages to one replaceable handler. When no handler is
 * given at construction, reports are rethrown by default.
 */
package com.pridalio.android.gamebase.base.validate

/**
 * Gamebase 내에서 비정상적인 상황에 대한 Handler 클래스
 *
 * 사용할 상황에 따라 Handler를 등록해 주면, 설정된 Exception 핸들링 로직을 수행한다.
 *
 */
class ErrorReporter(
    handler: ExceptionHandler? = null
) {
    private var handler: ExceptionHandler? = handler

    init {
        if (handler == null) {
            // 기본값으로 ThrowingValidator
            setHandler(ThrowingValidator())
        }
    }

    fun setHandler(handler: ExceptionHandler) {
        this.handler = handler
    }

    fun report(exception: Exception) {
        this.handler?.handle(exception)
    }

    fun reportMessage(message: String) {
        // Wraps the text in a RuntimeException so message-only reports follow the same handler
        // path.
        report(RuntimeException(message))
    }
}
