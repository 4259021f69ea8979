/*
 * Describes a firmware item that Gson maps to and from JSON, with each property pinned to an
 * explicit key. @Keep holds the class through code shrinking, and toString gives a loggable
 * summary.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * The properties uri and appPackage differ from their JSON keys, url and package.
 */
@Keep
data class Firmware(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("version") val version: String,
        @SerializedName("url") val uri: String,
        @SerializedName("checksum") val checksum: String,
        @SerializedName("script") val script: String?,
        @SerializedName("signature") val signature: String,
        @SerializedName("package") val appPackage: String,
        @SerializedName("forceUpdate") val forceUpdate: Boolean = true,
        @SerializedName("updateOnBoot") val updateOnBoot: Boolean = true,
        @SerializedName("schedule") val schedule: String?,
        @SerializedName("createAt") val createAt: Long = System.currentTimeMillis(),
        @SerializedName("forceVersion") val forceVersion: Boolean = false,
        @SerializedName("isSystemApp") val isSystemApp: Boolean = false) {

    // Leaves out the script
    override fun toString(): String {
        // Lists every remaining property in declaration order, with uri shown under its property
        // name rather than the url key.
        return "Firmware(id='$id', name='$name', version='$version', uri='$uri', checksum='$checksum', " +
                "signature='$signature', appPackage='$appPackage', forceUpdate=$forceUpdate, " +
                "updateOnBoot=$updateOnBoot, schedule=$schedule, createAt=$createAt, " +
                "forceVersion=$forceVersion, isSystemApp=$isSystemApp)"
    }
}
