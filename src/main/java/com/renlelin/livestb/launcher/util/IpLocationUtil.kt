/*
 * Looks up the device's IP location once from a fixed HTTPS endpoint and caches it in ipInfo for
 * DeviceUtil.syncTime. init suspends and runs the blocking request on Dispatchers.IO. initialized
 * becomes true only after a successful parse, so later calls skip the request. After a failure it
 * stays false and the next call retries, while ipInfo holds a fixed fallback record.
 */
package com.renlelin.livestb.launcher.util

import com.renlelin.livestb.launcher.data.entitiy.IpInfo
import com.google.gson.Gson
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object IpLocationUtil {
    private val tag = this.javaClass.simpleName

    private val client = OkHttpClient()
    private var initialized: Boolean = false
    var ipInfo: IpInfo? = null
        private set

    suspend fun init() {
        if (initialized) {
            return
        }
        LiveLog.debug(tag, "Getting Ip from url: https://ip.vendor.example/ip-location")
        val request = Request.Builder().url("https://ip.vendor.example/ip-location").build()
        withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                LiveLog.debug(tag, "Server has return $response")
                val body = if (response.isSuccessful) response.body else null
                if (body != null) {
                    val all = body.string()
                    ipInfo = Gson().fromJson(all, IpInfo::class.java)
                    LiveLog.debug(tag, "Download success... $ipInfo")
                    initialized = true
                } else {
                    LiveLog.debug(tag, "Download failed...")
                    response.close()
                    // Thrown so that a failed status or an empty body also reaches the catch below
                    // and gets the same fallback.
                    throw FileNotFoundException("Unable to download file")
                }
            } catch (ex: Exception) {
                LiveLog.error(tag, "Unable to get ip location", ex)
                // initialized is not set here, so the fallback stays only until a later init call
                // succeeds.
                ipInfo = IpInfo("192.168.9.99", "US", "Unknown", "Unknown", "Unknown")
            }
        }
    }
}
