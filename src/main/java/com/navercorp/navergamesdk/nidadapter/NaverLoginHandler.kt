/*
 * Collects login-result listeners and forwards login and logout requests to an AfterLoginProcessor
 * that can be swapped at any time. A successful result first runs the processor's requestLogin
 * step. Once that step calls back, or at once for a failure, the single persistent callback and
 * then every queued callback receive the result.
 */
package com.navercorp.navergamesdk.nidadapter

class NaverLoginHandler {
    private var processor: AfterLoginProcessor? = null
    private var callback: ((Boolean) -> Unit)? = null
    /**
     * Queued callbacks are called at most once, because dispatchResult empties the list after
     * notifying them.
     */
    private val callbacks = ArrayList<(Boolean) -> Unit>()

    fun addCallback(function: ((Boolean) -> Unit)?) {
        function?.let {
            callbacks.add(it)
        }
    }

    fun requestLogin(callback: (Boolean) -> Unit) {
        // Does nothing when no processor has been set.
        processor?.requestLogin(callback)
    }

    fun logout() {
        processor?.logout()
    }

    // A successful result is dispatched only after the post-login step has run; a failure at once.
    fun scheduleResult(result: Boolean) {
        if (result) {
            requestLogin {
                dispatchResult(result)
            }
        } else {
            dispatchResult(result)
        }
    }

    fun dispatchResult(result: Boolean) {
        callback?.invoke(result)
        callbacks.forEach { it.invoke(result) }
        callbacks.clear()
    }

    fun setCallback(callback: ((Boolean) -> Unit)?) {
        this.callback = callback
    }

    fun setProcessor(processor: AfterLoginProcessor?) {
        this.processor = processor
    }
}
