/*
 * A value or an error, read with value() or error().
 */
package com.pridalio.android.gamebase.base.util

/**
 * Holds either a success value or a failure error. value() exists only on Success and error() only
 * on Failure, so callers check the subclass first.
 */
sealed class Either<out L, out R> {
    class Success<out R>(private val value: R) : Either<Nothing, R>() {
        fun value(): R = value
    }

    class Failure<out L>(private val error: L) : Either<L, Nothing>() {
        fun error(): L = error
    }

    companion object {
        @JvmStatic
        fun <R> success(value: R): Either<Nothing, R> = Success(value)

        @JvmStatic
        fun <L> failure(error: L): Either<L, Nothing> = Failure(error)
    }
}
