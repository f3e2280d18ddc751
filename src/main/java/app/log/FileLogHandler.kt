/*
 * Appends log lines to numbered text files on the thread of the given looper. Each message's data
 * bundle carries a folder path and a text under the companion keys. handleMessage picks a file
 * with getLogFile and appends the text plus a line separator. A new file starts once the newest
 * one reaches maxFileSize, which defaults to 10 MiB.
 */
package app.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException

class FileLogHandler(looper: Looper, private val maxFileSize: Long) : Handler(looper) {


    constructor(looper: Looper) : this(looper, 10L * 1024 * 1024)

    override fun handleMessage(msg: Message) {
        val data = msg.data
        if (data != null) {
            val path = data.getString(folderKey)
            // A message lacking either value is dropped without touching the disk.
            if (TextUtils.isEmpty(path)) return

            val message = data.getString(messageKey)
            if (TextUtils.isEmpty(message)) return

            val logFile = getLogFile(path!!, "logs")

            var fileWriter: FileWriter? = null
            try {
                fileWriter = FileWriter(logFile, true)
                writeLine(fileWriter, message!!)
                fileWriter!!.flush()
                fileWriter.close()
            } catch (e1: IOException) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush()
                        fileWriter.close()
                    } catch (e: IOException) { /* fail silently */
                    }

                }
            }

        }

    }

    @Throws(IOException::class)
    private fun writeLine(fw: FileWriter, s: String) {
        fw.append(s + System.lineSeparator())
    }

    // Reuses the newest existing log file while it is below maxFileSize, otherwise returns the next unused file.
    private fun getLogFile(path: String, filename: String): File {
        val folder = File(path)

        if (!folder.exists()) {
            folder.mkdirs()
        }

        var logFile: File? = null
        var oldLogFile: File? = File(folder, String.format("%s_%s.txt", filename, 0))
        var i = 0
        // Walks the numbered names upward until one is missing: with logs_0 and logs_1 present,
        // logFile ends as logs_1 and oldLogFile as logs_2.
        while (oldLogFile!!.exists()) {
            logFile = oldLogFile
            oldLogFile = File(folder, String.format("%s_%s.txt", filename, ++i))
        }

        // If no file exists yet, logFile stays null and logs_0.txt is returned.
        if (logFile != null && logFile.length() < maxFileSize) {
            return logFile
        }

        return oldLogFile
    }

    companion object {
        var folderKey = "folder"
        var messageKey = "message"
    }
}
