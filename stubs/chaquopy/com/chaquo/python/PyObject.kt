// Stand-in for Chaquopy's PyObject: a Python value (null is None) with the members Duga calls.
package com.chaquo.python

open class PyObject(private val value: Any?) {
    open fun callAttr(key: String, vararg args: Any?): PyObject =
        throw RuntimeException("AttributeError: '$value' has no attribute '$key'")

    /**
     * Casts only; Chaquopy uses Python truthiness.
     */
    fun toBoolean(): Boolean = value as Boolean

    fun toInt(): Int = (value as Number).toInt()

    override fun toString(): String = value?.toString() ?: "None"
}
