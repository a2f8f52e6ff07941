package com.example.flutter_now_tech_in_apps

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Wraps a function as a LiveData observer; two wrappers are equal when they wrap the same function.
internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<Any?>, FunctionAdapter {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(o: Any?) {
        function(o as T)
    }
    override fun getFunctionDelegate(): Function<*> {
        return function
    }
    /**
     * Equality and hash both follow the wrapped function, so two separate wrappers of one function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else false
    }
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
