package com.renlelin.livestb.launcher.util

import android.content.Context
import android.net.Uri
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import dc.x_2
import dc.z_2
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.internal.a0
import nb.y0
import pb.h0_2

object CacheUtil {

    private val client = x_2()

    private val tag = this.javaClass.simpleName

    suspend fun downloadFile(url: String, file: File): Boolean {
        LiveLog.debug(tag, "Downloading file to update \nfrom $url \nto ${file.absolutePath}")
        val request = z_2()
            .e(url)
            .a()
        // The blocking call and file write run off the caller's thread; any failure, including a
        // non-success status or empty body, returns false.
        return a0(h0_2.b) {
            try {
                val response = client.a(request).f()
                val body = response.A
                if (!response.j() || body == null) {
                    LiveLog.debug(tag, "Download failed...")
                    throw FileNotFoundException("Unable to download file")
                }
                file.writeBytes(body.a())
                return@a0 true
            } catch (e: Exception) {
                e.printStackTrace()
                return@a0 false
            }

        }
    }

    suspend fun updateWhiteLabel(context: Context, whiteLabel: WhiteLabel) {
        // An empty screen saver URL means nothing to download, and the stored path is left
        // unchanged.
        if (whiteLabel.screenSaver.isEmpty()) {
            return
        }
        val fileUri = Uri.parse(whiteLabel.screenSaver)
        val filename = fileUri.pathSegments.last()
        // The version is inserted before each dot in the name, so "saver.mp4" with version 3
        // becomes "saver-3.mp4" and each version keeps its own file.
        val file = File(context.dataDir, filename.y0(".", "-${whiteLabel.version}."))

        val result = downloadFile(whiteLabel.screenSaver, file)
        if (result) {
            // The path is saved only after a successful download, so a failure keeps the previous
            // screen saver.
            Store.save("KEY_SCREEN_SAVER", file.absolutePath)
        }
    }

}
