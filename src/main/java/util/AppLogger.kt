/*
 * Buffers timestamped log lines in memory and appends them to logs/yyyyMMdd.log: log adds a line
 * and flushes once the buffer passes 4096 characters. Until init runs, flush returns early and the
 * text stays buffered.
 */
package util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Writes the app's log lines to one file per day under the app's files directory (logs/). */
class AppLogger {
    companion object {
        private var logDir: File? = null
        private val pending = StringBuilder()

        fun init(context: Context) {
            logDir = File(context.filesDir, "logs").apply { mkdirs() }
        }

        @Synchronized
        fun log(message: String) {
            pending.append(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())).append(' ').append(message)
            if (!message.endsWith("\n")) pending.append('\n')
            if (pending.length > 4096) flush()
        }

        @Synchronized
        fun flush() {
            val dir = logDir ?: return
            // The file name uses the date at flush time, so lines buffered before midnight land in
            // the next day's file.
            File(dir, SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".log").appendText(pending.toString())
            pending.setLength(0)
        }
    }
}
