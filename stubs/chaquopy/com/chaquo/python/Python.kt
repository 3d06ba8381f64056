// Stand-in for Chaquopy's Python host (com.chaquo.python): Chaquopy needs Android's native Python,
// which cannot run here. Only the members that Duga calls. The one module Duga loads, duga_mesh,
// is the stand-in DugaMesh beside this file; any other module is not found.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform

class Python private constructor() {
    private val modules = HashMap<String, PyObject>()

    fun getModule(name: String): PyObject = synchronized(modules) {
        modules.getOrPut(name) {
            if (name != "duga_mesh") throw RuntimeException("ModuleNotFoundError: No module named '$name'")
            DugaMesh()
        }
    }

    companion object {
        @Volatile private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun start(platform: AndroidPlatform) {
            if (instance != null) throw IllegalStateException("Python already started")
            // Platform is ignored here; Chaquopy uses it to start Python.
            instance = Python()
        }

        @JvmStatic
        fun isStarted(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }
}
