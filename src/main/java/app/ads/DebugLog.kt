/*
 * Gates Android error and debug logging behind the shared enabled switch, which starts off, so
 * nothing is logged until it is set; a non-null tag argument overrides the shared tag for that
 * call.
 */
package app.ads

import android.util.Log

object DebugLog {

    var tag = "FanLog"
    var enabled = false

    fun logError(message: String, tag: String? = null) {
        if (!enabled) {
            return
        }
        if (tag == null) {
            Log.e(DebugLog.tag, message)
        } else {
            Log.e(tag, message)
        }
    }

    fun logDebug(message: String, tag: String? = null) {
        if (!enabled) {
            return
        }
        if (tag == null) {
            Log.d(DebugLog.tag, message)
        } else {
            Log.d(tag, message)
        }
    }
}
