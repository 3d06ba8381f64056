// Stand-in for Chaquopy's AndroidPlatform, the argument of Python.start; see Python.kt.
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
