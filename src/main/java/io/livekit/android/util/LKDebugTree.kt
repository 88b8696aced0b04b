/*
 * Writes log messages to Android logcat. Each message is tagged with the simple class name of the
 * first stack frame that belongs neither to this class nor to the default logger's class.
 * prepareLog builds the text, appending any throwable's stack trace, then passes it to the
 * overridable log. log splits long messages into pieces and routes the assert level through
 * Sentry's logcat adapter.
 */
package io.livekit.android.util

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.PrintWriter
import java.io.StringWriter
import java.util.regex.Pattern

open class LKDebugTree {

    /**
     * Extract the tag which should be used for the message from the
     * `element`. By default `className` is used.
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        // For example, "com.a.Foo$1$2" becomes "Foo$1$2" here, then "Foo" once the trailing
        // anonymous-class suffixes are removed; "Foo$Bar" stays as it is.
        var tag = element.className.substringAfterLast('.')

        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }

        return tag
    }

    private val fqcnIgnore: List<String> =
        listOf(
            LKDebugTree::class.java.name,
            LKLog.defaultLogger.javaClass.name
        )

    fun getTag(): String {
        val stackTrace = Throwable().stackTrace
        // Throws NoSuchElementException if every frame belongs to an ignored class.
        return stackTrace.first { it.className !in fqcnIgnore }.let(::createStackElementTag)
    }

    fun prepareLog(priority: Int, t: Throwable?, message: String?) {
        val tag = getTag()

        // With a throwable, an empty message is replaced by the trace alone; otherwise the trace
        // follows the message on a new line.
        val actualMessage = if (message.isNullOrEmpty()) {
            if (t == null) {
                return // Swallow message if it's null or empty and there's no throwable.
            }
            getStackTraceString(t)
        } else {
            if (t != null) {
                "$message\n${getStackTraceString(t)}"
            } else {
                message
            }
        }
        log(priority, tag, actualMessage, t)
    }

    private fun getStackTraceString(t: Throwable): String {
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    open fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A message of exactly MAX_LOG_LENGTH characters already takes the splitting path.
        if (message.length < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT) {
                SentryLogcatAdapter.wtf(tag, message)
            } else {
                Log.println(priority, tag, message)
            }
            return
        }

        // Split by line, then ensure each line can fit into Log's maximum length.
        var i = 0
        val length = message.length
        // Example: a 9000-character line with no newline logs 0–4000, 4000–8000 and 8000–9000,
        // then i++ ends the loop. An empty line between two newlines logs one empty part, and i++
        // skips each newline character.
        while (i < length) {
            var newline = message.indexOf('\n', i)
            newline = if (newline != -1) newline else length
            do {
                val end = newline.coerceAtMost(i + MAX_LOG_LENGTH)
                val part = message.substring(i, end)
                if (priority == Log.ASSERT) {
                    SentryLogcatAdapter.wtf(tag, part)
                } else {
                    Log.println(priority, tag, part)
                }
                i = end
            } while (i < newline)
            i++
        }
    }

    companion object {
        private const val MAX_LOG_LENGTH = 4000
        private const val MAX_TAG_LENGTH = 23
        private val ANONYMOUS_CLASS = Pattern.compile("(\\\$\\d+)+$")
    }
}
