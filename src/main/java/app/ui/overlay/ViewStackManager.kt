/*
 * The web container's content stack. push shows a new entry over the current one, pop removes the
 * top entry and shows the one below; observers hear each change with the new stack size. When the
 * owner's lifecycle reaches ON_DESTROY every entry is released.
 */
package app.ui.overlay

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ViewStackManager(lifecycle: Lifecycle) {
    val observers = ArrayList<StackListener>()
    val stack = ArrayList<StackRecord>()

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                stack.forEach { it.content.destroy() }
                stack.clear()
            }
        })
    }

    fun push(entry: ContentEntry) {
        top()?.view?.visibility = View.GONE
        val record = StackRecord(entry, entry.fragment.show(entry))
        stack.add(record)
        observers.forEach { it.onStackPushed(record, stack.size) }
    }

    fun pop(): StackRecord? {
        if (stack.isEmpty()) {
            return null
        }
        val record = stack.removeAt(stack.size - 1)
        record.content.destroy()
        top()?.view?.visibility = View.VISIBLE
        observers.forEach { it.onStackPopped(record, stack.size) }
        return record
    }

    fun top(): StackRecord? = stack.lastOrNull()

    fun canGoBack(): Boolean = stack.size > 1

    /**
     * Pops the top entry when there is one below it; false leaves the press to the container.
     */
    fun handleBackPressed(): Boolean {
        if (!canGoBack()) {
            return false
        }
        pop()
        return true
    }

    class StackRecord(val entry: ContentEntry, val view: View) {
        val content: ContentFragment
            get() = entry.fragment
    }

    interface StackListener {
        fun onStackPushed(stackRecord: StackRecord, currentStackSize: Int)

        fun onStackPopped(stackRecord: StackRecord, currentStackSize: Int)
    }
}
