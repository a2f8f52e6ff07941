// Stand-in for the obfuscated name R5.h_2 of Kotlin's runtime interface
// kotlin.jvm.internal.FunctionAdapter: a() is its getFunctionDelegate(), to which the real member hands on.
package R5

import E5.c_2
import kotlin.jvm.internal.FunctionAdapter

interface h_2 : FunctionAdapter {
    fun a(): c_2

    override fun getFunctionDelegate(): Function<*> = a()
}
