/*
 * Builds a device identifier once, saves it in Store under KEY_DEVICE_ID, and keeps the last value
 * read or built in the shared data field. The two-argument get always rereads the store and calls
 * init only when nothing is saved, so a saved id is reused. The no-argument get never builds one
 * and only reads the store while data is empty.
 */
package com.renlelin.livestb.launcher.data.entitiy

import com.renlelin.livestb.launcher.util.BaseXUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.renlelin.livestb.launcher.util.StringUtil
import java.util.Calendar

object UserAgent {

    private val tag = this::class.java.simpleName

    var data = ""
        private set

    /**
     * Returns an empty string if the two-argument get has not yet saved an id.
     */
    fun get(): String {
        if (data.isEmpty()) {
            data = Store.load("KEY_DEVICE_ID") ?: ""
        }
        return data
    }

    fun get(osVersion: String, country: String = "TH"): String {
        data = Store.load("KEY_DEVICE_ID") ?: ""
        if (data.isEmpty()) {
            init(osVersion, country)
        }
        LiveLog.debug(tag, "User agent: $data")
        return data
    }

    private fun init(osVersion: String, country: String = "TH") {
        val epocTime = Calendar.getInstance().timeInMillis / 1000
        val utcTime = epocTime - 1577836800 // UTC jan,1 2020

        var intOsVersion = 0
        var str :String
        try {
            if (osVersion.isNotEmpty()) {
                // For example, "11" gives 1100; a non-numeric string throws, which is caught below
                // and leaves 0.
                intOsVersion = (osVersion.toDouble() * 100).toInt()
            }
        } catch (e: Exception) {
            LiveLog.error("UserAgent", "Error parsing os version", e)
        }

        str = StringUtil.randomAlpha(7)

        // time, format version, os version, country, random suffix
        str = BaseXUtil.encode(utcTime.toInt(), fixedLength = 5) +
                Integer.toHexString(2) +
                BaseXUtil.encode(intOsVersion, fixedLength = 2) +
                country.uppercase() +
                        str

        data = str
        // Saving here lets later calls to either get return this id instead of building a new one.
        Store.save("KEY_DEVICE_ID", data)
    }
}
