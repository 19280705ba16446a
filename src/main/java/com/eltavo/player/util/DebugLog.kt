/*
 * The log calls of the slide-media path, handed on to android.util.Log under the caller's tag.
 */
package com.eltavo.player.util

import android.util.Log

object DebugLog {
    fun i(tag: String, msg: String) { Log.i(tag, msg) }

    fun v(tag: String, msg: String) { Log.v(tag, msg) }

    fun w(tag: String, msg: String) { Log.w(tag, msg) }
}
