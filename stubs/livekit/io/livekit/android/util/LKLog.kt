// Stand-in for the LiveKit SDK's LKLog: the logger the SDK writes through (here android.util.Log).
package io.livekit.android.util

import android.util.Log

object LKLog {
    object DefaultLogger {
        fun log(priority: Int, message: String) = Log.println(priority, "LiveKit", message)
    }

    val defaultLogger = DefaultLogger
}
