/*
 * Gives the whole app one rule for deriving log tags from any object and one set of functions that
 * send log entries to Bugfender. The extension function, the extension property and the
 * Java-facing log functions all go through getTAG, so tags look the same everywhere.
 */
package de.norlerex.dev.wfc.other

import com.bugfender.sdk.Bugfender
import de.norlerex.BuildConfig

// The file-level functions of the application (facade WfcApplicationKt): log tags and logging for the whole app.
// The Application class itself is WfcApplication.java.

/**
 * Log tag of an object: its simple class name (for anonymous classes the name after the last dot).
 * A String passed in is taken as the tag itself.
 */
fun getTAG(any: Any?): String {
    // A null caller yields the tag "null" instead of throwing.
    return when (any) {
        null -> "null"
        is String -> any
        else -> {
            val clazz = any.javaClass
            // Anonymous classes have an empty simple name, so the binary name after the last dot
            // is used, e.g. "MainActivity$1".
            clazz.simpleName.ifEmpty { clazz.name.substringAfterLast('.') }
        }
    }
}

/** Log tag of the receiver, see [getTAG]. */
@JvmName("getTAGOf")
fun Any?.getTAG(): String = getTAG(this)

/** Log tag of the receiver, see [getTAG]. */
val Any?.TAG: String
    /**
     * The explicit JVM name keeps this getter from clashing with the top-level getTAG(Any?) on the
     * facade class.
     */
    @JvmName("getTAGProperty")
    get() = getTAG(this)

/** Writes [message] only in debug builds. */
fun Any?.debugOnlyLog(message: String?) {
    if (BuildConfig.DEBUG) Bugfender.d(getTAG(this), message)
}

// Logging for Java callers: the first argument is the calling object (its class name is the tag) or a tag String.

fun errorLogJava(caller: Any?, message: String?) {
    Bugfender.e(getTAG(caller), message)
}

fun errorLogJava(caller: Any?, message: String?, throwable: Throwable?) {
    // A null throwable prints "null" after the label, because the safe call yields null and string
    // concatenation writes it out.
    Bugfender.e(getTAG(caller), message + "\nException: " + throwable?.stackTraceToString())
}

fun errorLogJava(caller: Any?, throwable: Throwable?) {
    Bugfender.e(getTAG(caller), "Exception: " + throwable?.stackTraceToString())
}

fun warnLogJava(caller: Any?, message: String?) {
    Bugfender.w(getTAG(caller), message)
}

fun infoLogJava(caller: Any?, message: String?) {
    Bugfender.i(getTAG(caller), message)
}

fun debugLogJava(caller: Any?, message: String?) {
    Bugfender.d(getTAG(caller), message)
}
