/*
 * Streams a download response body into a file under dir while reporting progress, then hands the
 * file on through the two parseResponse steps that RequestCall calls in order. The first step
 * copies the body and returns the file, or returns null after reporting an error. The second step
 * passes a non-null file to onSuccess, and every error goes through handleError to onError.
 */
package app.common.base.network.download

import android.content.Context
import app.base.error.ApiError
import app.base.net.callback.BaseCallback
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Saves the body of a download into dir/fileName, reporting progress on the way. A non-2xx answer
 * or an empty body is an error; a partly written file is deleted.
 */
abstract class DownloadCallback(context: Context, private val dir: File, private val fileName: String) :
    BaseCallback<File>(context) {

    abstract fun onProgress(downloaded: Long, total: Long, percent: Int)

    abstract fun onSuccess(result: File)

    abstract fun onError(error: ApiError)

    @Throws(IOException::class)
    override fun parseResponse(response: Response): File? {
        val body = response.body
        // A non-2xx code or a missing body is reported here, and the null return makes the caller
        // skip the second step.
        if (!response.isSuccessful || body == null) {
            handleError(ApiError(response.code, response.message))
            return null
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        val total = body.contentLength()
        var downloaded = 0L
        var lastPercent = -1
        try {
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // contentLength is -1 when the size is unknown, so percent stays 0 and
                        // onProgress fires once, after the first read. With a total of 20000, the
                        // first 8192 bytes give 8192 * 100 / 20000 = 40.
                        val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        // Progress is reported only when the whole percent changes, not after
                        // every buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(downloaded, total, percent)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A failed read or write leaves no partial file, including when the directory could
            // not be created and opening the file fails. The rethrown exception reaches
            // RequestCall, which turns it into an ApiError.
            file.delete()
            throw e
        }
        return file
    }

    override fun parseResponse(value: File) {
        onSuccess(value)
    }

    override fun handleError(error: ApiError) {
        onError(error)
    }
}
