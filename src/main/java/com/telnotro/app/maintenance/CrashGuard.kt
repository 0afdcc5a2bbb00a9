package com.telnotro.app.maintenance

import android.util.Log
import java.io.File

/**
 * Keeps the app alive through an uncaught fault off the main thread, and writes
 * every uncaught fault down.
 *
 * The pure part ([record], [append], [survives]) is what is asserted, so a change
 * here cannot quietly stop the reports arriving.
 */
object CrashGuard {

    /** How many records to keep on the device. A fault loop does not fill the disk. */
    const val KEEP = 20

    /** One line per fault: time, thread, type, message and the top of the stack. */
    fun record(
        threadName: String,
        error: Throwable,
        nowMillis: Long,
    ): String =
        buildString {
            // Epoch millis must stay the first token: `CrashReports.timeOf` reads it to decide
            // what is unsent.
            append(nowMillis)
            append(" [")
            append(threadName)
            append("] ")
            append(error.javaClass.name)
            append(": ")
            // Cap the message at 200 characters, on one line so the record stays one line.
            append(error.message?.take(200)?.replace(Regex("[\r\n]+"), " ") ?: "")
            append(" @ ")
            // Top six frames with short class names, e.g. "Foo.bar:42 < Baz.run:10".
            append(error.stackTrace.take(6).joinToString(" < ") { frame ->
                frame.className.substringAfterLast('.') + "." + frame.methodName + ":" + frame.lineNumber
            })
        }

    /** The file after this record is added, with only the newest [KEEP]. Pure. */
    fun append(
        existing: List<String>,
        record: String,
    ): List<String> = (existing + record).takeLast(KEEP)

    /**
     * A fault off the main thread is survivable: that thread dies, but the app does
     * not. A fault on it is not, and is passed on to the previous handler.
     */
    fun survives(threadIsMain: Boolean): Boolean = !threadIsMain

    /**
     * Write [record] to [file], keeping the newest [KEEP]. A file that cannot be read
     * or written is ignored.
     */
    fun write(
        file: File,
        record: String,
    ) {
        // A missing or unreadable file starts the log empty rather than failing.
        val existing = runCatching { file.readLines() }.getOrDefault(emptyList())
        // The whole file is rewritten. With 20 lines already there, adding one drops the oldest.
        runCatching { file.writeText(append(existing, record).joinToString("\n")) }
    }

    /** Install the handler as the default for every thread. */
    fun install(
        file: File,
        mainThread: Thread,
        previous: Thread.UncaughtExceptionHandler?,
        /** Called when a fault is not survivable, before the previous handler runs. */
        onFatal: (() -> Unit)? = null,
    ) {
        // This replaces the process default, so the caller must pass the handler it had as
        // `previous` for main-thread faults to reach it.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing the report must not itself fail, so each step is guarded.
            runCatching { write(file, record(thread.name, error, System.currentTimeMillis())) }
            Log.e("CrashGuard", "uncaught on ${thread.name}", error)
            if (!survives(thread === mainThread)) {
                // Guarded so a failing `onFatal` still lets the previous handler run.
                runCatching { onFatal?.invoke() }
                previous?.uncaughtException(thread, error)
            }
        }
    }
}
