@file:JvmName("p_2")

package c6

import a6.E_2
import a6.I_2
import a6.K_2
import a6.m_2
import a6.q0_2
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * Suspends until this producer is closed or cancelled, then invokes [block].
 * [block] is also invoked when the wait ends with an exception.
 * Must be called from the producer's own coroutine.
 */
public suspend fun r_2.awaitClose(block: () -> Unit) {
    // Throws IllegalStateException unless the current coroutine's element under q0_2.d is this
    // same producer, so another coroutine cannot use it.
    if (coroutineContext[q0_2.d] !== this) error("awaitClose() can only be invoked from the producer context")
    try {
        suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
            val cont = m_2(uCont.intercepted(), 1)
            cont.A()
            F { cont.resume(Unit) } // shall dispatch resume to provided dispatcher
            cont.x()
        }
    } finally {
        // Runs in finally, so block runs on normal close, on cancellation and on any exception
        // from the wait.
        block()
    }
}

public fun I_2.produce(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: a_2 = a_2.SUSPEND,
    start: K_2 = K_2.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    block: suspend r_2.() -> Unit
): s_2 {
    val channel = g_2.b(capacity, onBufferOverflow, null, 4, null)
    val newContext = E_2.e(this, context)
    val coroutine = q_2(newContext, channel)
    // Attached before the coroutine starts, so the callback is in place before block can run.
    if (onCompletion != null) coroutine.l(onCompletion)
    coroutine.S0(start, coroutine, block)
    return coroutine
}
