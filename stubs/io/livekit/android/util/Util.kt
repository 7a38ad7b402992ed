// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.util

enum class LoggingLevel { VERBOSE, INFO, DEBUG, WARN, ERROR, WTF, OFF }

fun interface LKLogger { fun log(level: LoggingLevel, t: Throwable?, message: String) }

object LKLog {
    var loggingLevel = LoggingLevel.OFF
    var logger: LKLogger? = null
}

/** The native data stream library: none loads on the JVM. */
class UniffiNativeLibrary
