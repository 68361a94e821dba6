/*
 * A stack of states whose pushes and pops are also written to a bounded history, so a dump shows
 * how the stack came to be what it is. An empty stack throws EmptyStackException on peek and pop.
 */
package com.pridalio.android.gamebase.base.util

import java.util.Stack

class StateHistory<T>(private val history: UrlHistory<String>) {
    private val stack = Stack<T>()

    val isEmpty: Boolean
        get() = stack.isEmpty()

    fun peek(): T = stack.peek()

    fun pop(): T {
        val state = stack.pop()
        history.record("pop $state")
        return state
    }

    fun push(state: T) {
        stack.push(state)
        history.record("push $state")
    }

    fun clear() {
        stack.clear()
        history.record("clear")
    }

    fun dump(): String? = "stack=$stack, history=${history.entries()}"
}
