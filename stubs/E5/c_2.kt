// Stand-in for the obfuscated name E5.c_2 of Kotlin's marker interface kotlin.Function, the type
// FunctionObserver returns as its wrapped function: the real interface under that name.
package E5

typealias c_2 = Function<*>
