package com.example.flutter_now_tech_in_apps

import E5.c_2
import R5.h_2
import androidx.lifecycle.x_2

// Wraps a function as a LiveData observer; two wrappers are equal when they wrap the same function.
internal class FunctionObserver<T>(private val function: (T) -> Unit) : x_2, h_2 {
    @Suppress("UNCHECKED_CAST")
    override fun b(o: Any?) {
        function(o as T)
    }
    override fun a(): c_2 {
        return function
    }
    /**
     * Equality and hash both follow the wrapped function, so two separate wrappers of one function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is x_2 && other is h_2) {
            a() == (other as h_2).a()
        } else false
    }
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
