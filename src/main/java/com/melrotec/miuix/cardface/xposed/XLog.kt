/*
 * Writes each message to android.util.Log under one tag and, once a module is attached, also to
 * that module's log. Debug messages are dropped unless the debug flag is set, and errors from
 * either sink are caught and discarded.
 */
package com.melrotec.miuix.cardface.xposed

import android.util.Log
import io.github.libxposed.api.XposedModule

/**
 * Log that writes via android.util.Log and mirrors messages to the attached Xposed module's log.
 */
internal object XLog {
    const val TAG = "cardface"

    /**
     * Volatile so a change made on one thread is seen by threads that log.
     */
    @Volatile
    var debug = false

    @Volatile
    private var module: XposedModule? = null

    /** Mirrors subsequent messages to [module]'s log. */
    fun attach(module: XposedModule) {
        this.module = module
    }

    fun d(msg: String) {
        if (debug) write(Log.DEBUG, msg, null)
    }

    fun i(msg: String) = write(Log.INFO, msg, null)
    fun w(msg: String, tr: Throwable? = null) = write(Log.WARN, msg, tr)
    fun e(msg: String, tr: Throwable? = null) = write(Log.ERROR, msg, tr)

    private fun write(priority: Int, msg: String, tr: Throwable?) {
        // Each sink has its own runCatching, so a failing android.util.Log call still lets the
        // module copy be written.
        runCatching {
            if (tr == null) Log.println(priority, TAG, msg) else Log.println(priority, TAG, "$msg: $tr")
        }
        // Until attach is called, messages reach only android.util.Log.
        val m = module ?: return
        runCatching {
            if (tr == null) m.log(priority, TAG, msg) else m.log(priority, TAG, msg, tr)
        }
    }
}
