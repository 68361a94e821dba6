/*
 * The outcome of one step: a value (which may be null) or an error.
 */
package com.pridalio.android.gamebase.base.coroutine

sealed class GamebaseResult<out E, out V> {
    class Success<out V>(val value: V?) : GamebaseResult<Nothing, V>()

    class Failure<out E>(val error: E) : GamebaseResult<E, Nothing>()

    companion object {
        @JvmStatic
        fun <V> success(value: V?): GamebaseResult<Nothing, V> = Success(value)

        @JvmStatic
        fun <E> failure(error: E): GamebaseResult<E, Nothing> = Failure(error)
    }
}
