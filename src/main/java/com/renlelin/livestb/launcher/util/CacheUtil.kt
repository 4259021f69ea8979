/*
 * Downloads remote files into local storage through one shared OkHttp client. updateWhiteLabel
 * builds a versioned local file name for a white label's screen saver and calls downloadFile. Only
 * after a successful download does it record the file's absolute path in Store under SCREEN_SAVER.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.net.Uri
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CacheUtil {

    /**
     * One client serves all calls, so its connection pool and threads are reused.
     */
    private val client = OkHttpClient()

    private val tag = this.javaClass.simpleName

    suspend fun downloadFile(url: String, file: File): Boolean {
        LiveLog.debug(tag, "Downloading file to update \nfrom $url \nto ${file.absolutePath}")
        // An invalid URL makes url() throw here, outside the try, so the exception reaches the
        // caller instead of becoming false.
        val request = Request.Builder()
            .url(url)
            .build()
        // The blocking execute() runs on the IO dispatcher, so callers may suspend from any
        // thread.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                val body = response.body
                // A non-2xx status or a missing body is thrown into the catch below, which turns
                // it into false.
                if (!response.isSuccessful || body == null) {
                    LiveLog.debug(tag, "Download failed...")
                    response.close()
                    throw FileNotFoundException("Unable to download file")
                }
                // The whole body is read into memory, then written, replacing any existing file
                // content.
                file.writeBytes(body.bytes())
                return@withContext true
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext false
            }

        }
    }

    suspend fun updateWhiteLabel(context: Context, whiteLabel: WhiteLabel) {
        if (whiteLabel.screenSaver.isEmpty()) {
            return
        }
        val fileUri = Uri.parse(whiteLabel.screenSaver)
        // last() throws NoSuchElementException when the URL has no path segments.
        val filename = fileUri.pathSegments.last()
        // Every dot is replaced. With version 3, "saver.mp4" becomes "saver-3.mp4", and "a.b.mp4"
        // becomes "a-3.b-3.mp4".
        val file = File(context.dataDir, filename.replace(".", "-${whiteLabel.version}."))

        val result = downloadFile(whiteLabel.screenSaver, file)
        if (result) {
            Store.save(Store.Key.SCREEN_SAVER, file.absolutePath)
        }
    }

}
